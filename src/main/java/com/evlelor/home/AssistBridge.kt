/*
 * The QvxAssist JavaScript interface of the main screen and the popup surfaces: the assistant
 * settings, speaking and stopping, listening once in the chosen language, the overlay's keyboard
 * focus and closing the popup. Heard text reaches the page through window.__qvxAssist.on.
 */
package com.evlelor.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.webkit.JavascriptInterface
import org.json.JSONObject

class AssistBridge(private val ctx: Context, private val host: JsHost) {
    private val main = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null

    /** {hey, tile, alwaysOn, lang} */
    @JavascriptInterface
    fun settings(): String = JSONObject()
        .put("hey", Prefs.ax(ctx, "hey"))
        .put("tile", Prefs.ax(ctx, "tile"))
        .put("alwaysOn", Prefs.alwaysOn(ctx))
        .put("lang", Prefs.lang(ctx))
        .toString()

    /** The wake word and always-on decide whether the service runs, so each change re-applies it. */
    @JavascriptInterface
    fun setWake(on: Boolean) { Prefs.setAx(ctx, "hey", on); KeepAliveService.start(ctx) }

    @JavascriptInterface
    fun setTile(on: Boolean) { Prefs.setAx(ctx, "tile", on) }

    @JavascriptInterface
    fun setAlwaysOn(on: Boolean) { Prefs.setAlwaysOn(ctx, on); KeepAliveService.start(ctx) }

    @JavascriptInterface
    fun setLang(lang: String) { Prefs.setLang(ctx, lang) }

    @JavascriptInterface
    fun speak(text: String) { VoiceController.speak(ctx, host, text, Prefs.lang(ctx)) }

    @JavascriptInterface
    fun stop() { VoiceController.stopAll() }

    /** Listens once; the page gets {t:'heard', text}, with empty text when nothing was heard. */
    @JavascriptInterface
    fun listen() {
        main.post {
            recognizer?.destroy()
            val r = SpeechRecognizer.createSpeechRecognizer(ctx)
            recognizer = r
            r.setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle?) =
                    heard(results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty())
                override fun onError(error: Int) = heard("")
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Prefs.lang(ctx)))
        }
    }

    private fun heard(text: String) {
        recognizer?.destroy()
        recognizer = null
        host.js("window.__qvxAssist&&window.__qvxAssist.on({t:'heard',text:${host.q(text)}})")
    }

    @JavascriptInterface
    fun setFocusable(on: Boolean) { OverlayPopup.setFocusable(on) }

    /** Closes the popup activity that hosts this page, or else the overlay. */
    @JavascriptInterface
    fun close() {
        val a = host.activity
        if (a is AssistantPopupActivity) a.runOnUiThread { a.finishNoAnim() } else OverlayPopup.hide()
    }
}
