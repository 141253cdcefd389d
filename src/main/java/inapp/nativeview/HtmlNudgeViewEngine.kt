/*
 * Builds a sized and positioned HTML nudge container rather than a screen-filling one. Its width
 * and height come from the payload's container style, converted against the device dimensions. The
 * web view is loaded into it through the base class, and its FrameLayout parameters then receive
 * margins and a gravity derived from the nudge position. The margins add system bar heights
 * depending on orientation and position. Only top and bottom positions are accepted, and any other
 * position makes transformMarginForPosition throw.
 */
package inapp.nativeview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.moengage.inapp.internal.ActivityProvider
import enums.InAppPosition
import exceptions.InAppException
import exceptions.NoActivityException
import media.MediaDownloader
import models.EdgeInsets
import models.MarginSpacing
import models.NudgePayload
import models.ViewCreationMeta
import sdk.Dimensions
import sdk.SdkInstance
import style.ContainerSize
import utils.DimensionUtils
import utils.isLandscapeMode

internal class HtmlNudgeViewEngine(
    context: Context,
    sdkInstance: SdkInstance,
    private val nudgePayload: NudgePayload,
    viewCreationMeta: ViewCreationMeta
) : HtmlViewEngine(context, sdkInstance, nudgePayload, viewCreationMeta) {

    private val tag = "InApp_9.9.1_HtmlNudgeViewEngine"

    @Throws(NoActivityException::class, InAppException::class)
    override fun createView(): View {
        sdkInstance.logger.log { "$tag createPrimaryContainer(): $viewCreationMeta" }
        val primaryContainer = RelativeLayout(ActivityProvider.requireActivity())
        primaryContainer.id = nudgePayload.containerId
        val containerDimensions = calculateContainerDimensions(nudgePayload.containerStyle, viewCreationMeta)
        sdkInstance.logger.log { "$tag createPrimaryContainer(): Height: ${containerDimensions.height} - Width: ${containerDimensions.width}" }
        // The same params object is attached here and later mutated by setContainerMarginForNudge
        // and the gravity assignment, so those changes reach the container without reassigning
        // layoutParams.
        val params = FrameLayout.LayoutParams(
            containerDimensions.width,
            containerDimensions.height
        )
        primaryContainer.layoutParams = params
        loadAssetsIntoContainer(primaryContainer, MediaDownloader(context, sdkInstance).getAssetsPath(payload.campaignId))
        setContainerMarginForNudge(sdkInstance, params)
        params.gravity = getInAppGravity(sdkInstance, nudgePayload.position)
        primaryContainer.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        return primaryContainer
    }

    /**
     * Each axis is converted separately: width against the device width and height against the
     * device height held in viewCreationMeta.
     */
    private fun calculateContainerDimensions(size: ContainerSize, meta: ViewCreationMeta): Dimensions {
        return Dimensions(
            width = DimensionUtils.toPixels(size.width, meta.deviceDimensions.width),
            height = DimensionUtils.toPixels(size.height, meta.deviceDimensions.height)
        )
    }


    /**
     * Any failure, including the InAppException for an unsupported position, is only logged, and
     * the params keep their default margins.
     */
    private fun setContainerMarginForNudge(sdkInstance: SdkInstance, params: FrameLayout.LayoutParams) {
        try {
            sdkInstance.logger.log { "$tag setContainerMargin(): ViewCreationMeta : $viewCreationMeta" }
            val edgeInsets = transformMarginForPosition(
                nudgePayload.containerStyle.margin,
                nudgePayload.position
            )
            sdkInstance.logger.log { "$tag setContainerMargin(): Transformed Margin Spacing : $edgeInsets" }
            params.setMargins(
                edgeInsets.left,
                edgeInsets.top,
                edgeInsets.right,
                edgeInsets.bottom
            )

        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag setContainerMargin(): " }
        }
    }

    @Throws(InAppException::class)
    fun transformMarginForPosition(
        margin: MarginSpacing,
        position: InAppPosition
    ): EdgeInsets {
        val calculatedMargin = DimensionUtils.getMargin(viewCreationMeta.deviceDimensions, margin)

        sdkInstance.logger.log { "$tag transformMarginForInAppPosition() : Position: $position, Margin: $margin" }
        sdkInstance.logger.log { "$tag transformMarginForInAppPosition() : widgetBuilderMeta.viewCreationMeta: $viewCreationMeta" }

        // In landscape the navigation bar height goes to the start value and in portrait to the
        // end value, so at most one of these two insets is non-zero.
        val startInset = if (context.isLandscapeMode()) viewCreationMeta.navigationBarHeight else 0
        val endInset =
            if (context.isLandscapeMode()) 0 else viewCreationMeta.navigationBarHeight

        // Example: in portrait with navigationBarHeight 48, statusBarHeight 24 and a computed
        // margin of 10 on each side, TOP yields a top of 34 and a bottom of 10, while BOTTOM
        // yields a top of 10 and a bottom of 58. In landscape the 48 is added to the left value
        // instead.
        return when (position) {
            InAppPosition.TOP -> EdgeInsets(
                calculatedMargin.left + startInset,
                calculatedMargin.right,
                calculatedMargin.top + viewCreationMeta.statusBarHeight,
                calculatedMargin.bottom
            )

            InAppPosition.BOTTOM_LEFT, InAppPosition.BOTTOM, InAppPosition.BOTTOM_RIGHT -> {
                EdgeInsets(
                    calculatedMargin.left + startInset,
                    calculatedMargin.right,
                    calculatedMargin.top,
                    calculatedMargin.bottom + endInset
                )
            }

            else -> throw InAppException("Unsupported InApp position: $position")
        }
    }


}
