/*
 * Hosts one edge-to-edge WebView that shows bundled asset pages, taking the start page from the
 * intent's page extra and falling back to home.html. onCreate wires the WebView to JsHost,
 * WebFactory and Bridges. A theme chosen from JavaScript comes back through the JsHost callback
 * into applyTheme on the UI thread. Every onResume resumes the WebView, starts KeepAliveService
 * and runs onboarding, which shows at most one permission explanation per call. File uploads pass
 * through chooseFile and the picker launcher, which share the pending fileCb.
 */
package com.evlelor.home

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.net.URI

// Full-screen WebView of home.html; the `page` intent extra selects another asset page.
class MainActivity : ComponentActivity(), FileChooserHost {

    private lateinit var web: WebView
    private lateinit var root: FrameLayout
    /**
     * Keys of prompts already shown by this activity instance; the set is not saved, so a
     * recreated activity can show each prompt again.
     */
    private val asked = HashSet<String>()
    /**
     * Pending WebView upload callback; it is cleared once it has been answered.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    /**
     * Registered as a field initialiser because result launchers must be registered before the
     * activity starts; parseResult turns the returned Intent into the Uri array, or null when the
     * user cancels.
     */
    private val picker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        fileCb?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data)
        )
        fileCb = null
    }

    override fun chooseFile(cb: ValueCallback<Array<Uri>>, intent: Intent) {
        // An earlier unanswered request is completed with null before it is replaced, so the
        // WebView is not left waiting on it.
        fileCb?.onReceiveValue(null)
        fileCb = cb
        // If the picker cannot be launched, the new callback gets null at once instead of staying
        // pending.
        try { picker.launch(intent) } catch (_: Exception) { fileCb = null; cb.onReceiveValue(null) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: content draws behind system bars and display cutout.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Cutout mode exists from API 28; SHORT_EDGES lets the page extend into the cutout area.
        if (Build.VERSION.SDK_INT >= 28) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // From API 29 this stops the system drawing a contrast scrim behind the transparent
        // navigation bar.
        if (Build.VERSION.SDK_INT >= 29) window.isNavigationBarContrastEnforced = false
        root = FrameLayout(this)
        web = WebView(this)
        // JavaScript interface calls arrive off the main thread, so the theme callback moves to
        // the UI thread before it touches window views.
        val host = JsHost(web, this) { mode -> runOnUiThread { applyTheme(mode) } }
        WebFactory.setup(web, this, this) { runOnUiThread { recreate() } }
        Bridges.attach(web, host, true)
        root.addView(web, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)
        // The stored theme is applied right away, so the first frame already has the right
        // background.
        applyTheme(Prefs.theme(this))
        Prefs.requestTileUpdates(this)
        // The root is padded by system bar, cutout and IME insets, which keeps the WebView inside
        // the visible area and above the keyboard; returning CONSUMED stops the same insets from
        // reaching the WebView again.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, ins ->
            val b = ins.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            v.setPadding(b.left, b.top, b.right, b.bottom)
            WindowInsetsCompat.CONSUMED
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // With no history left, the task goes to the background instead of finishing, so
                // the activity and its WebView stay alive.
                if (web.canGoBack()) web.goBack() else moveTaskToBack(true)
            }
        })
        // After recreation the WebView's saved history is restored instead of reloading the start
        // page.
        if (savedInstanceState == null) load(intent) else web.restoreState(savedInstanceState)
    }

    private fun load(i: Intent?) {
        // A missing or blank extra, or one that assetUrl rejects, loads home.html.
        val p = i?.getStringExtra("page")
        web.loadUrl((if (p.isNullOrBlank()) null else assetUrl(p))
                    ?: Config.HOME_URL)
    }

    // Resolves an asset page against the assets base; null if it would leave that folder.
    private fun assetUrl(p: String): String? {
        // For example, "pages/a.html" resolves to .../assets/pages/a.html and is accepted,
        // "../x.html" normalises to /x.html and fails the prefix check, and an absolute URL to
        // another host fails the scheme and authority check.
        val base = URI(Config.BASE)
        // resolve throws on malformed input, and that counts as a rejection.
        val u = try { base.resolve(p).normalize() } catch (_: Exception) { return null }
        val path = u.path ?: return null
        if (u.scheme != base.scheme || u.rawAuthority != base.rawAuthority) return null
        if (!path.startsWith(base.path)) return null
        // Any remaining dot segment, or a backslash anywhere in the path, also rejects the page.
        if (path.split('/').any { it == ".." || it == "." } || path.contains('\\')) return null
        return u.toString()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent; only intents that carry a page
        // extra replace the current page.
        setIntent(intent)
        if (intent.getStringExtra("page") != null) load(intent)
    }

    /**
     * The WebView's back/forward list goes into the same bundle that onCreate restores it from.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }

    /**
     * Any mode other than "dark" gives the light scheme. The window and the root are both painted
     * so the inset padding around the WebView matches the page, and bar icons are dark on the
     * light scheme and light on the dark one.
     */
    fun applyTheme(mode: String) {
        val dark = mode == "dark"
        val bg = if (dark) Config.BG_DARK else Config.BG_LIGHT
        window.setBackgroundDrawable(ColorDrawable(bg))
        root.setBackgroundColor(bg)
        val c = WindowInsetsControllerCompat(window, root)
        c.isAppearanceLightStatusBars = !dark
        c.isAppearanceLightNavigationBars = !dark
    }

    override fun onResume() {
        super.onResume()
        visible = true
        web.onResume()
        // Starting the service on every resume means it starts again whenever the user comes back
        // from a permission or settings screen.
        KeepAliveService.start(this)
        onboarding()
    }

    override fun onPause() { visible = false; super.onPause() }
    /**
     * The WebView is detached before it is destroyed; failures here are ignored so super.onDestroy
     * still runs.
     */
    override fun onDestroy() { try { root.removeView(web); web.destroy() } catch (_: Exception) {}; super.onDestroy() }

    private fun granted(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    // One explained request per missing permission, in order.
    private fun onboarding() {
        if (isFinishing) return
        // asked.add returns true only the first time a key is added, so each prompt appears at
        // most once per instance. Because the steps form an if/else chain, a later step is checked
        // only when every earlier one is granted or already asked. Returning from a system screen
        // triggers onResume, which moves on to the next step.
        if (!granted(Manifest.permission.RECORD_AUDIO) && asked.add("mic")) {
            explain("মাইক্রোফোন", "অ্যাসিস্ট্যান্টকে ভয়েস কমান্ড ও “Hey Bro” শোনার জন্য মাইক্রোফোন লাগবে।") {
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2)
            }
        } else if (Build.VERSION.SDK_INT >= 33 &&
            !granted(Manifest.permission.POST_NOTIFICATIONS) && asked.add("notif")
        ) {
            explain("নোটিফিকেশন", "Quick Tiles ও ব্যাকগ্রাউন্ড সার্ভিস সচল রাখতে নোটিফিকেশনের অনুমতি লাগবে।") {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        } else {
            // The battery exemption is requested through a system settings screen; if starting it
            // fails, the exception is swallowed.
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            if (!pm.isIgnoringBatteryOptimizations(packageName) && asked.add("battery")) {
                explain(
                    "ব্যাটারি অপ্টিমাইজেশন",
                    "ফোন ঘুমালেও Quick Tiles যাতে সব সময় কাজ করে, সে জন্য ব্যাটারি অপ্টিমাইজেশন বন্ধ করতে হবে।"
                ) {
                    try {
                        startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$packageName")))
                    } catch (_: Exception) {}
                }
            } else if (Prefs.wakeEnabled(this)) {
                // Wake word: overlay permission and full-screen notifications.
                if (!Settings.canDrawOverlays(this) && asked.add("overlay")) {
                    explain(
                        "অন্য অ্যাপের ওপর দেখানো",
                        "Hey Bro বললে স্ক্রিনে অ্যাসিস্ট্যান্ট পপআপ খুলতে এটি দরকার। পরের স্ক্রিনে অ্যাপটি চালু করুন।"
                    ) {
                        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:$packageName")))
                    }
                } else if (Build.VERSION.SDK_INT >= 34) {
                    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    // canUseFullScreenIntent exists from API 34, so older versions have no step
                    // here.
                    if (!nm.canUseFullScreenIntent() && asked.add("fsi")) {
                        explain(
                            "ফুল-স্ক্রিন নোটিফিকেশন",
                            "লক স্ক্রিনে অ্যাসিস্ট্যান্ট খুলতে এটি চালু করুন।"
                        ) {
                            try {
                                startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                    Uri.parse("package:$packageName")))
                            } catch (_: Exception) {}
                        }
                    }
                }
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. The positive button runs go and the
     * negative one only closes it; the key stays in asked either way.
     */
    private fun explain(title: String, msg: String, go: () -> Unit) {
        AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false)
            .setPositiveButton("ঠিক আছে") { _, _ -> go() }
            .setNegativeButton("পরে") { _, _ -> }.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs for every request code, whatever the result.
        KeepAliveService.start(this)
    }

    companion object {
        /**
         * Volatile so that other threads reading it see the latest resume or pause state.
         */
        @Volatile var visible = false
    }
}
