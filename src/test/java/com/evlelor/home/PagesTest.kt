/*
 * Robolectric tests of MainActivity's pages and of the WebView setup from WebFactory. They check
 * which URL is loaded for an optional page extra, assets served with the bridge script, links that
 * leave the app, the first-run mic dialog, theme and clipboard through QvxNative, the file picker,
 * and what happens after a dead render process. start builds and sets up MainActivity, adding the
 * page extra only when one is given.
 */
package com.evlelor.home

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    @Before fun clean() = Robo.reset()

    private fun start(page: String? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java,
            Intent(Robo.app, MainActivity::class.java).apply { page?.let { putExtra("page", it) } }).setup()

    /**
     * A minimal request: interception and link handling in these tests read only its URL, so the
     * other members return fixed values.
     */
    private fun req(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun mainScreenLoadsHomeOrAPageInsideAssets() {
        assertEquals(Config.HOME_URL, shadowOf(Robo.web(start().get())).lastLoadedUrl)
        // A relative path inside the assets is loaded under Config.BASE.
        assertEquals(Config.BASE + "pages/a.html", shadowOf(Robo.web(start("pages/a.html").get())).lastLoadedUrl)
        // A path that climbs out with ../ falls back to the home page.
        assertEquals(Config.HOME_URL, shadowOf(Robo.web(start("../x.html").get())).lastLoadedUrl)
    }

    @Test fun assetsAreServedWithTheBridgeScriptAndOtherLinksLeave() {
        val web = Robo.web(start().get())
        val client = shadowOf(web).webViewClient
        val home = client.shouldInterceptRequest(web, req(Config.HOME_URL))!!
        assertEquals("text/html", home.mimeType)
        // The served HTML has the bridge script tag inserted right after its opening head tag.
        assertTrue(home.data.bufferedReader().readText().contains("<head><script src=\"/assets/qvx-native.js\"></script>"))
        // Null lets the WebView handle a file that does not exist among the assets.
        assertNull(client.shouldInterceptRequest(web, req(Config.BASE + "missing.html")))
        // false keeps a page on the asset origin inside the WebView. The https link to another
        // host returns true and is opened outside.
        assertFalse(client.shouldOverrideUrlLoading(web, req(Config.POPUP_URL)))
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://example.com/help")))
    }

    @Test fun firstResumeExplainsTheMicAndAsksForIt() {
        val a = start().get()
        // On the first resume a dialog explains the mic before asking for it, and its title is
        // compared exactly.
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("মাইক্রোফোন", shadowOf(d).title)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Robo.idle()
        // Only the dialog's positive button leads to the request for RECORD_AUDIO alone.
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(a).lastRequestedPermission.requestedPermissions)
    }

    @Test fun pageSetsTheThemeAndCopies() {
        val a = start().get()
        val web = Robo.web(a)
        val native = shadowOf(web).getJavascriptInterface("QvxNative") as NativeBridge
        native.setTheme("dark")
        // The repaint happens after setTheme returns, so the test polls until the saved theme
        // reads dark.
        Robo.waitFor("the repaint") { Prefs.theme(a) == "dark" }
        // The WebView's parent paints the background, which is compared as an exact ARGB value.
        assertEquals(0xFF121212.toInt(), ((web.parent as View).background as ColorDrawable).color)
        native.copy("[{\"name\":\"Lamp\"}]")
        val cm = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // copy puts the text on the clipboard unchanged.
        assertEquals("[{\"name\":\"Lamp\"}]", cm.primaryClip!!.getItemAt(0).text)
    }

    @Test fun fileInputGoesThroughThePicker() {
        Robo.webViewProvider()
        val a = start().get()
        val web = Robo.web(a)
        val chrome = shadowOf(web).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("application/json")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("application/json")
        }
        var got: Array<Uri>? = null
        // True shows that MainActivity gave WebFactory a FileChooserHost; the picker intent is the
        // one from params.createIntent.
        assertTrue(chrome.onShowFileChooser(web, { got = it }, params))
        val picked = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picked.intent.action)
        val uri = Uri.parse("content://files/devices.json")
        shadowOf(a).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(uri))
        // A result of RESULT_OK with data gives the callback an array holding that single URI.
        assertArrayEquals(arrayOf(uri), got)

        // got is preset to a non-null value so that the null from the cancel below is visible.
        got = arrayOf(uri)
        chrome.onShowFileChooser(web, { got = it }, params)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick still calls back, with null, which closes the page's file request.
        assertNull(got)
    }

    @Test fun deadRenderProcessRecreatesTheScreen() {
        val a = start().get()
        Robo.renderGone(Robo.web(a))
        // onGone acts after renderGone returns, so the test polls until the old activity is
        // destroyed.
        Robo.waitFor("the old screen to go") { a.isDestroyed }
    }
}
