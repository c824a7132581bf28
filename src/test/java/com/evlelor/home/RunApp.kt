package com.evlelor.home

import android.net.DhcpInfo
import android.net.wifi.WifiManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: the README's start command. Robolectric plays Android's part: it creates the app from
 * the manifest, opens MainActivity, starts the keep-alive service and binds device tile 1 to the
 * device stand-in (stubs/device) at $DEVICE_IP (default 127.0.0.2), key $DEVICE_KEY (default
 * secret), then taps the tile once. It prints what a user would see.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test fun run() {
        val app = Robo.app
        // Any re-scan stays on loopback.
        shadowOf(app.getSystemService(WifiManager::class.java))
            .setDhcpInfo(DhcpInfo().apply { ipAddress = 127 or (1 shl 24) })
        println("app: ${app.javaClass.name}")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("main screen: ${shadowOf(Robo.web(main)).lastLoadedUrl}")
        val service = Robolectric.buildService(KeepAliveService::class.java).create().get()
        println("notification: ${shadowOf(service).lastForegroundNotification.extras.getString("android.text")}")

        val ip = System.getenv("DEVICE_IP") ?: "127.0.0.2"
        val device = JSONObject().put("devId", "dev1").put("name", "Lamp").put("type", "light").put("ip", ip)
            .put("host", "").put("mac", "").put("key", System.getenv("DEVICE_KEY") ?: "secret")
        (shadowOf(Robo.web(main)).getJavascriptInterface("QvxTiles") as TilesBridge).saveTiles(JSONArray().put(device).toString())
        val tile = Robolectric.setupService(EvlelorTile1::class.java)
        tile.onStartListening()
        Robo.waitFor("tile 1") { tile.qsTile.label == "Lamp" }
        val before = tile.qsTile.state
        println("tile 1: ${tile.qsTile.label} ${state(before)}")
        tile.onClick()
        try { Robo.waitFor("the tap", 10_000) { tile.qsTile.state != before } } catch (_: AssertionError) {}
        println("tile 1 after a tap: ${tile.qsTile.label} ${state(tile.qsTile.state)}")
    }

    private fun state(s: Int) = listOf("unavailable", "off", "on")[s]
}
