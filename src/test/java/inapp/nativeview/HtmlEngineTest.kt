/*
 * Checks the HTML engines under Robolectric. The full-screen engine downloads an HTML payload's
 * assets into its campaign folder and loads the page over them. The nudge engine sizes and places
 * its container from the style percentages, the position, the status bar and the navigation bar.
 * Further tests cover failed downloads, a missing activity, the back key, margin updates on window
 * insets and a failing web-view listener.
 */
package inapp.nativeview

import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.moengage.inapp.internal.ActivityProvider
import com.sun.net.httpserver.HttpServer
import core.InAppModuleProvider
import enums.InAppPosition
import exceptions.InAppException
import exceptions.NoActivityException
import html.InAppJsBridge
import html.InAppWebView
import html.InAppWebViewClient
import media.MediaDownloader
import models.EdgeInsets
import models.HtmlMeta
import models.HtmlPayload
import models.MarginSpacing
import models.NudgePayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import style.ContainerSize
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

internal class HtmlEngineTest : EngineTest() {

    /**
     * Percentages for left 10, right 5, top 5 and bottom 2; on the 1000 by 2000 screen these give
     * 100, 50, 100 and 40 pixels.
     */
    private val margin = MarginSpacing(10.0, 5.0, 5.0, 2.0)

    /**
     * Null assets give a payload without HtmlMeta. The id names both the asset folder and the
     * campaign whose failures are read.
     */
    private fun html(assets: Map<String, String>?, id: String = "html") =
        HtmlInAppViewEngine(activity, sdkInstance, HtmlPayload(id, "FULL_SCREEN", "<p>Hi</p>", assets?.let { HtmlMeta(it) }), meta)

    /**
     * The container is 50% wide and 10% high, so 500 by 200 pixels, with view id 7 and the margins
     * above.
     */
    private fun nudge(position: InAppPosition) = HtmlNudgeViewEngine(
        activity, sdkInstance,
        NudgePayload("nudge", "NON_INTRUSIVE", "<p>Nudge</p>", null, 7, ContainerSize(50.0, 10.0, margin), position), meta
    )

    /**
     * Reads margins in left, top, right, bottom order, which is not the left, right, top, bottom
     * order of EdgeInsets.
     */
    private fun margins(params: ViewGroup.LayoutParams) = (params as ViewGroup.MarginLayoutParams)
        .run { listOf(leftMargin, topMargin, rightMargin, bottomMargin) }

    @Test
    fun htmlInAppLoadsItsPageOverItsDownloadedAssets() {
        // Port 0 lets the system pick a free loopback port, which gives the remote asset a
        // reachable URL.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/app.js") { exchange ->
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("//".toByteArray()) }
        }
        server.start()
        var listened: WebView? = null
        InAppModuleProvider.getCacheForInstance(sdkInstance).webViewListener = { listened = it }
        val assets = mapOf("style.css" to file("style.css", "p{}".toByteArray()), "js/app.js" to "http://localhost:${server.address.port}/app.js")
        // The server stops right after createInApp, so the checks below show that each asset was
        // fetched while the view was built. The finally block also stops the server if creation
        // throws.
        val view = try {
            html(assets).createInApp() as RelativeLayout
        } finally {
            server.stop(0)
        }

        // The folder is keyed by the campaign id html, and the JavaScript asset keeps its js
        // subfolder.
        val folder = MediaDownloader(activity, sdkInstance).getAssetsPath("html")
        assertEquals("//", File(folder, "js/app.js").readText())
        assertEquals("p{}", File(folder, "style.css").readText())
        assertEquals(20001, view.id)
        // The view takes the full screen width, with a top margin equal to the 24-pixel status
        // bar.
        assertEquals(listOf(1000, 24), (view.layoutParams as RelativeLayout.LayoutParams).run { listOf(width, topMargin) })
        val webView = view.getChildAt(0) as InAppWebView
        assertSame(webView, listened)
        assertTrue(webView.settings.javaScriptEnabled)
        val shadow = shadowOf(webView)
        // The base URL is the asset folder, so relative links in the page resolve to the
        // downloaded files.
        assertEquals("file://$folder/", shadow.lastLoadDataWithBaseURL.baseUrl)
        assertEquals("<p>Hi</p>", shadow.lastLoadDataWithBaseURL.data)
        assertTrue(shadow.webViewClient is InAppWebViewClient)
        // The bridge registered under this name holds the same web view that the listener
        // received.
        assertSame(webView, (shadow.getJavascriptInterface("moengageInternal") as InAppJsBridge).webView)
    }

    @Test
    fun failedAssetOrMissingActivityGivesNoView() {
        // One existing file and one missing file: a single failed asset is enough to give no view
        // and record one failure code under the campaign id.
        val assets = mapOf("a.css" to file("a.css", "a{}".toByteArray()), "b.css" to "file:///missing.css")
        assertNull(html(assets, "broken").createInApp())
        assertEquals(listOf("IMP_FILE_DWNLD_FLR"), failures("broken"))

        // With no activity the engine throws rather than returning null, even when there are no
        // assets to fetch.
        ActivityProvider.setActivity(null)
        assertThrows(NoActivityException::class.java) { html(emptyMap()).createInApp() }
    }

    @Test
    fun backKeyDownDismissesAndOtherKeysPassOn() {
        val view = html(null).createInApp()!!
        root.addView(view)
        // The view is attached and the looper run, so the view is laid out before it gets key
        // events.
        idle()
        // Back on key-up and other keys on key-down both return false and leave the view attached.
        assertFalse(view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
        assertFalse(view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        assertNotNull(view.parent)
        assertTrue(view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        // Removal runs through the main looper, so the view is detached only after idling.
        idle()
        assertNull(view.parent)
    }

    @Test
    fun htmlNudgeIsSizedAndPlacedByItsStyleAndPosition() {
        val view = nudge(InAppPosition.TOP).createInApp()!!
        assertEquals(7, view.id)
        val params = view.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(500, 200), listOf(params.width, params.height))
        // Top is 100 from the style plus the 24-pixel status bar; left 100, right 50 and bottom 40
        // come straight from the percentages.
        assertEquals(listOf(100, 124, 50, 40), margins(params))
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, params.gravity)
        assertTrue((view as ViewGroup).getChildAt(0) is InAppWebView)

        // A centered nudge gets no margins at all.
        val center = nudge(InAppPosition.CENTER).createInApp()!!.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(0, 0, 0, 0), margins(center))
        assertEquals(Gravity.CENTER, center.gravity)
    }

    @Test
    fun portraitAddsTheNavigationBarBelowBottomNudgesAndKeepsContainerMargins() {
        // In portrait a bottom nudge gets 40 plus the 48-pixel navigation bar, 88, below it, and
        // no status bar on top.
        assertEquals(EdgeInsets(100, 50, 100, 88), nudge(InAppPosition.BOTTOM).transformMarginForPosition(margin, InAppPosition.BOTTOM))
        // The transform does not handle CENTER and throws.
        assertThrows(InAppException::class.java) { nudge(InAppPosition.CENTER).transformMarginForPosition(margin, InAppPosition.CENTER) }

        val view = html(null).createInApp()!!
        // In portrait a left inset leaves the full-screen margins at the status-bar top alone.
        dispatchInsets(48, 0)
        assertEquals(listOf(0, 24, 0, 0), margins(view.layoutParams))
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeAddsTheNavigationBarToTheMargins() {
        // In landscape the 48-pixel navigation bar is added on the left, so 100 plus 48 gives 148.
        // A top nudge also gets 100 plus 24 on top.
        assertEquals(EdgeInsets(148, 50, 124, 40), nudge(InAppPosition.TOP).transformMarginForPosition(margin, InAppPosition.TOP))
        // A bottom-right nudge gets the same left addition, but no status bar on top and nothing
        // added below.
        assertEquals(
            EdgeInsets(148, 50, 100, 40),
            nudge(InAppPosition.BOTTOM_RIGHT).transformMarginForPosition(margin, InAppPosition.BOTTOM_RIGHT)
        )

        // These margins start at zero. With no activity, setContainerMargin must leave them there,
        // which is checked at the end after later inset changes.
        val withoutActivity = RelativeLayout(activity).apply { layoutParams = ViewGroup.MarginLayoutParams(1, 1) }
        ActivityProvider.setActivity(null)
        html(null).setContainerMargin(sdkInstance, withoutActivity)
        ActivityProvider.setActivity(activity)
        val view = html(null).createInApp()!!
        // Each inset change recomputes the full-screen margins. A left inset of 48 is expected as
        // a right margin of 48, a right inset as a left margin, and zero insets give back only the
        // status-bar top.
        dispatchInsets(48, 0)
        assertEquals(listOf(0, 24, 48, 0), margins(view.layoutParams))
        dispatchInsets(0, 48)
        assertEquals(listOf(48, 24, 0, 0), margins(view.layoutParams))
        dispatchInsets(0, 0)
        assertEquals(listOf(0, 24, 0, 0), margins(view.layoutParams))
        assertEquals(listOf(0, 0, 0, 0), margins(withoutActivity.layoutParams))
    }

    @Test
    fun webViewErrorIsHandedToTheErrorHandlerAndCached() {
        val cache = InAppModuleProvider.getCacheForInstance(sdkInstance)
        // A listener that throws drives the engine's web-view error path.
        cache.webViewListener = { throw IllegalStateException("no web view") }
        val view = html(null).createInApp() as ViewGroup
        // The container is still returned but stays empty, and the cache flag records the error.
        assertEquals(0, view.childCount)
        assertTrue(cache.hasWebViewError)
        // The error is logged together with the message of the thrown exception.
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("handleWebViewError") && it.throwable?.message == "no web view" })
    }

    /**
     * Dispatches system-bar insets with only left and right set, so the engine's inset handling
     * recomputes the margins.
     */
    private fun dispatchInsets(left: Int, right: Int) {
        val insets = Insets.of(left, 0, right, 0)
        ViewCompat.dispatchApplyWindowInsets(
            activity.window.decorView,
            WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), insets).build()
        )
    }
}
