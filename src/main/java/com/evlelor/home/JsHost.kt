package com.evlelor.home

import android.app.Activity
import android.webkit.WebView
import org.json.JSONObject

/** Shared helpers for running callbacks into the page on the UI thread. */
class JsHost(val webView: WebView, val activity: Activity?, val onTheme: ((String) -> Unit)? = null) {
    fun js(code: String) {
        // Posting to the WebView lets callers run from any thread; script errors are swallowed.
        webView.post {
            try { webView.evaluateJavascript(code, null) } catch (_: Exception) {}
        }
    }
    /**
     * Returns a double-quoted JSON string, usable as a JS string literal.
     */
    fun q(s: String): String = JSONObject.quote(s)
}
