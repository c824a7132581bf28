/*
 * Serves files from the app's assets to a WebView asset loader, picking a MIME type from the file
 * extension. HTML pages are read as text and get a script tag inserted right after the first head
 * tag, or at the very start if none matches. Any failure, such as a missing asset, returns null.
 */
package com.evlelor.home

import android.content.Context
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader

/**
 * Serves the app's local assets and injects a qvx-native.js script tag right after
 * <head> of the HTML entry points.
 */
class InjectingAssetHandler(private val ctx: Context) : WebViewAssetLoader.PathHandler {
    private val headRe = Regex("<head[^>]*>", RegexOption.IGNORE_CASE)

    override fun handle(path: String): WebResourceResponse? {
        // Leading slashes are stripped, so "/js/a.js" opens "js/a.js", and an empty path serves
        // home.html.
        val clean = path.trimStart('/').ifEmpty { "home.html" }
        return try {
            // A name without a dot gives an empty extension, which falls through to MimeTypeMap
            // and then to octet-stream.
            val ext = clean.substringAfterLast('.', "").lowercase()
            val mime = when (ext) {
                "html", "htm" -> "text/html"
                "js", "mjs" -> "application/javascript"
                "css" -> "text/css"
                "json" -> "application/json"
                "svg" -> "image/svg+xml"
                "woff2" -> "font/woff2"
                "woff" -> "font/woff"
                "txt" -> "text/plain"
                else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                    ?: "application/octet-stream"
            }
            if (ext == "html" || ext == "htm") {
                val src = ctx.assets.open(clean).bufferedReader().use { it.readText() }
                val tag = "<script src=\"/assets/qvx-native.js\"></script>"
                // For "<head lang=x>", m.range.last is the index of ">", so the tag lands just
                // after it.
                val html = headRe.find(src)?.let { m ->
                    src.substring(0, m.range.last + 1) + tag + src.substring(m.range.last + 1)
                } ?: (tag + src)
                val bytes = html.toByteArray(Charsets.UTF_8)
                WebResourceResponse(mime, "UTF-8", bytes.inputStream())
            } else {
                val stream = ctx.assets.open(clean)
                // Text, JavaScript and JSON streams are labelled UTF-8; binary types get no
                // encoding.
                val enc = if (mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json")) "UTF-8" else null
                WebResourceResponse(mime, enc, stream)
            }
        } catch (e: Exception) { null }
    }
}
