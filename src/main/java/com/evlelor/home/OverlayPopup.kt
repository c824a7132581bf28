package com.evlelor.home

import android.app.ActivityOptions
import android.content.Context
import android.graphics.Outline
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Display
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.FrameLayout
import kotlin.math.min

/**
 * Shows the assistant popup page as a rounded card in a TYPE_APPLICATION_OVERLAY window on top
 * of other apps. Needs the "Display over other apps" permission. A single shared instance: a
 * second show while one is visible just wakes the existing page.
 */
object OverlayPopup {
    private const val TAG = "QvxOverlay"
    private val main = Handler(Looper.getMainLooper())
    private var pendingShow: Runnable? = null
    private var verifyRunnable: Runnable? = null

    @Volatile
    var isVerifiedVisible: Boolean = false
        private set

    /** Card background matching the app theme. */
    fun cardColor(ctx: Context): Int =
        if (Prefs.theme(ctx) == "dark") Config.CARD_DARK else Config.CARD_LIGHT

    /** Wraps [content] in a card with the theme background and rounded, clipped corners. */
    fun roundedCard(ctx: Context, content: View): FrameLayout {
        val radius = 24 * ctx.resources.displayMetrics.density
        val card = FrameLayout(ctx)
        card.setBackgroundColor(cardColor(ctx))
        card.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) {
                o.setRoundRect(0, 0, v.width, v.height, radius)
            }
        }
        card.clipToOutline = true
        card.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        return card
    }

    private var root: FrameLayout? = null
    private var wm: WindowManager? = null
    private var lp: WindowManager.LayoutParams? = null
    private var web: WebView? = null
    private var micHeld = false

    val isShowing: Boolean get() = root != null

    /**
     * Returns false only when overlay permission is missing. A newer call cancels any
     * still-pending show, so only the latest delay takes effect. With no delay on the main thread
     * the window is added before this returns.
     */
    fun show(ctx: Context, delayMs: Long = 0L): Boolean {
        val app = ctx.applicationContext
        if (!Settings.canDrawOverlays(app)) return false
        pendingShow?.let { main.removeCallbacks(it) }
        val r = Runnable { doShow(app) }
        pendingShow = r
        if (delayMs > 0L) main.postDelayed(r, delayMs)
        else if (Looper.myLooper() == Looper.getMainLooper()) r.run() else main.post(r)
        return true
    }

    /**
     * Runs on the main thread only, so the window fields below are read and written from one
     * thread.
     */
    private fun doShow(app: Context) {
        pendingShow = null
        if (root == null) {
            try {
                // Card size: screen width minus a margin (at most 520dp) by 72% of the screen
                // height (at most 640dp).
                val dm = app.resources.displayMetrics
                val density = dm.density
                val sw = dm.widthPixels
                val sh = dm.heightPixels
                val margin = 24 * density
                // Example: width 1080px, height 2400px, density 2.75 gives margin 66, width
                // min(1014, 1430) = 1014 and height min(1728, 1760) = 1728.
                val popupW = min(sw - margin.toInt(), (520 * density).toInt())
                val popupH = min((sh * 0.72f).toInt(), (640 * density).toInt())
                // On Android 12+ use a window context for the default display, created for the
                // overlay window type.
                var ctx: Context = app
                if (Build.VERSION.SDK_INT >= 31) {
                    val defaultDisplay = app.getSystemService(DisplayManager::class.java)
                        ?.getDisplay(Display.DEFAULT_DISPLAY)
                    if (defaultDisplay != null) {
                        ctx = app.createWindowContext(defaultDisplay, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null)
                    }
                }
                // Themed context for the WebView and the card.
                val themed = ContextThemeWrapper(ctx, R.style.Theme_EvlelorHome)
                val w = WebView(themed)
                web = w
                w.setBackgroundColor(cardColor(app))
                val jsHost = JsHost(w, null)
                WebFactory.setup(w, null, null) { hide() }
                Bridges.attach(w, jsHost, withAssist = true)
                // Turn on spoken replies before the page's own scripts run.
                WebFactory.runAtDocumentStart(w, "try{localStorage.setItem('qvx_ai_speak','1')}catch(e){}")

                val container = object : FrameLayout(themed) {
                    // BACK: while the window is focusable, blur the input and give up focus;
                    // otherwise dismiss the popup.
                    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                            if (event.action == KeyEvent.ACTION_UP) {
                                if (isFocusableWindow()) {
                                    w.evaluateJavascript("try{document.activeElement.blur()}catch(e){}", null)
                                    OverlayPopup.setFocusable(false)
                                } else {
                                    hide()
                                }
                            }
                            // Both the down and up BACK events are consumed so they never reach
                            // the page; action is taken on the up event only.
                            return true
                        }
                        return super.dispatchKeyEvent(event)
                    }
                    fun isFocusableWindow(): Boolean =
                        ((lp?.flags ?: 0) and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0
                }
                container.setBackgroundColor(cardColor(app))
                // Clip the WebView into the same rounded rect so the corners stay round.
                val radius = 24f * density
                container.outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(v: View, o: Outline) {
                        o.setRoundRect(0, 0, v.width, v.height, radius)
                    }
                }
                container.clipToOutline = true
                container.addView(w, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                // Not focusable until the user types (see setFocusable); touches outside the card
                // go to the app underneath; the screen stays on while the popup is shown.
                val p = WindowManager.LayoutParams(
                    popupW, popupH,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    PixelFormat.TRANSLUCENT,
                )
                p.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                p.y = (28 * density).toInt() // small bottom inset
                p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

                val mgr = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                mgr.addView(container, p)
                // The other fields are set only after addView succeeds, so a failed add leaves
                // isShowing false.
                root = container
                wm = mgr
                lp = p
                // micHeld makes hide release the arbiter exactly once per acquire.
                MicArbiter.acquire(); micHeld = true
                container.alpha = 1f
                container.visibility = View.VISIBLE
                container.translationY = margin
                container.animate().translationY(0f).setDuration(180).start()

                // Set before the check below confirms it; the check may clear it.
                isVerifiedVisible = true
                // Load the assistant popup page.
                w.loadUrl(Config.POPUP_URL)

                // Check shortly after that the overlay actually drew on screen; if not, remove it
                // and open the popup Activity instead.
                verifyRunnable?.let { main.removeCallbacks(it) }
                val vRunnable = Runnable {
                    val rootLocal = root
                    // The card must be attached, shown, laid out with a non-zero size and close to
                    // fully opaque 600 ms after adding.
                    val isVisible = rootLocal?.let { it.isAttachedToWindow && it.isShown && it.width > 0 && it.height > 0 && it.alpha >= 0.9f } ?: false
                    if (isVisible) {
                        isVerifiedVisible = true
                        Log.d(TAG, "Overlay verified visible: ${rootLocal.width}x${rootLocal.height}, alpha=${rootLocal.alpha}")
                    } else {
                        Log.w(TAG, "Overlay failed visibility check! Falling back to Activity.")
                        // hide also drops the pending check and clears root before the Activity is
                        // started.
                        hide() // Clean up the dead overlay
                        isVerifiedVisible = false
                        try {
                            val activityIntent = AssistantLauncher.popupIntent(app)
                                .putExtra("forceActivity", true)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                val opts = ActivityOptions.makeBasic()
                                    .setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                                app.startActivity(activityIntent, opts.toBundle())
                            } else {
                                app.startActivity(activityIntent)
                            }
                        } catch (err: Exception) {
                            // ignore
                        }
                    }
                }
                verifyRunnable = vRunnable
                main.postDelayed(vRunnable, 600)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to show overlay popup", e)
                hide()
                // hide returns early without a window, so the WebView made above is destroyed here.
                try { web?.destroy() } catch (_: Exception) { }
                web = null
                // Fall back to the popup Activity.
                try {
                    val activityIntent = AssistantLauncher.popupIntent(app)
                        .putExtra("forceActivity", true)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        val opts = ActivityOptions.makeBasic()
                            .setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                        app.startActivity(activityIntent, opts.toBundle())
                    } else {
                        app.startActivity(activityIntent)
                    }
                } catch (err: Exception) {}
            }
            // The wake branch below runs only when a window already existed.
            return
        }
        try {
            root?.alpha = 1f
            root?.visibility = View.VISIBLE
            isVerifiedVisible = true
            // Already showing: make it visible and wake the page.
            web?.evaluateJavascript("window.QvxAssistant&&window.QvxAssistant.wake&&window.QvxAssistant.wake()", null)
        } catch (_: Exception) { }
    }

    /**
     * Makes the overlay window focusable or not. When focusable, the WebView is focused and the
     * keyboard shown after a short delay; otherwise the keyboard is hidden.
     */
    fun setFocusable(on: Boolean) {
        // Posted so callers on any thread change flags on the main thread. It does nothing once
        // the window is gone.
        main.post {
            val r = root ?: return@post
            val params = lp ?: return@post
            val mgr = wm ?: return@post
            params.flags = if (on) params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
                           else params.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            // If the layout update fails, focus and keyboard are left untouched.
            try { mgr.updateViewLayout(r, params) } catch (_: Exception) { return@post }
            val wv = this.web ?: return@post
            if (on) {
                // Give the window manager time to apply the flag change before focusing.
                wv.postDelayed({
                    wv.requestFocus()
                    val imm = wv.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(wv, InputMethodManager.SHOW_IMPLICIT)
                }, 120)
            } else {
                val imm = wv.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(wv.windowToken, 0)
            }
        }
    }

    /**
     * Can be called from any thread and more than once. Pending show and verify callbacks are
     * cancelled even when no window exists.
     */
    fun hide() {
        val op = Runnable {
            pendingShow?.let { main.removeCallbacks(it) }
            pendingShow = null
            verifyRunnable?.let { main.removeCallbacks(it) }
            verifyRunnable = null
            isVerifiedVisible = false
            val r = root ?: return@Runnable
            // root is cleared before teardown, so a nested hide (e.g. from the page's close
            // callback or the BACK handler) returns early.
            root = null
            VoiceController.stopAll()
            if (micHeld) { micHeld = false; MicArbiter.release() }
            // The view is removed from the window before the WebView is destroyed.
            try { wm?.removeViewImmediate(r) } catch (_: Exception) { }
            try { web?.destroy() } catch (_: Exception) { }
            web = null; wm = null; lp = null
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            op.run()
        } else {
            main.post(op)
        }
    }
}
