package nudges

import android.widget.FrameLayout
import android.widget.RelativeLayout
import inapp.nativeview.ViewStyleHelper
import inapp.nativeview.getInAppGravity
import models.InAppViewContext
import sdk.Dimensions
import style.ContainerStyle

/**
 * Sizes and places the primary container of a nudge in a FrameLayout parent.
 */
internal open class NudgeBuilder(protected val viewContext: InAppViewContext) {

    private val tag = "InApp_9.9.1_NudgeBuilder"

    /** The nudge's width, gravity from the payload's position, and margins from [style]. */
    open fun applyDimensions(layout: RelativeLayout, style: ContainerStyle, dimensions: Dimensions) {
        viewContext.sdkInstance.logger.log { "$tag applyDimensions() : $dimensions" }
        val layoutParams = FrameLayout.LayoutParams(dimensions.width, FrameLayout.LayoutParams.WRAP_CONTENT)
        ViewStyleHelper.setLayoutMargins(layoutParams, style, viewContext.viewCreationMeta.deviceDimensions)
        layoutParams.gravity = getInAppGravity(viewContext.sdkInstance, viewContext.payload.position)
        layout.layoutParams = layoutParams
    }
}
