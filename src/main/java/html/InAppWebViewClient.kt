package html

import android.webkit.WebViewClient
import models.HtmlPayload

/**
 * Web view client of the HTML in-app of [payload].
 */
internal class InAppWebViewClient(private val payload: HtmlPayload) : WebViewClient()
