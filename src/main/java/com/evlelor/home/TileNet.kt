/*
 * Sends HTTP requests to a tile device on the local network and keeps finding it when its address
 * changes. executeTileRequest tries three addresses in turn: a hostname lookup through
 * resolveHost, then the IP saved in the tile JSON, then a subnet scan through resync. It returns
 * the first HTTP result it gets, or null if all fail. Any new address is written back through
 * updateIpInPrefs, which rewrites the saved tiles array and records the sync. State is shared
 * across the whole process: a 60 s DNS cache, plus per-devId locks and timestamps that allow each
 * tile at most one scan per 90 seconds.
 */
package com.evlelor.home

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton, so the cache, executor, locks and scan timestamps are shared by every caller in the
 * process.
 */
object TileNet {

    private const val TAG = "QvxTile"

    // Regex for IPv4 pattern matching
    private val IP_REGEX = Regex("""^(\d{1,3}\.){3}\d{1,3}$""")

    // In-memory DNS cache: host -> (ip, timestamp)
    private val dnsCache = ConcurrentHashMap<String, Pair<String, Long>>()

    // Executors
    private val dnsExecutor: ExecutorService = Executors.newCachedThreadPool()

    // Resync locking (to prevent concurrent scans for the same tile)
    private val scanLocks = ConcurrentHashMap<String, Any>()
    /**
     * Per-devId start time in ms of the last scan. It is written only while holding that devId's
     * lock, and read both before and after taking it.
     */
    private val lastScanTimeMap = ConcurrentHashMap<String, Long>()

    /**
     * Executes a tile status or command request automatically, using:
     * 1. Always attempt mDNS host resolution first and hit the resolved IP (updating stored IP if changed)
     * 2. Fallback to try the last known IP.
     * 3. If both fail and a valid tile identifier (mac or host) exists, trigger subnet auto-resync.
     * 4. Retry once with the newly found IP.
     */
    fun executeTileRequest(ctx: Context, c: JSONObject, path: String, timeoutMs: Int): HttpResult? {
        // optString gives an empty string for a missing field, so the blank checks below treat
        // absent and empty fields alike.
        val devId = c.optString("devId")
        val savedIp = c.optString("ip").trim()
        val host = c.optString("host").trim()
        val mac = c.optString("mac").trim()
        val key = c.optString("key")

        // Accepts a path with or without a leading slash, e.g. "status" becomes "/status" and
        // "/status" stays as it is.
        val normalizedPath = if (path.startsWith("/")) path else "/$path"
        // The key is URL-encoded so spaces or & cannot break the query, e.g. key "a b" becomes
        // ?key=a+b.
        val qs = "?key=" + URLEncoder.encode(key, "UTF-8")

        // 1. (a) Attempt mDNS host resolution first
        if (host.isNotBlank()) {
            Log.d(TAG, "Attempt (a): mDNS hostname resolution for host=$host")
            // Null here covers a failed lookup, a lookup slower than 700 ms, or a non-IPv4 answer;
            // each case falls through to the saved IP.
            val resolvedIp = resolveHost(host)
            if (resolvedIp != null) {
                // Update stored IP if DNS resolved to a different address
                if (savedIp.isBlank() || savedIp != resolvedIp) {
                    Log.d(TAG, "Cheap path: resolved IP $resolvedIp differs from saved IP '$savedIp'. Updating Prefs.")
                    updateIpInPrefs(ctx, devId, resolvedIp, host, mac)
                }

                // Connect to the DNS-resolved address
                val url = "http://$resolvedIp:${Config.DEVICE_PORT}$normalizedPath$qs"
                Log.d(TAG, "Connecting to mDNS resolved IP: http://$resolvedIp:${Config.DEVICE_PORT}$normalizedPath")
                // Any status code, errors included, is returned at once. Only an exception from
                // Http.request moves on to the next attempt.
                try {
                    val result = Http.request(ctx, "GET", url, null, null, timeoutMs)
                    Log.d(TAG, "mDNS request succeeded with status ${result.status}")
                    return result
                } catch (e: Exception) {
                    Log.d(TAG, "mDNS HTTP request failed: ${e.message}")
                }
            } else {
                Log.d(TAG, "mDNS host resolution failed or timed out for $host")
            }
        }

        // 2. (b) If mDNS fails, fall back to the saved IP
        if (savedIp.isNotBlank()) {
            val url = "http://$savedIp:${Config.DEVICE_PORT}$normalizedPath$qs"
            Log.d(TAG, "Attempt (b): saved IP http://$savedIp:${Config.DEVICE_PORT}$normalizedPath")
            try {
                val result = Http.request(ctx, "GET", url, null, null, timeoutMs)
                Log.d(TAG, "Saved IP request succeeded with status ${result.status}")
                return result
            } catch (e: Exception) {
                Log.d(TAG, "Saved IP request failed: ${e.message}")
            }
        }

        // 3. (c) If both (a) and (b) fail, trigger auto-resync
        Log.d(TAG, "Attempt (c): both host and saved IP failed. Triggering auto-resync for devId=$devId")
        // resync returns null when throttled, when the tile has neither host nor mac, or when no
        // device matches. In those cases the retry below is skipped.
        val newIp = resync(ctx, devId, savedIp, host, mac)

        // 4. (d) Retry once with auto-resynced IP
        if (!newIp.isNullOrBlank()) {
            val retryUrl = "http://$newIp:${Config.DEVICE_PORT}$normalizedPath$qs"
            Log.d(TAG, "Retrying command once with auto-resynced IP: http://$newIp:${Config.DEVICE_PORT}$normalizedPath")
            try {
                val retryResult = Http.request(ctx, "GET", retryUrl, null, null, timeoutMs)
                Log.d(TAG, "Retry request succeeded with status ${retryResult.status}")
                return retryResult
            } catch (e: Exception) {
                Log.d(TAG, "Retry request failed: ${e.message}")
            }
        }

        Log.d(TAG, "All attempts failed for tile devId=$devId")
        return null
    }

    /**
     * Resolves a local host using native OS resolution and a capped 700ms timeout.
     * Successful results are cached in memory for 60 seconds.
     */
    fun resolveHost(host: String): String? {
        val trimmedHost = host.trim()
        if (trimmedHost.isBlank()) return null

        // A cache hit needs an entry younger than 60 s. E.g. cached at t=1000: a lookup at 50000
        // hits, while one at 61000 misses and resolves again.
        val cachedData = dnsCache[trimmedHost]
        val now = System.currentTimeMillis()
        if (cachedData != null && now - cachedData.second < 60_000L) {
            Log.d(TAG, "Host $trimmedHost resolved from memory cache: ${cachedData.first}")
            return cachedData.first
        }

        // The lookup runs on the pool so the caller can stop waiting after 700 ms, since
        // InetAddress.getByName takes no timeout itself.
        val future = dnsExecutor.submit(Callable {
            try {
                val addr = InetAddress.getByName(trimmedHost)
                val ip = addr.hostAddress
                // Only dotted IPv4 text is accepted; an IPv6 answer counts as a miss.
                if (ip != null && IP_REGEX.matches(ip)) {
                    return@Callable ip
                }
                null
            } catch (e: Exception) {
                // If .local fails, try without it
                if (trimmedHost.endsWith(".local", ignoreCase = true)) {
                    try {
                        // Drops the 6-character ".local" suffix and resolves the rest through
                        // normal lookup, e.g. "tile.local" becomes "tile".
                        val base = trimmedHost.substring(0, trimmedHost.length - 6)
                        val addr = InetAddress.getByName(base)
                        val ip = addr.hostAddress
                        if (ip != null && IP_REGEX.matches(ip)) {
                            return@Callable ip
                        }
                    } catch (ex: Exception) {}
                }
                null
            }
        })

        return try {
            // A timeout, an interruption or an error thrown inside the task all land in the catch
            // below, which interrupts the worker with cancel(true).
            val resolvedIp = future.get(700L, TimeUnit.MILLISECONDS)
            if (resolvedIp != null) {
                // The entry is stamped with the time the lookup began, not when it finished.
                dnsCache[trimmedHost] = Pair(resolvedIp, now)
                Log.d(TAG, "Host $trimmedHost resolved to $resolvedIp")
                return resolvedIp
            }
            Log.d(TAG, "Host resolution returned null for $trimmedHost")
            null
        } catch (e: Exception) {
            future.cancel(true)
            Log.d(TAG, "Host resolution timeout/error for $trimmedHost: ${e.message}")
            null
        }
    }

    /**
     * Scans the local /24 subnets to discover the new IP of the tile's chip, using 36 threads.
     * Throttled to a single scan per tile per 90 seconds.
     */
    fun resync(ctx: Context, devId: String, savedIp: String, host: String, mac: String): String? {
        if (devId.isBlank()) return null

        // Resync requires real identity (hostname or MAC)
        if (host.isBlank() && mac.isBlank()) {
            Log.d(TAG, "Resync skipped: tile has neither host nor mac")
            return null
        }

        val now = System.currentTimeMillis()
        val lastScan = lastScanTimeMap[devId] ?: 0L
        // An unlocked check lets most throttled callers return without contending for the lock.
        if (now - lastScan < 90_000L) {
            Log.d(TAG, "Resync scan throttled for devId=$devId (last scan ${now - lastScan}ms ago)")
            return null
        }

        // One lock object per devId: different tiles can scan at the same time, while callers for
        // the same tile queue here.
        val lock = scanLocks.computeIfAbsent(devId) { Any() }
        synchronized(lock) {
            // Re-check throttle inside lock
            val now2 = System.currentTimeMillis()
            val lastScan2 = lastScanTimeMap[devId] ?: 0L
            if (now2 - lastScan2 < 90_000L) return null
            lastScanTimeMap[devId] = now2

            Log.d(TAG, "Starting /24 subnet scan for devId=$devId (savedIp=$savedIp, host=$host, mac=$mac)")

            // Build list of subnets to scan
            val subnets = LinkedHashSet<String>()
            savedIp.extractSubnetPrefix()?.let { subnets.add(it) }
            getWifiIp(ctx)?.extractSubnetPrefix()?.let { subnets.add(it) }

            if (subnets.isEmpty()) {
                Log.d(TAG, "No valid subnets found for scan")
                return null
            }

            val matchRef = AtomicReference<Triple<String, String, String>?>(null) // (ip, mac, host)
            // 36 threads share up to 508 probes (2 prefixes × 254 hosts).
            val scanExecutor = Executors.newFixedThreadPool(36)
            val tasks = mutableListOf<Callable<Unit>>()

            for (prefix in subnets) {
                // Hosts .1 through .254, skipping .0 and .255 of the /24.
                for (i in 1 until 255) {
                    val targetIp = "$prefix.$i"
                    val task = Callable {
                        // Probes that start after a match is found return without any network
                        // call.
                        if (matchRef.get() != null) return@Callable // already found match

                        try {
                            // Probe status endpoint
                            val statusUrl = "http://$targetIp:${Config.DEVICE_PORT}/"
                            // Each probe GETs the root path with a 1200 ms timeout. A host counts
                            // only if it answers 200 with a JSON body; a non-JSON body throws and
                            // is ignored.
                            val resp = Http.request(ctx, "GET", statusUrl, null, null, 1200)
                            if (resp.status == 200) {
                                val peerObj = JSONObject(resp.body)
                                val peerMac = peerObj.optString("mac")
                                val peerHost = peerObj.optString("mdnsHost")

                                if (isMatch(mac, host, peerMac, peerHost)) {
                                    // compareAndSet keeps the first match; later matches from
                                    // probes still running are discarded.
                                    matchRef.compareAndSet(null, Triple(targetIp, peerMac, peerHost))
                                }
                            }
                        } catch (e: Exception) {
                            // Endpoints are unreachable, ignore
                        }
                    }
                    tasks.add(task)
                }
            }

            // Wait up to 1.3s for each probe response to allow match to be detected promptly
            try {
                // Futures are awaited in submission order, each for up to 1.3 s. The loop stops
                // once a match is set, and shutdownNow then interrupts the remaining probes.
                val futures = tasks.map { scanExecutor.submit(it) }
                for (f in futures) {
                    if (matchRef.get() != null) break
                    try {
                        f.get(1300L, TimeUnit.MILLISECONDS)
                    } catch (ignored: Exception) {}
                }
            } catch (ignored: Exception) {
            } finally {
                scanExecutor.shutdownNow()
            }

            val match = matchRef.get()
            if (match != null) {
                val (matchedIp, matchedMac, matchedHost) = match
                Log.d(TAG, "Subnet scan MATCH FOUND for devId=$devId: ip=$matchedIp, mac=$matchedMac, host=$matchedHost")

                // Persist the found address, keeping known host/mac when the device reported none
                val finalHost = if (matchedHost.isBlank()) host else matchedHost
                val finalMac = if (matchedMac.isBlank()) mac else matchedMac
                updateIpInPrefs(ctx, devId, matchedIp, finalHost, finalMac)
                return matchedIp
            }

            Log.d(TAG, "Subnet scan finished with 0 matches for devId=$devId")
            return null
        }
    }

    /** Helper to verify match using tile identity fields (MAC or hostname). */
    private fun isMatch(tileMac: String, tileHost: String, resMac: String, resMdnsHost: String): Boolean {
        // Strips every non-hex character and uppercases, so "aa:bb:cc:dd:ee:ff" and "AABBCCDDEEFF"
        // compare equal.
        val normTileMac = tileMac.replace(Regex("[^0-9A-Fa-f]"), "").uppercase()
        val normResMac = resMac.replace(Regex("[^0-9A-Fa-f]"), "").uppercase()

        // When both sides have a MAC, the MAC alone decides, even if the hostnames agree.
        // Hostnames are compared only when either MAC is missing, ignoring a trailing .local and
        // letter case.
        if (normTileMac.isNotBlank() && normResMac.isNotBlank()) {
            return normTileMac == normResMac
        } else if (tileHost.isNotBlank() && resMdnsHost.isNotBlank()) {
            val h1 = tileHost.replace(Regex("(?i)\\.local$"), "").trim()
            val h2 = resMdnsHost.replace(Regex("(?i)\\.local$"), "").trim()
            return h1.equals(h2, ignoreCase = true)
        }
        // No usable identity on both sides means no match, so a device reporting neither field is
        // never chosen.
        return false
    }

    /**
     * Persists a new IP address and optional hostname/mac in the tiles array and logs syncing.
     */
    fun updateIpInPrefs(ctx: Context, devId: String, newIp: String, host: String? = null, mac: String? = null) {
        if (devId.isBlank() || newIp.isBlank()) return
        try {
            val tilesStr = Prefs.tiles(ctx)
            if (tilesStr.isNotBlank()) {
                val arr = JSONArray(tilesStr)
                var changed = false
                // Every entry with this devId is updated, not just the first one.
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    if (obj.optString("devId") == devId) {
                        if (obj.optString("ip") != newIp) {
                            obj.put("ip", newIp)
                            changed = true
                        }
                        // host and mac are overwritten only with non-blank values, so null or
                        // blank keeps what is stored.
                        if (host != null && host.isNotBlank() && obj.optString("host") != host) {
                            obj.put("host", host)
                            changed = true
                        }
                        if (mac != null && mac.isNotBlank() && obj.optString("mac") != mac) {
                            obj.put("mac", mac)
                            changed = true
                        }
                    }
                }
                // Storage is written only when a field actually changed.
                if (changed) {
                    Prefs.saveTiles(ctx, arr.toString())
                    Log.d(TAG, "Updated Prefs.tiles with new IP $newIp for devId=$devId")
                }
            }
        } catch (e: Exception) {
            // Unparseable stored JSON is logged and the stored tiles stay as they were.
            Log.w(TAG, "Failed to update Prefs.tiles", e)
        }

        // Record the sync in Prefs
        Prefs.recordSync(ctx, devId, newIp, host, mac)
    }

    private fun String.extractSubnetPrefix(): String? {
        if (!IP_REGEX.matches(this)) return null
        val parts = this.split(".")
        if (parts.size != 4) return null
        return "${parts[0]}.${parts[1]}.${parts[2]}"
    }

    private fun getWifiIp(ctx: Context): String? {
        try {
            // The formatting below takes the low byte first. E.g. ipAddress 0x0701A8C0 yields
            // 192.168.1.7.
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val dhcp = wm?.dhcpInfo
            val ipInt = dhcp?.ipAddress ?: 0
            // Zero means no DHCP address, which sends control to the interface loop.
            if (ipInt != 0) {
                return String.format(
                    Locale.US,
                    "%d.%d.%d.%d",
                    ipInt and 0xff,
                    ipInt shr 8 and 0xff,
                    ipInt shr 16 and 0xff,
                    ipInt shr 24 and 0xff
                )
            }
        } catch (e: Exception) {}

        // Fallback to looping standard network interfaces
        try {
            // Returns the first IPv4 address on an up, non-loopback interface that starts with
            // "192.", "10." or "172.", in enumeration order.
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                if (!iface.isUp || iface.isLoopback) continue
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        val hostAddr = addr.hostAddress
                        if (hostAddr != null && (hostAddr.startsWith("192.") || hostAddr.startsWith("10.") || hostAddr.startsWith("172."))) {
                            return hostAddr
                        }
                    }
                }
            }
        } catch (e: Exception) {}

        // Null here makes resync scan only the saved IP's subnet, or skip the scan if that is
        // blank too.
        return null
    }
}
