/*
 * Turns one InAppWidget into an Android view. createWidget picks a TextView, an ImageView filled
 * from a downloaded image or gif, or a close Button. It then gives the view an id, layout params,
 * margins, gravity and padding, all derived from the widget's percent style and the device
 * dimensions, and reports it to the caller's listener before returning it. Images are fetched
 * through MediaDownloader before the view is returned. The close button's click dismisses the
 * in-app through InAppDisplayer, using the activity that ActivityProvider holds at click time.
 */
package builder

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.moengage.inapp.internal.ActivityProvider
import core.InAppDisplayer
import enums.InAppNavigationAction
import enums.Orientation
import enums.WidgetType
import events.InAppActionEvent
import exceptions.ImageDownloadException
import imaging.MediaUtils
import inapp.nativeview.NativeViewEngine
import inapp.nativeview.ViewStyleHelper
import media.MediaDownloader
import models.InAppViewContext
import models.InAppWidget
import sdk.Dimensions
import text.StringUtils
import utils.DimensionUtils

/**
 * Creates the views of a native in-app's widgets.
 */
internal class WidgetBuilder(private val viewContext: InAppViewContext) {

    /**
     * Prefix of every log line from this class.
     */
    private val tag = "InApp_9.9.1_WidgetBuilder"

    private val context = viewContext.context

    private val sdkInstance = viewContext.sdkInstance

    /**
     * The device size that percent styles are resolved against.
     */
    private val deviceDimensions = viewContext.viewCreationMeta.deviceDimensions

    /**
     * Creates the view of [widget], sized by its style less [parentDimensions] (what the enclosing
     * borders take), and hands it to [actionListener]. A close button gets
     * [RelativeLayout.LayoutParams] for [parent], other widgets [LinearLayout.LayoutParams].
     * A close button's click dismisses [inAppBaseView].
     */
    @Throws(ImageDownloadException::class)
    fun createWidget(
        widget: InAppWidget,
        orientation: Orientation,
        parent: RelativeLayout,
        parentDimensions: Dimensions,
        inAppBaseView: View,
        actionListener: ViewCreationListener
    ): View {
        sdkInstance.logger.log { "$tag createWidget() : ${widget.type} ${widget.id}" }
        val style = widget.component.style
        // DimensionUtils turns the style's percent width and height into pixels of the device
        // dimensions.
        val dimensions = DimensionUtils.getCampaignDimensions(deviceDimensions, style)
        // A positive percent width is reduced by the room the enclosing borders take. For example,
        // 864 px less 4 px gives 860. A width of 0 or less means WRAP_CONTENT, as for the
        // example's close button.
        val width = if (style.width > 0) dimensions.width - parentDimensions.width else ViewGroup.LayoutParams.WRAP_CONTENT
        // This when is exhaustive over WidgetType, so a new type needs a branch here.
        val view = when (widget.type) {
            WidgetType.TEXT -> TextView(context).apply { text = widget.component.content }
            WidgetType.IMAGE -> createImage(widget.component.content, width)
            WidgetType.CLOSE_BUTTON -> createCloseButton(inAppBaseView)
        }
        // The offset that containers use too keeps clear of generated view ids.
        view.id = widget.id + NativeViewEngine.primaryContainerIdConstant
        // The params class has to match the container that adds the view: the close button goes
        // into the RelativeLayout parent, the rest into a LinearLayout.
        if (widget.type == WidgetType.CLOSE_BUTTON) {
            // The close button gets no margins or gravity here.
            view.layoutParams = RelativeLayout.LayoutParams(width, dimensions.height)
        } else {
            val layoutParams = LinearLayout.LayoutParams(width, dimensions.height)
            ViewStyleHelper.setLayoutMargins(layoutParams, style, deviceDimensions)
            // The orientation is that of the enclosing container, not the widget.
            ViewStyleHelper.setLayoutGravity(layoutParams, orientation, style)
            view.layoutParams = layoutParams
        }
        // Padding is a percent of the device, like margins, converted to pixels.
        val padding = DimensionUtils.getPadding(style.padding, deviceDimensions)
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom)
        // The listener sees the view only after its id, params and padding are set.
        actionListener.onViewCreated(view)
        return view
    }

    /** A gif needs Glide: without it this throws [UnsupportedOperationException]. */
    private fun createImage(url: String, width: Int): ImageView {
        val imageView = ImageView(context)
        val downloader = MediaDownloader(context, sdkInstance)
        // Whether to treat the URL as a gif is decided from the URL alone.
        if (StringUtils.isGif(url)) {
            // Glide is checked before any download, so no gif is fetched that cannot be shown.
            if (!MediaUtils.hasGlideSupport()) throw UnsupportedOperationException("Gif requires Glide library.")
            // The gif is saved in the campaign's asset folder. A failed download throws, and
            // createWidget passes that on.
            val gifFile = downloader.getGifFile(url, viewContext.payload.campaignId)
                ?: throw ImageDownloadException("Gif Download failure")
            MediaUtils.loadGif(context, sdkInstance, imageView, gifFile, null, viewContext.density, true)
        } else {
            val bitmap = downloader.getImage(context, url, viewContext.payload.campaignId)
                ?: throw ImageDownloadException("Image Download failure")
            // With WRAP_CONTENT the width is -2, so scaleBitmap keeps the natural size. A 200x100
            // banner at width 860 becomes 860x430.
            imageView.setImageBitmap(ViewStyleHelper.scaleBitmap(bitmap, Dimensions(width, 0)))
        }
        // Lets the view keep the image's aspect ratio when one side is constrained.
        imageView.adjustViewBounds = true
        return imageView
    }

    /** Placeholder art: a solid dark circle with the word "Close". */
    private fun createCloseButton(inAppBaseView: View): Button = Button(context).apply {
        text = "Close"
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.DKGRAY)
        }
        // A new InAppDisplayer is built on each click with the activity current at that moment.
        setOnClickListener {
            try {
                // DISMISS removes inAppBaseView from its parent.
                InAppDisplayer(ActivityProvider.requireActivity(), sdkInstance).handleAction(
                    inAppBaseView, InAppActionEvent(InAppNavigationAction.DISMISS), viewContext.payload
                )
            } catch (t: Throwable) {
                // Level 1 logs as an error. A missing activity ends here rather than crashing the
                // click.
                sdkInstance.logger.log(1, t) { "$tag createCloseButton() : " }
            }
        }
    }
}
