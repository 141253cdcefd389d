package style

import enums.Alignment
import models.MarginSpacing

/** [width] and [height] are in percent of the device dimensions; a height of 0 wraps the content. */
internal open class ViewStyle(
    val width: Double,
    val height: Double,
    val margin: MarginSpacing,
    val padding: MarginSpacing,
    val display: Boolean
)

internal class ContainerStyle(
    width: Double,
    height: Double,
    margin: MarginSpacing,
    padding: MarginSpacing,
    display: Boolean,
    val border: Border? = null,
    val background: Background? = null,
    val animation: Animation? = null,
    val accessibility: Accessibility? = null
) : ViewStyle(width, height, margin, padding, display)

internal class CloseStyle(
    width: Double,
    height: Double,
    margin: MarginSpacing,
    padding: MarginSpacing,
    display: Boolean,
    val alignment: Alignment
) : ViewStyle(width, height, margin, padding, display)

/** Size and margins of an HTML nudge, in percent of the device dimensions. */
internal class ContainerSize(val width: Double, val height: Double, val margin: MarginSpacing)

/** [radius] and [width] are in dp. */
internal data class Border(val color: Color?, val radius: Double, val width: Double)

/** [content] is the URL of a background image or gif. */
internal data class Background(val color: Color?, val content: String?)

/** Channels from 0 to 255, [alpha] from 0 to 1. */
internal data class Color(val red: Int, val green: Int, val blue: Int, val alpha: Float)

/** [id] is an anim resource; -1 for none. */
internal data class Animation(val id: Int)

internal data class Accessibility(val text: String)
