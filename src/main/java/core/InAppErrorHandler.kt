package core

import models.CampaignPayload
import sdk.SdkInstance

internal object InAppErrorHandler {

    private const val tag = "InApp_9.9.1_InAppErrorHandler"

    /**
     * Logs an error that stopped the web view of an HTML in-app from being built.
     */
    fun handleWebViewError(throwable: Throwable, payload: CampaignPayload, sdkInstance: SdkInstance) {
        sdkInstance.logger.log(1, throwable) {
            "$tag handleWebViewError() : web view failed for campaign-id: ${payload.campaignId}"
        }
    }
}
