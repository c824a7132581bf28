/*
 * Tests the quick-settings tiles and the page's request bridge against DeviceStub HTTP servers
 * started in-process on loopback 127.x addresses. Each test first clears the app's statics and
 * fakes Wi-Fi on 127.x. Tiles are configured by saving a JSON array through TilesBridge. The tests
 * then drive EvlelorTile services or NativeBridge and poll the main looper with Robo.waitFor until
 * the background results post back.
 */
package com.evlelor.home

import android.net.DhcpInfo
import device.DeviceStub
import android.net.wifi.WifiManager
import android.service.quicksettings.Tile
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TilesTest {
    private val app get() = Robo.app
    private val devices = ArrayList<DeviceStub>()

    /**
     * DhcpInfo.ipAddress is little-endian, so 127, 0, 9 and 1 shifted into place read as
     * 127.0.9.1.
     */
    @Before fun loopbackOnly() {
        Robo.reset()
        // A re-scan covers the saved IP's /24 and the Wi-Fi address's /24: both stay on 127.x.
        shadowOf(app.getSystemService(WifiManager::class.java))
            .setDhcpInfo(DhcpInfo().apply { ipAddress = 127 or (0 shl 8) or (9 shl 16) or (1 shl 24) })
    }

    @After fun stopDevices() = devices.forEach { it.stop() }

    private fun device(ip: String, mac: String, key: String) = DeviceStub(ip, mac, "", key).start().also { devices.add(it) }

    /**
     * devId and name are both n, so the tests can find a tile by its label and a pending sync by
     * that same string.
     */
    private fun tile(n: String, ip: String, mac: String, key: String, type: String = "light") =
        JSONObject().put("devId", n).put("name", n).put("type", type).put("ip", ip).put("host", "").put("mac", mac).put("key", key)

    @Test fun tilesShowAndToggleTheirDevices() {
        val lamp = device("127.0.8.11", "AA:00:00:00:00:01", "k1")
        // Array order decides the slot: tile 1 gets Lamp and tile 2 gets Gone, where no stub
        // listens; tile 3 gets no entry.
        TilesBridge(app).saveTiles(JSONArray().put(tile("Lamp", "127.0.8.11", "", "k1"))
            .put(tile("Gone", "127.0.8.99", "", "k9")).toString())

        val t1 = Robolectric.setupService(EvlelorTile1::class.java)
        t1.onStartListening()
        Robo.waitFor("the status") { t1.qsTile.label == "Lamp" }
        // A stub starts with its load off, so the first status read shows inactive.
        assertEquals(Tile.STATE_INACTIVE, t1.qsTile.state)
        t1.onClick()
        Robo.waitFor("the toggle") { t1.qsTile.state == Tile.STATE_ACTIVE }
        assertTrue(lamp.isOn)

        // A device that answers nothing, and a slot without a device, show unavailable.
        val t2 = Robolectric.setupService(EvlelorTile2::class.java)
        t2.onStartListening()
        Robo.waitFor("no answer") { t2.qsTile.state == Tile.STATE_UNAVAILABLE && t2.qsTile.label == "Gone" }
        val t3 = Robolectric.setupService(EvlelorTile3::class.java)
        // The tile is set to ACTIVE first, so the assertion proves that onStartListening overwrote
        // the state.
        t3.qsTile.state = Tile.STATE_ACTIVE
        t3.onStartListening()
        assertEquals(Tile.STATE_UNAVAILABLE, t3.qsTile.state)
    }

    @Test fun movedDeviceIsFoundByRescanAndSynced() {
        val pump = device("127.0.7.23", "AA:00:00:00:00:02", "k2")
        // The saved IP (.5) is stale and the MAC is lowercase with dashes, while the stub answers
        // at .23 with an uppercase, colon-separated MAC. The test expects the re-scan to match
        // them anyway.
        TilesBridge(app).saveTiles(JSONArray().put(tile("Pump", "127.0.7.5", "aa-00-00-00-00-02", "k2", "pump")).toString())
        val t1 = Robolectric.setupService(EvlelorTile1::class.java)
        t1.onClick()
        // The long timeout leaves room for probing a whole /24.
        Robo.waitFor("the toggle after the re-scan", 60_000) { t1.qsTile.state == Tile.STATE_ACTIVE }
        assertTrue(pump.isOn)
        assertEquals("127.0.7.23", JSONArray(Prefs.tiles(app)).getJSONObject(0).getString("ip"))
        val tiles = TilesBridge(app)
        assertEquals("127.0.7.23", JSONObject(tiles.pendingSync()).getJSONObject("Pump").getString("ip"))
        // Reading pendingSync drains it, so a second read returns an empty object.
        assertEquals("{}", tiles.pendingSync())
    }

    @Test fun pageRequestsAnswerThroughQvxRes() {
        device("127.0.8.12", "AA:00:00:00:00:03", "k3")
        val web = Robo.web(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val native = shadowOf(web).getJavascriptInterface("QvxNative") as NativeBridge

        // The page hears the answer as a JavaScript call to __qvxRes carrying the same id, 7, and
        // a JSON object.
        native.request(7, "{\"u\":\"http://127.0.8.12:8080/toggle?key=k3\"}")
        Robo.waitFor("the answer") { Robo.lastJs(web).startsWith("window.__qvxRes&&window.__qvxRes(7,") }
        val r = JSONObject(Robo.lastJs(web).substringAfter("(7,").removeSuffix(")"))
        assertEquals(200, r.getInt("status"))
        assertEquals("application/json", r.getString("type"))
        assertTrue(JSONObject(r.getString("body")).getBoolean("on"))

        // A request with no "u" is answered with {error:1} instead of a response.
        native.request(8, "{\"m\":\"GET\"}")
        Robo.waitFor("the error") { Robo.lastJs(web) == "window.__qvxRes&&window.__qvxRes(8,{error:1})" }

        // A device that never answers, and a cancel: the page hears nothing.
        ServerSocket(8080, 1, InetAddress.getByName("127.0.8.13")).use {
            // The ServerSocket accepts the connection but never replies; t asks for a 1500 ms
            // timeout.
            native.request(9, "{\"u\":\"http://127.0.8.13:8080/\",\"t\":1500}")
            Thread.sleep(300)
            native.cancel(9)
            // Waiting past the 1500 ms timeout shows that the cancel also suppressed any timeout
            // error.
            Thread.sleep(2000)
            Robo.idle()
            assertFalse(Robo.lastJs(web).contains("(9,"))
        }
    }
}
