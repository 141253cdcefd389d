package html

import android.content.Context
import android.view.View
import models.HtmlPayload
import sdk.SdkInstance

/**
 * The object that the page's scripts reach through the web view's JavaScript interface.
 */
internal class InAppJsBridge(
    private val context: Context,
    private val payload: HtmlPayload,
    val webView: View?,
    private val sdkInstance: SdkInstance
)
