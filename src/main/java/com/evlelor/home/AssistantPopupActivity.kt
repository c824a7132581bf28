/*
 * Shows the assistant page in a WebView inside a rounded card docked at the bottom of a
 * transparent full-screen window that can appear over the lock screen. onCreate sets up the
 * window, takes the mic from MicArbiter, builds the card and stores the page URL in pendingUrl.
 * Whichever runs first of the posted task, a focus change or onResume loads that URL and clears
 * pendingUrl, so the page loads once. onResume and onNewIntent call the page's wake hook, and
 * onDestroy stops voice, releases the mic and destroys the WebView.
 */
package com.evlelor.home

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import kotlin.math.min

/**
 * The assistant voice popup: a transparent, full-screen window (shown over the lock
 * screen) with the card docked at the bottom.
 *
 * Hosts only assets/assistant-popup.html. Holds the mic through [MicArbiter] while
 * the window is alive.
 */
class AssistantPopupActivity : ComponentActivity() {

    companion object {
        @Volatile var alive = false
        // Set from resume/pause, not from window focus changes.
        @Volatile var resumed = false
    }

    /**
     * Runs the load timeout on the main thread; onDestroy clears all its callbacks so the timeout
     * can't fire after the activity is destroyed.
     */
    private val main = Handler(Looper.getMainLooper())
    private var web: WebView? = null
    /**
     * Non-null means the page has not been loaded yet, which is what the 4 s timeout checks.
     */
    private var pendingUrl: String? = null
    /**
     * Makes onDestroy release MicArbiter only when it was acquired, and only once.
     */
    private var micHeld = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AssistantLauncher.cancelPopupNotification(this)
        // On top of a locked screen, screen kept on, no dim behind the window.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        // From API 27 these activity methods take over from the window flags above, which stay set
        // for older releases.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setDimAmount(0f)
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alive = true
        MicArbiter.acquire()
        micHeld = true

        val dm = resources.displayMetrics
        val density = dm.density
        // Example at density 3 on a 1080×2400 screen: maxW = 1080 − 72 = 1008, cardW = min(1008,
        // 1560) = 1008, cardH = min(1728, 1920) = 1728.
        val maxW = dm.widthPixels - (24 * density).toInt()
        val cardW = min(maxW, (520 * density).toInt())
        val cardH = min((dm.heightPixels * 0.72f).toInt(), (640 * density).toInt())

        val wv = WebView(this)
        web = wv
        // Opaque pre-paint so no transparent frame shows while the page loads.
        wv.setBackgroundColor(OverlayPopup.cardColor(this))
        JsHost(wv, this).also { host ->
            WebFactory.setup(wv, this, null) { finish() }
            // withAssist = true also exposes QvxAssist to the page, on top of the three bridges
            // every page gets.
            Bridges.attach(wv, host, withAssist = true)
        }
        // Runs before the page's own scripts, so qvx_ai_speak is already '1' on first load; the
        // try/catch keeps a storage error from breaking the page.
        WebFactory.runAtDocumentStart(
            wv, "try{localStorage.setItem('qvx_ai_speak','1')}catch(e){}"
        )

        val card = OverlayPopup.roundedCard(this, wv)
        val lp = FrameLayout.LayoutParams(cardW, cardH).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = (28 * density).toInt()
        }
        val root = object : FrameLayout(this) {
            // A touch on the transparent area around the card dismisses the popup.
            override fun onTouchEvent(event: MotionEvent): Boolean {
                // The card's WebView is root's only child, so touches it handles don't reach here;
                // any other ACTION_DOWN closes the popup at once.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    finishNoAnim()
                    return true
                }
                return super.onTouchEvent(event)
            }
        }.apply {
            setBackgroundColor(Color.TRANSPARENT)
            addView(card, lp)
        }
        setContentView(root)

        // Locked if either the launcher reports a locked device or the launching intent has
        // locked=true; the page then gets ?locked=1.
        val locked = AssistantLauncher.isLocked(this) ||
            intent.getBooleanExtra("locked", false)
        pendingUrl = Config.POPUP_URL + (if (locked) "?locked=1" else "")
        // Posting delays the first load attempt until the WebView's message queue runs after
        // setContentView.
        wv.post { triggerLoad() }
        // If the page still hasn't been loaded after 4 s, close the popup.
        main.postDelayed({ if (pendingUrl != null) finishNoAnim() }, 4000L)
    }

    private fun triggerLoad() {
        // The first caller wins: clearing pendingUrl makes later calls from focus or resume do
        // nothing.
        val url = pendingUrl ?: return
        pendingUrl = null
        web?.loadUrl(url)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        triggerLoad()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        triggerLoad()
        // Re-wake the page on every resume.
        web?.evaluateJavascript(
            "window.QvxAssistant&&window.QvxAssistant.wake&&window.QvxAssistant.wake()", null
        )
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    // Finishes without a closing transition animation.
    internal fun finishNoAnim() {
        finish()
        // On API 34+ the close transition is overridden to none; older releases override the
        // pending transition right after finish().
        if (Build.VERSION.SDK_INT >= 34) {
            overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0
            )
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces getIntent() so later reads see the newest launch's extras.
        setIntent(intent)
        // Already-open popup: re-wake instead of opening a fresh window.
        web?.evaluateJavascript(
            "window.QvxAssistant&&window.QvxAssistant.wake&&window.QvxAssistant.wake()", null
        )
    }

    override fun onDestroy() {
        alive = false
        resumed = false
        main.removeCallbacksAndMessages(null)
        // Dismissing the popup silences the assistant.
        if (web != null) VoiceController.stopAll()
        if (micHeld) {
            micHeld = false
            MicArbiter.release()
        }
        try {
            // Exceptions from destroy are swallowed so web is still nulled and super.onDestroy
            // always runs.
            web?.destroy()
        } catch (_: Exception) {
        }
        web = null
        super.onDestroy()
    }
}
