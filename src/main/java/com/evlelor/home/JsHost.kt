package com.evlelor.home

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject

/** Shared helpers for running callbacks into the page on the UI thread. */
class JsHost(val webView: WebView, val activity: Activity?, val onTheme: ((String) -> Unit)? = null) {
    private val main = Handler(Looper.getMainLooper())
    fun js(code: String) {
        // Posting to the main thread lets callers run from any thread, and reaches a WebView that
        // is never attached (the headless page); script errors are swallowed.
        main.post {
            try { webView.evaluateJavascript(code, null) } catch (_: Exception) {}
        }
    }
    /**
     * Returns a double-quoted JSON string, usable as a JS string literal.
     */
    fun q(s: String): String = JSONObject.quote(s)
}
