/*
 * Exposes one JavaScript-callable method that passes a numeric id and a JSON string straight to
 * the callback given at construction.
 */
package com.evlelor.home

import android.webkit.JavascriptInterface

/**
 * JS bridge with a single `done(id, json)` call, forwarded to [onDone].
 */
class HeadlessBridge(private val onDone: (Int, String) -> Unit) {
    @JavascriptInterface
    fun done(id: Int, json: String) { onDone(id, json) }
}
