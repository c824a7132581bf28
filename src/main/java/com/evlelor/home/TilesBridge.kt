package com.evlelor.home

import android.content.Context
import android.webkit.JavascriptInterface

/** Tiny JS bridge exposing saved-tile write and pending IP syncs to the web page. */
class TilesBridge(private val ctx: Context) {
    @JavascriptInterface
    fun saveTiles(json: String) = Prefs.saveTiles(ctx, json)

    /** Returns the pending device IP syncs recorded in Prefs. */
    @JavascriptInterface
    fun pendingSync(): String = Prefs.pendingSync(ctx)
}
