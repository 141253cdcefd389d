package utils

import android.view.ViewGroup
import models.EdgeInsets
import models.InAppContainer
import models.MarginSpacing
import sdk.Dimensions
import style.ContainerStyle
import style.ViewStyle

/**
 * Turns the percentages of the campaign's styles into pixels.
 */
internal object DimensionUtils {

    fun toPixels(percent: Double, total: Int): Int = (percent * total / 100).toInt()

    /** Left and right are taken from the width, top and bottom from the height. */
    fun getMargin(dimensions: Dimensions, margin: MarginSpacing): EdgeInsets = EdgeInsets(
        toPixels(margin.left, dimensions.width),
        toPixels(margin.right, dimensions.width),
        toPixels(margin.top, dimensions.height),
        toPixels(margin.bottom, dimensions.height)
    )

    fun getPadding(padding: MarginSpacing, dimensions: Dimensions): EdgeInsets = getMargin(dimensions, padding)

    /** A height of 0 in the style gives [ViewGroup.LayoutParams.WRAP_CONTENT]. */
    fun getCampaignDimensions(dimensions: Dimensions, style: ViewStyle): Dimensions = Dimensions(
        toPixels(style.width, dimensions.width),
        if (style.height > 0) toPixels(style.height, dimensions.height) else ViewGroup.LayoutParams.WRAP_CONTENT
    )

    /**
     * [base] plus what the container's border takes on both sides, in pixels.
     */
    fun getExcludedDimensions(container: InAppContainer, base: Dimensions, density: Float): Dimensions {
        val border = (container.style as? ContainerStyle)?.border
        val borderSpace = if (border == null) 0 else (2 * border.width * density).toInt()
        return Dimensions(base.width + borderSpace, base.height + borderSpace)
    }
}
