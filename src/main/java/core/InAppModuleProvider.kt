package core

import android.webkit.WebView
import models.CampaignPayload
import sdk.SdkInstance

/**
 * Hands out the in-app module's per-instance objects.
 */
internal object InAppModuleProvider {

    private val deliveryLoggers = mutableMapOf<SdkInstance, DeliveryLogger>()

    private val caches = mutableMapOf<SdkInstance, InAppCache>()

    @Synchronized
    fun getDeliveryLoggerForInstance(sdkInstance: SdkInstance): DeliveryLogger =
        deliveryLoggers.getOrPut(sdkInstance) { DeliveryLogger(sdkInstance) }

    @Synchronized
    fun getCacheForInstance(sdkInstance: SdkInstance): InAppCache = caches.getOrPut(sdkInstance) { InAppCache() }
}

/**
 * Records why campaigns could not be shown.
 */
internal class DeliveryLogger(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.9.1_DeliveryLogger"

    private val failures = mutableMapOf<String, MutableList<String>>()

    @Synchronized
    fun reportFailure(payload: CampaignPayload, reason: String) {
        sdkInstance.logger.log { "$tag reportFailure() : campaign-id: ${payload.campaignId}, reason: $reason" }
        failures.getOrPut(payload.campaignId) { mutableListOf() }.add(reason)
    }

    /** The reasons reported for the campaign, oldest first. */
    @Synchronized
    fun getFailures(campaignId: String): List<String> = failures[campaignId].orEmpty().toList()
}

internal class InAppCache {

    /** Called with each web view that an HTML in-app creates. */
    var webViewListener: ((WebView) -> Unit)? = null

    var hasWebViewError = false
}
