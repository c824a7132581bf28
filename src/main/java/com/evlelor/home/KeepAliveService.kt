package com.evlelor.home

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Foreground keep-alive service.
 *
 *  • Listens for the wake word (when enabled and the mic permission is granted);
 *    a detection opens the Assistant popup.
 *  • Hosts a headless WebView (assets/headless.html) exposing
 *    QvxAssistant.background(message), so an Assistant query can run and be
 *    spoken without launching MainActivity.
 *  • Shuts itself down when neither wake word nor always-on is enabled.
 */
class KeepAliveService : Service() {

    private var headless: WebView? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by ask id; each entry is removed when it fires, so an id's callback runs at most once
     * and a repeated done() for it is ignored.
     */
    private val callbacks = ConcurrentHashMap<Int, (String) -> Unit>()
    private var askSeq = 0
    private var statusLine: String? = null
    private var wake: WakeWordEngine? = null
    private var stopping = false
    /**
     * A single Runnable instance, so removeCallbacks can cancel any pending teardown.
     */
    private val idleKill = Runnable { destroyHeadless() }
    /** One Runnable, so a newer status replaces the pending reset of an older one. */
    private val statusReset = Runnable { updateStatus(null) }

    override fun onCreate() {
        super.onCreate()
        // Set first so start() routes later asks to this instance instead of sending a new intent.
        instance = this
        startFg()
        applyWake()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Re-apply foreground state and wake word on every start, then only ask to be
        // restarted by the system while we are not shutting down.
        handleStart(intent?.getStringExtra(EXTRA_ASK))
        // applyWake inside handleStart may have called shutDown, so this reflects the decision
        // made during this same start.
        return if (stopping) START_NOT_STICKY else START_STICKY
    }

    /** (Re)assert the foreground notification + wake word and dispatch any
     *  pending "ask". */
    fun handleStart(ask: String?) {
        // Once shutting down, further starts are ignored.
        if (stopping) return
        startFg()
        applyWake()
        // Checked again because applyWake may have just called shutDown.
        if (!stopping && !ask.isNullOrBlank()) ask(ask)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Re-assert the foreground notification after the task is swiped away.
        if (!stopping) startFg()
    }

    override fun onDestroy() {
        instance = null
        // Queued status updates back off, so none re-posts the notification of a destroyed service.
        stopping = true
        // Stops a queued idle teardown from running after destroy.
        main.removeCallbacks(idleKill)
        try { wake?.stop() } catch (_: Exception) {}
        wake = null
        destroyHeadless()
        super.onDestroy()
    }

    // ───────── Foreground notification ─────────
    private fun hasMic(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED

    private fun startFg() {
        val notif = buildNotification()
        // Special-use type on Android 14+, plus the microphone type when the wake word
        // is active; if that is rejected, retry without the microphone type.
        val base = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        // The microphone type is only added on Android 11+ and only while the wake word can
        // actually run.
        val types = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Prefs.wakeEnabled(this) && hasMic())
            base or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else base
        try {
            ServiceCompat.startForeground(this, NOTIF_ID, notif, types)
        } catch (e: Exception) {
            Log.w(TAG, "startForeground with mic failed, falling back", e)
            // If both attempts fail the error is only logged.
            try { ServiceCompat.startForeground(this, NOTIF_ID, notif, base) } catch (e2: Exception) {
                Log.e(TAG, "startForeground failed", e2)
            }
        }
    }

    private fun buildNotification(): Notification {
        // Request codes 1–4 are distinct so, with FLAG_UPDATE_CURRENT, no PendingIntent replaces
        // another.
        val open = PendingIntent.getActivity(this, 1,
            Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            ), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val assistant = PendingIntent.getActivity(this, 2,
            AssistantLauncher.popupIntent(this),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val refresh = PendingIntent.getBroadcast(this, 4,
            Intent(this, NotifReceiver::class.java).setAction(NotifReceiver.ACTION_REFRESH),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The reply action needs a mutable PendingIntent so RemoteInput can fill in the text.
        val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val askPi = PendingIntent.getBroadcast(this, 3,
            Intent(this, NotifReceiver::class.java).setAction(NotifReceiver.ACTION_ASK),
            mutable or PendingIntent.FLAG_UPDATE_CURRENT)
        val remoteInput = RemoteInput.Builder(NotifReceiver.KEY_TEXT).setLabel("Ask Assistant…").build()
        val askAction = NotificationCompat.Action.Builder(
            R.drawable.ic_tile_assistant, "Ask", askPi
        ).addRemoteInput(remoteInput).build()

        val defaultLine = if (Prefs.wakeEnabled(this) && hasMic()) "“Hey Bro” শুনছে" else "Quick Tiles সচল আছে"
        // A status set through updateStatus overrides the default line until it is cleared with
        // null.
        val line = statusLine ?: defaultLine
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_evlelor)
            .setContentTitle("Evlelor Home")
            .setContentText(line)
            .setStyle(NotificationCompat.BigTextStyle().bigText(line))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(open)
            // Dismissing the notification sends a refresh broadcast to NotifReceiver.
            .setDeleteIntent(refresh)
            .addAction(R.drawable.ic_tile_assistant, "Assistant", assistant)
            .addAction(askAction)
            .build()
    }

    /** Show a live status line on the keep-alive notification. */
    fun updateStatus(text: String?) {
        if (stopping) return
        // Kept so later rebuilds from startFg and applyWake keep showing it.
        statusLine = text
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, buildNotification())
        } catch (_: Exception) {}
    }

    // ───────── Wake-word: start/stop mic recognizer based on Prefs ─────────
    private fun applyWake() {
        if (Prefs.wakeEnabled(this) && hasMic()) {
            // A running engine is left alone; a stopped one is replaced with a fresh engine.
            if (wake == null || wake?.isRunning != true) {
                wake?.stop()
                wake = WakeWordEngine(this) {
                    // A detected wake word opens the Assistant popup.
                    AssistantLauncher.open(this)
                }.also { it.start() }
            }
            updateStatus(statusLine)
        } else {
            try { wake?.stop() } catch (_: Exception) {}
            wake = null
            // Wake word is off: without always-on there is nothing left to keep alive.
            if (!Prefs.alwaysOn(this)) shutDown() else updateStatus(statusLine)
        }
    }

    /** Fully wind down: stop the wake word, the headless WebView and the foreground
     *  notification, then stop the service. */
    private fun shutDown() {
        if (stopping) return
        // Set before anything else so handleStart, updateStatus and onStartCommand back off during
        // and after teardown.
        stopping = true
        try { wake?.stop() } catch (_: Exception) {}
        wake = null
        destroyHeadless()
        try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) }
        catch (_: Exception) {}
        stopSelf()
    }

    // ───────── Headless WebView ─────────
    private fun createHeadless() {
        try {
            val wv = WebView(applicationContext)
            val host = JsHost(wv, activity = null)
            // The callback is posted to the main thread so the WebView is destroyed there.
            WebFactory.setup(wv, null, null) { main.post { destroyHeadless() } }
            Bridges.attach(wv, host, false)
            wv.addJavascriptInterface(HeadlessBridge { id, json ->
                callbacks.remove(id)?.invoke(json)
            }, "QvxHeadless")
            // WebViewAssetLoader's default domain, so the page is served from local assets.
            wv.loadUrl(Config.HEADLESS_URL)
            // Assigned only after setup succeeds; on failure headless stays null and withHeadless
            // calls fail.
            headless = wv
        } catch (e: Exception) {
            Log.w(TAG, "headless webview failed", e)
        }
    }

    private fun destroyHeadless() {
        try { headless?.destroy() } catch (_: Exception) {}
        headless = null
    }

    /** Run `run` once the headless page + its QvxAssistant bridge are ready, else `fail`. */
    private fun withHeadless(run: (WebView) -> Unit, fail: () -> Unit) {
        if (headless == null) createHeadless()
        // The first check is immediate, then up to 40 retries 300 ms apart: about 12 s before
        // fail.
        var tries = 0
        val poll = object : Runnable {
            override fun run() {
                val cur = headless
                // The WebView may have been torn down between polls.
                if (cur == null) { fail(); return }
                // evaluateJavascript returns JSON-encoded results, so a boolean arrives as the
                // text "true".
                cur.evaluateJavascript("(typeof QvxAssistant!=='undefined')") { v ->
                    if (v == "true") { run(cur); return@evaluateJavascript }
                    tries++
                    if (tries > 40) { fail(); return@evaluateJavascript }
                    main.postDelayed(this, 300)
                }
            }
        }
        poll.run()
    }

    /** Runs a query in the headless WebView without opening the app UI. */
    fun ask(text: String) {
        // Cancel any pending teardown so the WebView is not destroyed mid-query.
        main.removeCallbacks(idleKill)
        val id = ++askSeq
        // Lock state is passed to the page along with the query.
        val isLocked = AssistantLauncher.isLocked(this)
        // Registered before the script runs so done() always finds its callback.
        callbacks[id] = { json ->
            val o = try { JSONObject(json) } catch (_: Exception) { JSONObject() }
            val spoken = o.optString("spoken", "")
            val body = spoken.ifBlank { o.optString("reply", "Done") }
            main.post {
                // Show the reply on the notification for a while.
                updateStatus(body.take(160))
                // The reply stays on the notification for 12 s, then the default line returns.
                main.removeCallbacks(statusReset); main.postDelayed(statusReset, 12_000L)
                // Speak the reply, in Bengali if the text contains Bengali script.
                val isBn = body.any { it.code in 0x0980..0x09FF }
                val hw = headless
                if (hw != null) VoiceController.speak(
                    this, JsHost(hw, activity = null), body, if (isBn) "bn-BD" else "en-US")
                // Tear the headless WebView down after 30s of quiet.
                main.postDelayed(idleKill, 30_000L)
            }
        }
        // Quoting turns arbitrary text into a JS string literal for the script below.
        val msg = JSONObject.quote(text)
        withHeadless({ wv ->
            wv.onResume(); wv.resumeTimers()
            // Resolution, rejection and a synchronous throw all report through QvxHeadless.done
            // with this id, so the callback fires however the query ends.
            wv.evaluateJavascript(
                "(function(){try{QvxAssistant.background($msg,{locked:$isLocked}).then(function(r){" +
                        "QvxHeadless.done($id,JSON.stringify(r||{}))},function(e){" +
                        "QvxHeadless.done($id,JSON.stringify({ok:false,spoken:String(e)}))})}" +
                        "catch(e){QvxHeadless.done($id,JSON.stringify({ok:false,spoken:'Assistant is not ready'}))}})()", null)
        }, {
            // Drop the unused callback so the map does not keep it.
            callbacks.remove(id)
            updateStatus("Assistant is not ready")
            main.removeCallbacks(statusReset); main.postDelayed(statusReset, 6_000L)
            // Tear down 5 s after a failed start, sooner than the 30 s used after a reply.
            main.postDelayed(idleKill, 5_000L)
        })
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "QvxService"
        const val CHANNEL = "qvx_keepalive"
        const val NOTIF_ID = 1001
        const val EXTRA_ASK = "ask"

        /** Live reference for in-process bridge calls. */
        @Volatile var instance: KeepAliveService? = null

        /** Start the service when wake word or always-on is enabled. A pending "ask"
         *  is handed to the live instance directly when one exists. */
        fun start(ctx: Context, ask: String? = null) {
            val live = instance
            if (live != null) {
                // A live instance skips the prefs check here; its own applyWake decides whether to
                // keep running.
                Handler(Looper.getMainLooper()).post { live.handleStart(ask) }
                return
            }
            // With neither pref enabled the service is not started and the ask is dropped.
            if (!Prefs.wakeEnabled(ctx) && !Prefs.alwaysOn(ctx)) return
            try {
                val i = Intent(ctx.applicationContext, KeepAliveService::class.java)
                if (ask != null) i.putExtra(EXTRA_ASK, ask)
                // onCreate calls startFg immediately, as a foreground-service start requires; this
                // may throw where background starts are not allowed, so it is caught.
                ContextCompat.startForegroundService(ctx.applicationContext, i)
            } catch (e: Exception) {
                Log.w(TAG, "cannot start service now", e)
            }
        }
    }
}
