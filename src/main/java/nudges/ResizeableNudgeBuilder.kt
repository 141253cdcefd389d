package nudges

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import enums.DisplayMode
import inapp.nativeview.ViewStyleHelper
import models.InAppViewContext
import sdk.Dimensions
import style.ContainerStyle
import utils.InAppStateHolder

/**
 * Nudge builder for a nudge that the user can resize: in [DisplayMode.FULLSCREEN] it takes the
 * whole parent.
 */
internal class ResizeableNudgeBuilder(viewContext: InAppViewContext) : NudgeBuilder(viewContext) {

    private val tag = "InApp_9.9.1_ResizeableNudgeBuilder"

    private val displayMode get() = InAppStateHolder.forPayload(viewContext.payload).displayMode

    override fun applyDimensions(layout: RelativeLayout, style: ContainerStyle, dimensions: Dimensions) {
        if (displayMode != DisplayMode.FULLSCREEN) return super.applyDimensions(layout, style, dimensions)
        viewContext.sdkInstance.logger.log { "$tag applyDimensions() : full screen" }
        layout.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    }

    /** Clips the background image, which fills the container, to the corners of its border. */
    fun styleBackgroundImage(style: ContainerStyle, imageView: ImageView) {
        val radius = style.border?.radius ?: 0.0
        ViewStyleHelper.setCornerRadius((radius * viewContext.density).toInt(), imageView)
    }
}
