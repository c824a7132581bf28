package com.evlelor.home

import android.content.Context
import android.webkit.JavascriptInterface
import org.json.JSONException

/**
 * Page↔native bridge to the on-device language model managed by LlmManager.
 */
class LlmBridge(private val ctx: Context, private val host: JsHost) {

    /**
     * Creating a bridge initializes LlmManager and registers this host with it.
     */
    init {
        LlmManager.init(ctx)
        LlmManager.register(host)
    }

    /** JSON status blob the page polls. */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun status(): String = LlmManager.status()

    /** Ask LlmManager to prepare the model ahead of the first request. */
    @JavascriptInterface
    fun warmup() { LlmManager.warmup() }

    /** Generate a reply for request `id`; `reset` starts a fresh conversation. */
    @JavascriptInterface
    fun ask(id: String, system: String, user: String, reset: Boolean) {
        // JavascriptInterface methods run on a WebView background thread; results come back
        // through host tagged with id.
        LlmManager.ask(host, id, system, user, reset)
    }

    /** Clear the on-device conversation. */
    @JavascriptInterface
    fun reset() { LlmManager.resetConversation() }

    /**
     * The download and delete calls take no arguments and delegate directly to LlmManager.
     */
    @JavascriptInterface
    fun startDownload() { LlmManager.startDownload() }

    @JavascriptInterface
    fun cancelDownload() { LlmManager.cancelDownload() }

    @JavascriptInterface
    fun deleteModel() { LlmManager.deleteModel() }
}
