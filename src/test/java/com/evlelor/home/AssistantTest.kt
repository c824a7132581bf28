/*
 * Robolectric tests of the assistant. They cover the tile, how AssistantLauncher picks the
 * overlay, the popup activity or the notification, listening and closing on the popup page, the
 * notification reply answered by the headless page, sentence-by-sentence speech, the sentence
 * splitter, the wake-word loop and the settings bridge. Robolectric shadows replace the keyguard,
 * notifications, speech recognizer, text-to-speech and audio record. The tests act as the system
 * by firing their callbacks, and most steps call Robo.idle so that work posted to the main looper
 * has run before the asserts.
 */
package com.evlelor.home

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.service.quicksettings.IQSService
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.app.RemoteInput
import java.lang.reflect.Proxy
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    private val app get() = Robo.app
    /**
     * These are custom getters, so each use fetches the shadow from the application that the
     * latest Robo.reset left.
     */
    private val keyguard get() = shadowOf(app.getSystemService(KeyguardManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun clean() = Robo.reset()

    /** The TextToSpeech engine of the newest pipeline says it is ready, as the system's would. */
    private fun ttsReady(): TextToSpeech {
        // Idling first lets VoiceController's posted work build the pipeline, so the last
        // TextToSpeech instance belongs to the newest pipeline.
        Robo.idle()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The test expects SUCCESS to reach the pipeline's ready callback. That callback marks the
        // language ready and says any text VoiceController kept waiting.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    /**
     * Idles first so that sentences handed over by the pipeline reach the shadow engine before the
     * list is read.
     */
    private fun spoken(tts: TextToSpeech): List<String> { Robo.idle(); return shadowOf(tts).spokenTextList }

    private fun mainHost(): JsHost {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This host has a real activity, unlike the page-only host used in the speech test.
        return JsHost(Robo.web(a), a)
    }

    @Test fun assistantTileOpensThePopup() {
        // setupService creates the tile. Its clicks go through the IQSService handed to it below.
        val tile = Robolectric.setupService(AssistantTile::class.java)
        // SystemUI hands the tile its IQSService; this one sends the PendingIntent as SystemUI does.
        val qs = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IQSService::class.java)) { _, m, a ->
            if (m.name == "startActivity") (a[1] as PendingIntent).send()
            // Every IQSService call returns false if its return type is boolean and null
            // otherwise. Only startActivity acts: it sends its second argument, the PendingIntent
            // that openFromTile passes on API 34 and above.
            if (m.returnType == Boolean::class.javaPrimitiveType) false else null
        }
        // mService is a private field of TileService, so it is set by reflection before the click.
        TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile, qs)
        tile.onClick()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        // The PendingIntent sent by the proxy starts the popup, so the start is recorded on the
        // application.
        assertEquals(AssistantPopupActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun openPicksTheOverlayThePopupOrTheNotification() {
        ShadowSettings.setCanDrawOverlays(true)
        AssistantLauncher.open(app)
        // Unlocked and allowed to draw overlays, open shows the overlay card and starts no
        // activity.
        assertTrue(OverlayPopup.isShowing)
        assertNull(shadowOf(app).nextStartedActivity)
        // Hiding the overlay keeps it from affecting the next case.
        OverlayPopup.hide()

        keyguard.setKeyguardLocked(true)
        // Locked, open skips the overlay. The overlay permission is still granted, so open may
        // start the popup activity directly.
        AssistantLauncher.open(app)
        val i = shadowOf(app).nextStartedActivity
        assertEquals(AssistantPopupActivity::class.java.name, i.component!!.className)
        // The locked extra must carry the keyguard state into the popup.
        assertTrue(i.getBooleanExtra("locked", false))

        ShadowSettings.setCanDrawOverlays(false)
        // With no overlay permission and no MainActivity in front, open posts the
        // full-screen-intent notification instead.
        AssistantLauncher.open(app)
        assertNull(shadowOf(app).nextStartedActivity)
        val n = notifications.allNotifications.single { it.channelId == "qvx_popup" }
        assertNotNull(n.fullScreenIntent)
        // Creating the popup activity alone must cancel the popup notification.
        Robolectric.buildActivity(AssistantPopupActivity::class.java).create()
        assertTrue(notifications.allNotifications.none { it.channelId == "qvx_popup" })
    }

    @Test fun popupLoadsThePageHoldsTheMicListensAndCloses() {
        keyguard.setKeyguardLocked(true)
        val c = Robolectric.buildActivity(AssistantPopupActivity::class.java).setup()
        val web = Robo.web(c.get())
        Robo.idle()
        // The popup receives the locked state as locked=1 in its page URL.
        assertEquals(Config.POPUP_URL + "?locked=1", shadowOf(web).lastLoadedUrl)
        // The popup holds the microphone from setup on, and releases it only when the activity is
        // destroyed.
        assertTrue(MicArbiter.busy())

        val assist = shadowOf(web).getJavascriptInterface("QvxAssist") as AssistBridge
        // listen posts its work to the main looper, so the shadow recognizer exists only after the
        // idle.
        assist.listen()
        Robo.idle()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("lights on"))
        })
        Robo.idle()
        // The heard text is passed through host.q, and the test expects a JSON-quoted string.
        assertEquals("window.__qvxAssist&&window.__qvxAssist.on({t:'heard',text:\"lights on\"})", Robo.lastJs(web))

        // On AssistantPopupActivity, close runs finishNoAnim on the UI thread, so the idle below
        // is needed before isFinishing is true.
        assist.close()
        Robo.idle()
        assertTrue(c.get().isFinishing)
        c.destroy()
        // The mic is freed by destroy: finishing alone left it busy.
        assertFalse(MicArbiter.busy())
    }

    @Test fun notificationAskIsAnsweredByTheHeadlessPageAndSpoken() {
        // No language is saved, so the reply is spoken in the default language. The test expects
        // that to be bn-BD and registers it with the shadow engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("bn-BD"))
        Prefs.setAlwaysOn(app, true)
        val svc = Robolectric.buildService(KeepAliveService::class.java).create().get()
        // The question is delivered as a RemoteInput result, the way a reply typed into a
        // notification arrives.
        val ask = Intent(app, NotifReceiver::class.java).setAction(NotifReceiver.ACTION_ASK)
        // The text is padded with spaces, and the expected background call below shows them
        // trimmed.
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(NotifReceiver.KEY_TEXT).build()), ask,
            Bundle().apply { putCharSequence(NotifReceiver.KEY_TEXT, " ফ্যান কি চলছে? ") })
        NotifReceiver().onReceive(app, ask)
        Robo.idle()

        // headless is a private field of the service, read by reflection.
        val headless = KeepAliveService::class.java.getDeclaredField("headless").apply { isAccessible = true }
        val page = headless.get(svc) as WebView
        assertEquals(Config.HEADLESS_URL, shadowOf(page).lastLoadedUrl)
        // The service checks the page before it asks. Answering that check with true lets it go on
        // to send the question.
        shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue("true") // QvxAssistant is defined
        assertTrue(Robo.lastJs(page).contains("QvxAssistant.background(\"ফ্যান কি চলছে?\",{locked:false})"))

        // The page asks the model; its answer reaches the page although that is never attached.
        (shadowOf(page).getJavascriptInterface("QvxLlm") as LlmBridge).ask("h1", "sys", "ফ্যান কি চলছে?", false)
        // The answer arrives on another thread, so the test polls for the id h1 instead of idling.
        Robo.waitFor("the model's answer") { Robo.lastJs(page).contains("\"id\":\"h1\"") }

        val done = shadowOf(page).getJavascriptInterface("QvxHeadless") as HeadlessBridge
        // The result JSON has a spoken field, which is read aloud, and a reply field, which
        // becomes the keep-alive notification's text.
        done.done(1, "{\"ok\":true,\"reply\":\"হ্যাঁ, ফ্যান চলছে।\",\"spoken\":\"হ্যাঁ, ফ্যান চলছে।\"}")
        val tts = ttsReady()
        assertEquals(listOf("হ্যাঁ, ফ্যান চলছে।"), spoken(tts))
        assertEquals(Locale.forLanguageTag("bn-BD"), tts.voice.locale)
        assertEquals("হ্যাঁ, ফ্যান চলছে।", notifications.getNotification(KeepAliveService.NOTIF_ID).extras.getString("android.text"))
        // A dead render process drops the headless page.
        Robo.renderGone(page)
        // The service drops the page in response to onGone, which runs on the main looper, so the
        // field is null only after the idle.
        Robo.idle()
        assertNull(headless.get(svc))
        svc.onDestroy()
    }

    @Test fun repliesAreSpokenSentenceBySentenceAndStopped() {
        val heard = ArrayList<String>()
        val page = object : WebView(app) {
            // Records each script JsHost sends, in order, without running it.
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) { heard.add(script) }
        }
        // No activity is given, so only the page's script calls are exercised.
        val host = JsHost(page, null)
        // The first reply comes before the engine is ready and is still spoken, in order.
        VoiceController.speak(app, host, "The lights are on now. The fan is off now. Anything else?", "en-US")
        // The reply above waited because no engine was ready. Readying the engine now hands over
        // the whole text, which comes out as three sentences.
        val tts = ttsReady()
        assertEquals(listOf("The lights are on now.", "The fan is off now.", "Anything else?"), spoken(tts))
        // The page hears speech start once, as the first of the queued sentences begins, and end once.
        assertEquals(listOf("start", "end").map { "window.__qvxAssist&&window.__qvxAssist.on({t:'speak',state:'$it'})" }, heard)
        // A reply still waiting for a new engine is dropped by stopAll.
        VoiceController.speak(app, host, "আলো জ্বলছে।", "bn-BD")
        // Both calls post to the main looper in order, so stopAll clears the Bengali reply while
        // it still waits. Once the engine is ready, nothing is left to say.
        VoiceController.stopAll()
        assertEquals(emptyList<String>(), spoken(ttsReady()))
    }

    @Test fun sentenceBufferSplitRules() {
        val out = ArrayList<String>()
        // The minimum is 10 characters and the maximum is 40, which the cases below are sized
        // against.
        val b = SmartSentenceBuffer(minChunkLength = 10, maxChunkLength = 40) { out.add(it) }
        b.append("Ok, the lamp is on now. And")
        assertEquals(listOf("Ok, the lamp is on now."), out) // a sentence end
        out.clear()
        // The leftover "And" from the first append is joined with this text, giving 23 characters
        // with no sentence end.
        b.append(" the fan runs, pump off")
        assertEquals(listOf("And the fan runs,"), out) // a clause once the text is twice the minimum
        out.clear()
        b.clear()
        // This is 52 letters with no break, so the first 40 are cut off and 12 stay buffered.
        b.append("abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz")
        assertEquals(listOf("abcdefghijklmnopqrstuvwxyzabcdefghijklmn"), out) // hard cut at the limit
        out.clear()
        // flush gives out whatever is left in the buffer, even without a sentence end.
        b.flush()
        assertEquals(listOf("opqrstuvwxyz"), out)
        out.clear()
        // "Hi." is 3 characters, under the minimum of 10, so it is sent together with the
        // following sentence as one chunk.
        b.append("Hi. How are you today? I am")
        assertEquals(listOf("Hi. How are you today?"), out) // a short first sentence joins the next
    }

    @Test fun aRestartedWakeWordKeepsOneListeningLoop() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The semaphore starts with no permits. Every read blocks on it, and queueLength counts
        // the reads blocked at that moment.
        val gate = Semaphore(0)
        val readers = CopyOnWriteArrayList<Thread>()
        // A read waits for audio, as the microphone's does, and an interrupt doesn't end it.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // addIfAbsent records each loop's thread once, in the order its first read began.
                readers.addIfAbsent(Thread.currentThread()); gate.acquireUninterruptibly(); return n
            }
        })
        val wake = WakeWordEngine(app) {}
        wake.start()
        // One blocked reader means the first loop is inside its read.
        Robo.waitFor("the first loop's read") { gate.queueLength == 1 }
        wake.stop()
        // stop and start happen while the first read is still blocked, so a second loop must start
        // rather than wait for the first.
        wake.start()
        Robo.waitFor("the second loop's read") { gate.queueLength == 2 }
        // Two permits let both blocked reads return. The stopped loop must then exit while the new
        // one keeps reading.
        gate.release(2)
        readers[0].join(2_000)
        assertFalse(readers[0].isAlive)
        assertTrue(wake.isRunning)
        assertTrue(readers[1].isAlive)
        wake.stop()
        // Enough permits for the running loop's remaining reads, so it can see the stop and end.
        gate.release(10)
    }

    @Test fun settingsDriveTheWakeWordTheTileAndTheLanguage() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Prefs.setAlwaysOn(app, true)
        // The service is created with always-on first, so the wake word has a running keep-alive
        // service to act on.
        val c = Robolectric.buildService(KeepAliveService::class.java).create()
        val host = mainHost()
        val assist = AssistBridge(app, host)

        assist.setWake(true)
        Robo.idle()
        assertTrue(Prefs.wakeEnabled(app))
        // The wake-word engine runs on a thread named qvx-wakeword.
        assertTrue(Thread.getAllStackTraces().keys.any { it.name == "qvx-wakeword" && it.isAlive })
        // The wake word is turned off again so its thread does not keep running for the rest of
        // the test.
        assist.setWake(false)
        Robo.idle()

        assist.setTile(true)
        // setTile(true) leaves the AssistantTile component enabled in the package manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, AssistantTile::class.java)))

        assist.setLang("en-US")
        assertEquals("en-US", org.json.JSONObject(assist.settings()).getString("lang"))
        // listen reads the saved language each time, so the recognizer receives en-US.
        assist.listen()
        Robo.idle()
        assertEquals("en-US", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        assist.speak("Done.")
        val tts = ttsReady()
        assertEquals(listOf("Done."), spoken(tts))
        // The language tag en-US resolves to Locale.US, the voice the engine must use.
        assertEquals(Locale.US, tts.voice.locale)
        c.destroy()
    }
}
