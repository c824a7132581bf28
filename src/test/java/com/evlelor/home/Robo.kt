package com.evlelor.home

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: the main looper, the app, WebViews and the app's statics between tests. */
object Robo {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [cond] holds (background work posts back to it). */
    fun waitFor(what: String, ms: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun web(a: Activity): WebView = find(a.window.decorView)!!

    private fun find(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }

    /**
     * Stands in for the device's WebView provider (the host's part), which Robolectric lacks: only
     * FileChooserParams.parseResult reaches it here.
     */
    fun webViewProvider() {
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, m, a ->
            if (m.name == "parseFileChooserResult" && a[0] == Activity.RESULT_OK) (a[1] as Intent?)?.data?.let { arrayOf(it) } else null
        }
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, m, _ ->
            if (m.name == "getStatics") statics else null
        }
        WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }.set(null, provider)
    }

    /** The WebView's render process dies. */
    fun renderGone(w: WebView) = shadowOf(w).webViewClient.onRenderProcessGone(w, object : RenderProcessGoneDetail() {
        override fun didCrash() = true
        override fun rendererPriorityAtExit() = 0
    })

    fun lastJs(w: WebView): String = shadowOf(w).lastEvaluatedJavascript.orEmpty()

    /** The app's singletons outlive a test under Robolectric: start each test from a clean state. */
    fun reset() {
        OverlayPopup.hide()
        KeepAliveService.instance = null
        MainActivity.visible = false
        LlmManager::class.java.getDeclaredField("inited").apply { isAccessible = true }.setBoolean(null, false)
        for (f in listOf("pipes", "ready", "waiting")) {
            when (val v = VoiceController::class.java.getDeclaredField(f).apply { isAccessible = true }.get(null)) {
                is MutableMap<*, *> -> v.clear()
                is MutableSet<*> -> v.clear()
            }
        }
    }
}
