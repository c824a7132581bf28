/*
 * Opens and runs blocking HTTP requests and picks which network carries each one. request parses
 * the URL and gets a connection from open. open picks a WiFi/Ethernet network for LAN hosts, or a
 * validated internet network when the active one isn't validated. request then applies settings,
 * sends any body, reads the status and up to 8 MiB of response, and decodes it with the declared
 * charset. Failures inside request reach the caller, and the connection is always disconnected.
 */
package com.evlelor.home

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

/**
 * Blocking HTTP (call off the main thread) with transport selection:
 *
 *  - Private/LAN target (10/8, 172.16/12, 192.168/16, 169.254/16, .local): opened on
 *    a WiFi or Ethernet network if one exists.
 *  - Everything else: when the active network is not validated, opened on a network
 *    that has internet and is validated.
 *  Otherwise, and on any error, default routing is used.
 */
object Http {
    /**
     * Matches only hosts made of four dotted numbers; other names except .local take the non-LAN
     * path.
     */
    private val LAN = Regex("""^(\d+)\.(\d+)\.(\d+)\.(\d+)$""")

    private fun isLan(host: String): Boolean {
        if (host.endsWith(".local", ignoreCase = true)) return true
        val m = LAN.matchEntire(host) ?: return false
        val a = m.groupValues[1].toIntOrNull() ?: return false
        val b = m.groupValues[2].toIntOrNull() ?: return false
        return a == 10 || (a == 192 && b == 168) || (a == 172 && b in 16..31) ||
            (a == 169 && b == 254)   // IPv4 link-local
    }

    /** A connection routed over a transport that can reach [url]'s host; falls back
     *  to plain default routing if that network can't be opened. */
    fun open(ctx: Context, url: URL): HttpURLConnection {
        // A null host becomes an empty string, which is not LAN.
        val lan = isLan(url.host ?: "")
        try {
            if (lan) {
                // LAN target: WiFi/Ethernet only.
                val cm = ctx.applicationContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // The first WiFi or Ethernet network found is used; if there is none, the loop
                // ends and default routing below is used.
                for (net in cm.allNetworks) {
                    val caps = cm.getNetworkCapabilities(net) ?: continue
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                        return net.openConnection(url) as HttpURLConnection
                }
            } else {
                // Internet target: route off an active network that isn't validated.
                val cm = ctx.applicationContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val active = cm.getNetworkCapabilities(cm.activeNetwork)
                // The other networks are searched only when the active network exists and lacks
                // VALIDATED; otherwise default routing is kept.
                if (active != null && !active.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    for (net in cm.allNetworks) {
                        val caps = cm.getNetworkCapabilities(net) ?: continue
                        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                            return net.openConnection(url) as HttpURLConnection
                    }
                }
            }
        } catch (_: Exception) { /* fall through to default routing */ }
        // Reached when no suitable network was found or the lookup threw.
        return url.openConnection() as HttpURLConnection
    }

    /** Sends the request (body only for methods other than GET/HEAD, with a fixed
     *  length). The response body is truncated at 8 MB. */
    fun request(
        ctx: Context, method: String, url: String, headers: Map<String, String>?,
        body: String?, timeoutMs: Int,
        onConn: ((HttpURLConnection) -> Unit)? = null,
    ): HttpResult {
        val u = URL(url)
        val conn = open(ctx, u)
        // Invoked before the method, timeouts and headers are set, so those settings override any
        // the callback makes.
        onConn?.invoke(conn)
        try {
            conn.requestMethod = method
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.useCaches = false
            conn.instanceFollowRedirects = true
            // A header the connection rejects is skipped on its own rather than failing the
            // request.
            headers?.forEach { (k, v) -> try { conn.setRequestProperty(k, v) } catch (_: Exception) { } }
            if (body != null && method != "GET" && method != "HEAD") {
                conn.doOutput = true
                val bytes = body.toByteArray(Charsets.UTF_8)
                // The declared length is the UTF-8 byte count, not the character count, and lets
                // the body stream without being buffered.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            // Reading responseCode sends the request and waits for the status.
            val status = conn.responseCode
            // Status 400 and above reads errorStream, which can be null; stream?.use then leaves
            // the body empty.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val buf = ByteArrayOutputStream()
            stream?.use { s ->
                val chunk = ByteArray(16384)
                var total = 0
                while (true) {
                    val n = s.read(chunk)
                    if (n < 0) break
                    total += n
                    // The limit is 8 × 1024 × 1024 = 8,388,608 bytes; the chunk that crosses it is
                    // not written, so the body stays within the limit.
                    if (total > 8 * 1024 * 1024) break
                    buf.write(chunk, 0, n)
                }
            }
            // Without a Content-Type header the result type is text/plain.
            val ctype = conn.contentType ?: "text/plain"
            // Decode with the charset declared in the content type, else UTF-8;
            // an unknown charset also falls back to UTF-8.
            val charset = Regex("charset=([\\w-]+)", RegexOption.IGNORE_CASE)
                .find(conn.contentType ?: "")?.groupValues?.get(1)
            // Charset.forName throws on unknown names, which the catch decodes as UTF-8; e.g.
            // "text/html; charset=ISO-8859-1" decodes as Latin-1.
            val text = try {
                String(buf.toByteArray(), charset?.let { Charset.forName(it) } ?: Charsets.UTF_8)
            } catch (_: Exception) { String(buf.toByteArray(), Charsets.UTF_8) }
            return HttpResult(status, text, ctype)
        } finally {
            // Runs on success and on exceptions, and its own failures are ignored so they never
            // replace the result or the original error.
            try { conn.disconnect() } catch (_: Exception) { }
        }
    }
}
