/*
 * Shared base for the HTML in-app engines. It downloads the campaign's assets, asks the subclass
 * to build its container, and fills that container with a web view showing the payload's HTML.
 * createInApp drives this sequence and records the result in view, which stays null if the
 * download fails. The web view is built on the UI thread, reads the downloaded files through a
 * file base URL and exposes a JavaScript bridge. Failures while building it are recorded on the
 * instance cache instead of being thrown.
 */
package inapp.nativeview

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import com.moengage.inapp.internal.ActivityProvider
import config.SdkConfig
import core.InAppErrorHandler
import core.InAppModuleProvider
import exceptions.InAppException
import exceptions.NoActivityException
import html.InAppJsBridge
import html.InAppWebView
import html.InAppWebViewClient
import logger.Logger
import media.MediaDownloader
import models.HtmlPayload
import models.ViewCreationMeta
import sdk.Dimensions
import sdk.SdkInstance

internal abstract class HtmlViewEngine(
    context: Context,
    val sdkInstance: SdkInstance,
    val payload: HtmlPayload,
    viewCreationMeta: ViewCreationMeta
) : ViewEngine(context, payload, viewCreationMeta) {

    /**
     * Captured once from viewCreationMeta at construction, for subclasses to size and offset their
     * containers.
     */
    val statusBarHeight: Int = viewCreationMeta.statusBarHeight
    val deviceDimensions: Dimensions = viewCreationMeta.deviceDimensions

    private val tag = "InApp_9.9.1_HtmlViewEngine"

    /**
     * Only createInApp writes this; subclasses read it, for example to dismiss the in-app.
     */
    var view: View? = null
        private set

    @Throws(NoActivityException::class, InAppException::class)
    abstract fun createView(): View

    @Throws(NoActivityException::class, InAppException::class)
    override fun createInApp(): View? {
        sdkInstance.logger.log { "$tag createInApp() : Will try to create in-app view for campaign-id: ${payload.campaignId}" }
        sdkInstance.logger.log { "$tag createInApp() : Device Dimensions: ${deviceDimensions}, status bar height: ${statusBarHeight}" }
        // createView runs only after every listed asset is present, so a failed download returns
        // null without building any view.
        if (downloadAssets()) {
            view = createView()
        }
        return view
    }

    @Throws(NoActivityException::class)
    fun loadAssetsIntoContainer(containerLayout: ViewGroup, assetsPath: String) {
        // runOnUiThread runs the block at once when called on the UI thread and posts it
        // otherwise, so the web view may be added after createView has returned.
        ActivityProvider.requireActivity().runOnUiThread { setUpWebView(assetsPath, containerLayout) }
    }

    private fun setUpWebView(assetsPath: String, container: ViewGroup) {
        try {
            sdkInstance.logger.log { "$tag setUpWebView() : will create web view." }
            val webView = InAppWebView(ActivityProvider.requireActivity()).apply {
                id = ViewCompat.generateViewId()
                with(settings) {
                    javaScriptEnabled = SdkConfig.getConfig().isJavaScriptEnabled
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    displayZoomControls = false
                    domStorageEnabled = true
                    allowFileAccess = true
                }
                webViewClient = InAppWebViewClient(payload)
                val inAppJsBridge =
                    InAppJsBridge(
                        context = ActivityProvider.requireActivity(),
                        payload = payload,
                        webView = this,
                        sdkInstance = sdkInstance
                    )
                addJavascriptInterface(inAppJsBridge, "moengageInternal")
                // Relative references in the HTML resolve against the assets directory, because
                // the base URL points there.
                loadDataWithBaseURL(
                    /* baseUrl = */ buildBaseUrl(assetsPath),
                    /* data = */ payload.htmlContent,
                    /* mimeType = */ "text/html",
                    /* encoding = */ "utf-8",
                    /* historyUrl = */ null
                )
                layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(Color.TRANSPARENT)
                InAppModuleProvider.getCacheForInstance(sdkInstance).webViewListener?.invoke(this)
            }

            container.addView(webView)
        } catch (t: Throwable) {
            // Because this code runs inside the UI-thread block, errors are handled here and never
            // reach the caller of createInApp.
            Logger.log(1, t) { "$tag createWebView() : " }
            InAppErrorHandler.handleWebViewError(t, payload, sdkInstance)
            InAppModuleProvider.getCacheForInstance(sdkInstance).hasWebViewError = true
        }
    }

    private fun downloadAssets(): Boolean {
        // A payload without HTML metadata or without an assets list needs no download and counts
        // as success.
        val assets = payload.htmlMeta?.assets ?: return true
        if (assets.isEmpty()) {
            sdkInstance.logger.log { "$tag downloadAssets() : No assets to download." }
            return true
        }
        val downloadCount =
            MediaDownloader(context, sdkInstance).downloadAssets(payload.campaignId, assets)
        // Example: three assets with only two downloaded gives 2 != 3, so the failure is reported
        // and the in-app is not shown.
        if (downloadCount != assets.size) {
            reportFailure(
                campaignPayload,
                "IMP_FILE_DWNLD_FLR",
                sdkInstance
            )
            sdkInstance.logger.log { "$tag downloadAssets() : Assets download failed, cannot show inapp." }
            return false
        }
        return true
    }

    private fun buildBaseUrl(path: String): String {
        return "file://${path}/"
    }


}
