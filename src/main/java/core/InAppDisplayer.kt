/*
 * Carries out the actions of a shown in-app.
 */
package core

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import enums.InAppNavigationAction
import events.InAppActionEvent
import models.CampaignPayload
import sdk.SdkInstance

/**
 * Carries out the actions of an in-app shown in [activity].
 */
internal class InAppDisplayer(private val activity: Activity, private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.9.1_InAppDisplayer"

    fun handleAction(view: View, event: InAppActionEvent, payload: CampaignPayload) {
        sdkInstance.logger.log { "$tag handleAction() : ${event.action} for campaign-id: ${payload.campaignId}" }
        when (event.action) {
            // Removal is posted to the activity's UI thread whichever thread calls. A view without
            // a ViewGroup parent is left alone.
            InAppNavigationAction.DISMISS -> activity.runOnUiThread { (view.parent as? ViewGroup)?.removeView(view) }
        }
    }
}
