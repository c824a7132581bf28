/*
 * Registers the native objects that the page's JavaScript reaches by global name. Each is built
 * with the application context and, except the tiles bridge, with the shared JsHost.
 */
package com.evlelor.home

import android.webkit.WebView

/**
 * Attaches the WebView↔native bridges: QvxNative / QvxTiles / QvxLlm always,
 * QvxAssist only when [withAssist] is set.
 */
object Bridges {
    fun attach(wv: WebView, host: JsHost, withAssist: Boolean) {
        val app = wv.context.applicationContext
        wv.addJavascriptInterface(NativeBridge(app, host), "QvxNative")
        wv.addJavascriptInterface(TilesBridge(app), "QvxTiles")
        wv.addJavascriptInterface(LlmBridge(app, host), "QvxLlm")
        if (withAssist) wv.addJavascriptInterface(AssistBridge(app, host), "QvxAssist")
    }
}
