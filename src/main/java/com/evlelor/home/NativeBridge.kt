/*
 * Lets page JavaScript make HTTP calls through Http, copy text and change the theme. Each request
 * runs on a shared thread pool and answers through window.__qvxRes with either status, body and
 * type or an error object. Cancelling marks the id and disconnects its live connection, and that
 * suppresses the answer. The calls map and the cancelled set are shared between worker threads and
 * cancel.
 */
package com.evlelor.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.webkit.JavascriptInterface
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

// JavaScript bridge: HTTP requests via Http, clipboard and theme.
class NativeBridge(private val ctx: Context, private val host: JsHost) {

    /**
     * Live connections keyed by request id. Http.request's callback fills it, so cancel can
     * disconnect a call while it is running.
     */
    private val calls = ConcurrentHashMap<Int, HttpURLConnection>()
    // Ids cancelled from JS; their responses are suppressed.
    private val cancelled: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    @JavascriptInterface
    fun request(id: Int, json: String) {
        pool.execute {
            val out = try {
                // Fields are: m for the method (default GET), u for the URL (required; if it is
                // missing, getString throws and an error reply is sent), h for headers, b for the
                // body (null when absent or JSON null) and t (default 15000).
                val o = JSONObject(json)
                val headers = HashMap<String, String>()
                o.optJSONObject("h")?.let { h ->
                    val keys = h.keys()
                    while (keys.hasNext()) { val k = keys.next(); headers[k] = h.optString(k) }
                }
                val body = if (o.isNull("b")) null else o.optString("b")
                val r = Http.request(
                    ctx, o.optString("m", "GET"), o.getString("u"), headers, body,
                    o.optInt("t", 15000), { c -> calls[id] = c },
                )
                JSONObject().put("status", r.status).put("body", r.body).put("type", r.type)
            } catch (e: Exception) {
                // cancelled -> no reply
                if (cancelled.remove(id)) { calls.remove(id); return@execute }
                calls.remove(id)
                host.js("window.__qvxRes&&window.__qvxRes($id,{error:1})")
                return@execute
            }
            calls.remove(id)
            // A cancel that arrives after the response still suppresses the reply.
            if (cancelled.remove(id)) return@execute
            // out is a JSONObject, so its string form is a JavaScript object literal and is passed
            // straight into the call.
            host.js("window.__qvxRes&&window.__qvxRes($id,${out})")
        }
    }

    @JavascriptInterface
    fun cancel(id: Int) {
        cancelled.add(id)
        calls.remove(id)?.let { try { it.disconnect() } catch (_: Exception) {} }
    }

    @JavascriptInterface
    fun copy(text: String) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Evlelor", text))
    }

    @JavascriptInterface
    fun setTheme(mode: String) {
        Prefs.setTheme(ctx, mode)
        // Persists the mode first, then invokes the host's theme callback if one is set.
        host.onTheme?.invoke(mode)
    }

    companion object {
        /**
         * One cached pool shared by every bridge; it creates threads as concurrent requests need
         * them.
         */
        private val pool = Executors.newCachedThreadPool()
    }
}
