/*
 * Quick Settings tile for one saved device: slot N shows device N of Prefs.tiles (its name and
 * type icon). Listening asks the device's status and a tap toggles it, both through
 * TileNet.executeTileRequest off the main thread; the tile shows the answer's `on`, and
 * unavailable when the slot is empty or the device answers nothing.
 */
package com.evlelor.home

import android.graphics.drawable.Icon
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

abstract class LoadTileService : TileService() {
    abstract val slot: Int

    override fun onStartListening() = request("/")

    override fun onClick() = request("/toggle")

    private fun device(): JSONObject? =
        try { JSONArray(Prefs.tiles(this)).optJSONObject(slot) } catch (_: Exception) { null }

    private fun request(path: String) {
        val d = device() ?: return show(null, null)
        pool.execute {
            val r = TileNet.executeTileRequest(this, d, path, 3000)
            val on = try { r?.let { JSONObject(it.body).getBoolean("on") } } catch (_: Exception) { null }
            main.post { show(d, on) }
        }
    }

    private fun show(d: JSONObject?, on: Boolean?) {
        val t = qsTile ?: return
        t.state = when (on) { true -> Tile.STATE_ACTIVE; false -> Tile.STATE_INACTIVE; null -> Tile.STATE_UNAVAILABLE }
        if (d != null) {
            t.label = d.optString("name")
            t.icon = Icon.createWithResource(this, icon(d.optString("type")))
        }
        t.updateTile()
    }

    private fun icon(type: String): Int = when (type) {
        "ac" -> R.drawable.ic_tile_ac
        "fan" -> R.drawable.ic_tile_fan
        "light" -> R.drawable.ic_tile_light
        "lock" -> R.drawable.ic_tile_lock
        "plug" -> R.drawable.ic_tile_plug
        "pump" -> R.drawable.ic_tile_pump
        "tv" -> R.drawable.ic_tile_tv
        else -> R.drawable.ic_tile_power
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())
        private val pool = Executors.newCachedThreadPool()
    }
}
