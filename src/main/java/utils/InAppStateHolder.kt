package utils

import enums.DisplayMode
import models.CampaignPayload

/**
 * State of each campaign while it is shown, keyed by campaign id.
 */
internal object InAppStateHolder {

    private val states = mutableMapOf<String, InAppState>()

    @Synchronized
    fun forPayload(payload: CampaignPayload): InAppState = states.getOrPut(payload.campaignId) { InAppState() }
}

internal class InAppState {

    /** Set only while the campaign is a resizeable nudge; null otherwise. */
    var displayMode: DisplayMode? = null
}
