/*
 * Lets a WebView file input be served by any host that implements chooseFile, which receives the
 * result callback and the picker intent.
 */
package com.evlelor.home

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback

/** Host that can open a file picker for a WebView `<input type="file">`. */
interface FileChooserHost {
    fun chooseFile(cb: ValueCallback<Array<Uri>>, intent: Intent)
}
