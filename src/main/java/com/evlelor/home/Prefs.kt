package com.evlelor.home

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.service.quicksettings.TileService
import org.json.JSONObject

/**
 * Shared preferences (qvx_native).
 */
object Prefs {

    private fun sp(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("qvx_native", Context.MODE_PRIVATE)

    fun theme(c: Context): String = sp(c).getString("theme", "light") ?: "light"
    fun setTheme(c: Context, m: String) {
        // Any value other than "dark" is stored as "light", so theme() only ever returns one of
        // those two.
        sp(c).edit().putString("theme", if (m == "dark") "dark" else "light").apply()
    }

    fun tiles(c: Context): String = sp(c).getString("tiles", "[]") ?: "[]"
    fun saveTiles(c: Context, json: String) {
        sp(c).edit().putString("tiles", json).apply()
        // Tiles refresh their state only while listening, so every save asks each tile class to
        // rebind.
        requestTileUpdates(c)
    }

    /** Ask the OS to refresh the QS tiles. */
    fun requestTileUpdates(c: Context) {
        val app = c.applicationContext
        for (cls in listOf<Class<*>>(EvlelorTile1::class.java, EvlelorTile2::class.java,
            EvlelorTile3::class.java, EvlelorTile4::class.java, AssistantTile::class.java)) {
            // A failure for one tile class is swallowed so the remaining classes are still asked.
            try { TileService.requestListeningState(app, ComponentName(app, cls)) } catch (_: Exception) {}
        }
    }

    fun ax(c: Context, k: String): Boolean =
        sp(c).getBoolean("ax_$k", false)

    fun setAx(c: Context, k: String, on: Boolean) {
        sp(c).edit().putBoolean("ax_$k", on).apply()
        // Only the "tile" key touches the component, and only to enable AssistantTile; turning the
        // flag off leaves it enabled. DONT_KILL_APP keeps the process running.
        if (k == "tile") {
            val app = c.applicationContext
            app.packageManager.setComponentEnabledSetting(
                ComponentName(app, AssistantTile::class.java),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP)
        }
    }

    fun wakeEnabled(c: Context): Boolean = ax(c, "hey")

    /**
     * Defaults to true until the user turns it off.
     */
    fun alwaysOn(c: Context): Boolean = sp(c).getBoolean("always_on", true)
    fun setAlwaysOn(c: Context, on: Boolean) {
        sp(c).edit().putBoolean("always_on", on).apply()
    }

    /** AI language tag ("bn-BD"/"en-US"). */
    fun lang(c: Context): String = sp(c).getString("ai_lang", "bn-BD") ?: "bn-BD"
    fun setLang(c: Context, l: String) {
        val safe = if ("en-US" == l) "en-US" else "bn-BD"
        sp(c).edit().putString("ai_lang", safe).apply()
    }

    /** AI voice gender ("female"/"male"). */
    fun voiceGender(c: Context): String = sp(c).getString("ai_voice", "female") ?: "female"
    fun setVoiceGender(c: Context, g: String) {
        val safe = if ("male" == g) "male" else "female"
        sp(c).edit().putString("ai_voice", safe).apply()
    }

    /**
     * Records a scanned device's ip/host/mac under `tile_sync`. MERGES
     * field-by-field per id, so blank or null values never clobber previously
     * captured values for those fields.
     */
    fun recordSync(c: Context, devId: String, ip: String, host: String? = null, mac: String? = null) {
        // Blank ids are dropped before any read or write.
        if (devId.isBlank()) return
        val app = c.applicationContext
        // The read-modify-write sits under the Prefs lock so concurrent recordSync or pendingSync
        // calls in this process cannot lose an entry.
        synchronized(Prefs) {
            val raw = sp(app).getString("tile_sync", "{}") ?: "{}"
            // If the stored JSON fails to parse, this scan is discarded and the stored value stays
            // untouched.
            try {
                val o = JSONObject(raw)
                val e = o.optJSONObject(devId) ?: JSONObject()
                if (ip.isNotBlank()) e.put("ip", ip)
                if (!host.isNullOrBlank()) e.put("host", host)
                if (!mac.isNullOrBlank()) e.put("mac", mac)
                o.put(devId, e)
                sp(app).edit().putString("tile_sync", o.toString()).apply()
            } catch (_: Exception) {}
        }
    }

    /** Read-and-clear the pending captured scans. */
    fun pendingSync(c: Context): String {
        val app = c.applicationContext
        synchronized(Prefs) {
            val raw = sp(app).getString("tile_sync", "{}") ?: "{}"
            // Read and remove happen under the same lock, so a scan recorded in between cannot
            // vanish unread.
            sp(app).edit().remove("tile_sync").apply()
            return raw
        }
    }
}
