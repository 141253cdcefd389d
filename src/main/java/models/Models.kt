package models

import android.content.Context
import enums.ElementType
import enums.InAppPosition
import enums.Orientation
import enums.WidgetType
import sdk.Dimensions
import sdk.SdkInstance
import style.ContainerSize
import style.ViewStyle

internal abstract class CampaignPayload(val campaignId: String, val templateType: String)

/** A native campaign: its view is built from [primaryContainer]. */
internal class InAppPayload(
    campaignId: String,
    templateType: String,
    val primaryContainer: InAppContainer,
    val position: InAppPosition
) : CampaignPayload(campaignId, templateType)

internal open class HtmlPayload(
    campaignId: String,
    templateType: String,
    val htmlContent: String,
    val htmlMeta: HtmlMeta?
) : CampaignPayload(campaignId, templateType)

/** [assets] maps the file name that the page uses to the URL of the file. */
internal class HtmlMeta(val assets: Map<String, String>)

internal class NudgePayload(
    campaignId: String,
    templateType: String,
    htmlContent: String,
    htmlMeta: HtmlMeta?,
    val containerId: Int,
    val containerStyle: ContainerSize,
    val position: InAppPosition
) : HtmlPayload(campaignId, templateType, htmlContent, htmlMeta)

internal data class InAppContainer(
    val id: Int,
    val style: ViewStyle,
    val orientation: Orientation,
    val items: List<ContainerItem>
)

/** [content] is an [InAppWidget] for [ElementType.WIDGET], an [InAppContainer] otherwise. */
internal data class ContainerItem(val type: ElementType, val content: Any)

internal data class InAppWidget(val id: Int, val type: WidgetType, val component: InAppComponent)

/** [content] is the text of a text widget and the URL of an image widget. */
internal data class InAppComponent(val style: ViewStyle, val content: String)

internal class InAppViewContext(
    val context: Context,
    val sdkInstance: SdkInstance,
    val payload: InAppPayload,
    val density: Float,
    val viewCreationMeta: ViewCreationMeta
)

internal data class ViewCreationMeta(
    val deviceDimensions: Dimensions,
    val statusBarHeight: Int,
    val navigationBarHeight: Int
)

/** Edges in pixels. */
internal data class EdgeInsets(val left: Int, val right: Int, val top: Int, val bottom: Int)

/** Edges in percent of the device dimensions: width for left and right, height for the others. */
internal data class MarginSpacing(val left: Double, val right: Double, val top: Double, val bottom: Double)
