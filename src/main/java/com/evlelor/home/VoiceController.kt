/*
 * Speaks replies through one StreamingTtsPipeline per language and tells the page that asked when
 * speech starts and ends. A new pipeline drops text until its engine is ready, so text for it
 * waits here until then. All state is touched on the main thread only.
 */
package com.evlelor.home

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale

object VoiceController {
    private val main = Handler(Looper.getMainLooper())
    private val pipes = HashMap<String, StreamingTtsPipeline>()
    private val ready = HashSet<String>()
    private val waiting = HashMap<String, String>()
    private var host: JsHost? = null

    fun speak(ctx: Context, host: JsHost, text: String, lang: String) {
        main.post {
            this.host = host
            pipes.getOrPut(lang) {
                StreamingTtsPipeline(ctx.applicationContext, Locale.forLanguageTag(lang),
                    { event("start") }, { event("end") }) {
                    ready.add(lang)
                    waiting.remove(lang)?.let { say(lang, it) }
                }
            }
            if (lang in ready) say(lang, text) else waiting.merge(lang, text) { a, b -> "$a $b" }
        }
    }

    fun stopAll() {
        main.post {
            waiting.clear()
            pipes.values.forEach { it.stop() }
        }
    }

    private fun say(lang: String, text: String) {
        val p = pipes[lang] ?: return
        p.onTokenReceived(text)
        p.onStreamComplete()
    }

    private fun event(state: String) {
        host?.js("window.__qvxAssist&&window.__qvxAssist.on({t:'speak',state:'$state'})")
    }
}
