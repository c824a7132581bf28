/*
 * Robolectric tests of app start-up, of the keep-alive service and of the offline-model bridge.
 * Each test starts from Robo.reset. It then drives the real application, service or activity and
 * checks the notification channels, the started services, the foreground notification, the
 * wake-word thread and the JavaScript sent back to the page.
 */
package com.evlelor.home

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app get() = Robo.app

    @Before fun clean() = Robo.reset()

    /**
     * Looks for the listening thread by name among all live threads. Null means no wake-word loop
     * is running.
     */
    private fun wakeThread(): Thread? = Thread.getAllStackTraces().keys.firstOrNull { it.name == "qvx-wakeword" && it.isAlive }

    @Test fun appStartMakesChannelsAndStartsKeepAlive() {
        // Robolectric builds the manifest's application before the test, so its start-up work has
        // already run here.
        assertTrue(app is EvlelorApp)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(nm.getNotificationChannel("qvx_keepalive"))
        // The popup channel must be high importance because AssistantLauncher posts its
        // full-screen-intent notification on it.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("qvx_popup").importance)
        // nextStartedService pops the oldest start recorded since the reset, so KeepAliveService
        // must have been the first service the app started.
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun keepAliveFollowsWakeWordAndAlwaysOn() {
        // Always-on, no wake word: the service stays with its notification.
        Prefs.setAlwaysOn(app, true)
        // Only create runs here, with no start command, so the service decides in onCreate whether
        // to stay or stop.
        val c1 = Robolectric.buildService(KeepAliveService::class.java).create()
        // The notification text is compared exactly, so any change to the service's wording must
        // be made here too.
        assertEquals("Quick Tiles সচল আছে",
            shadowOf(c1.get()).lastForegroundNotification.extras.getString("android.text"))
        assertFalse(shadowOf(c1.get()).isStoppedBySelf)
        c1.destroy()

        // Neither: it stops itself.
        Prefs.setAlwaysOn(app, false)
        val c2 = Robolectric.buildService(KeepAliveService::class.java).create()
        assertTrue(shadowOf(c2.get()).isStoppedBySelf)
        c2.destroy()

        // Wake word on with the mic: the engine runs, and stops when the wake word is turned off.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Prefs.setAlwaysOn(app, true)
        Prefs.setAx(app, "hey", true)
        // The mic permission granted above is needed for the wake-word thread to be up as soon as
        // create returns.
        val c3 = Robolectric.buildService(KeepAliveService::class.java).create()
        val t = wakeThread()
        assertNotNull(t)
        Prefs.setAx(app, "hey", false)
        // handleStart(null) makes the service read the preferences again, as a start command
        // would. With the wake word now off, the loop must end.
        c3.get().handleStart(null)
        // join gives the thread up to five seconds, so a loop that ignores stop shows up as a
        // failed assert rather than a hang.
        t!!.join(5000)
        assertFalse(t.isAlive)
        c3.destroy()
    }

    @Test fun llmBridgeStatusAskAndDelete() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = Robo.web(a)
        val llm = shadowOf(web).getJavascriptInterface("QvxLlm") as LlmBridge
        // With no model file on disk the state is none.
        assertEquals("none", JSONObject(llm.status()).getString("state"))

        // Without a model the answer still comes back through window.__qvxLlm.on. It carries the
        // same id q1, so the page can match the error to its request.
        llm.ask("q1", "sys", "hello", false)
        Robo.waitFor("the error answer") { Robo.lastJs(web).contains("\"id\":\"q1\"") }
        val js = Robo.lastJs(web)
        assertTrue(js, js.startsWith("window.__qvxLlm&&window.__qvxLlm.on(") && js.contains("\"ok\":false") &&
            js.contains("Offline model is not installed"))

        val part = File(app.filesDir, "models/gemma-4-E2B-it.litertlm.part")
        // Bytes from a partial download count toward status: 1234 bytes written means status
        // reports exactly 1234.
        part.writeBytes(ByteArray(1234))
        assertEquals(1234, JSONObject(llm.status()).getLong("bytes"))
        llm.deleteModel()
        // deleteModel may finish after it returns, so the test polls until the file is gone before
        // it expects bytes to be 0.
        Robo.waitFor("the partial file to go") { !part.exists() }
        assertEquals(0, JSONObject(llm.status()).getLong("bytes"))
    }
}
