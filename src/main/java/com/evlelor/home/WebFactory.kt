/*
 * Sets up every WebView of the app the same way: JavaScript and DOM storage on, the bundled pages
 * served from assets (with qvx-native.js injected) on one https origin, other links opened
 * outside, file inputs handed to a FileChooserHost and a dead render process reported to onGone.
 */
package com.evlelor.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

object WebFactory {
    fun setup(wv: WebView, activity: Activity?, files: FileChooserHost?, onGone: () -> Unit) {
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        val loader = WebViewAssetLoader.Builder()
            .setDomain(Config.ASSET_HOST)
            .addPathHandler("/assets/", InjectingAssetHandler(wv.context))
            .build()
        wv.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                loader.shouldInterceptRequest(request.url)

            // Pages stay on the asset origin; any other link opens outside, when there is an
            // activity to open it from.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url
                if (u.scheme == "https" && u.host == Config.ASSET_HOST) return false
                try { activity?.startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                return true
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                onGone()
                return true
            }
        }
        wv.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams,
            ): Boolean {
                val host = files ?: return false
                host.chooseFile(cb, params.createIntent())
                return true
            }
        }
    }

    /** Runs [js] before the page's own scripts on the asset origin, where the WebView can. */
    fun runAtDocumentStart(wv: WebView, js: String) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(wv, js, setOf(Config.ORIGIN))
        }
    }
}
