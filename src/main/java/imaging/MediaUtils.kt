/*
 * Both public loaders feed one private load. It builds a Glide request as a gif or a bitmap, adds
 * rounded corners when the border radius gives at least one pixel, and starts it into the
 * ImageView. WidgetBuilder checks support before loading a gif.
 */
package imaging

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import sdk.SdkInstance
import style.Border
import java.io.File

/**
 * Loads images and gifs into image views through Glide, an optional library: check
 * [hasGlideSupport] first.
 */
internal object MediaUtils {

    private const val tag = "InApp_9.9.1_MediaUtils"

    /**
     * Looks Glide up by name, so its absence is detected without linking to it. Any Throwable
     * counts as unsupported.
     */
    fun hasGlideSupport(): Boolean = try {
        Class.forName("com.bumptech.glide.Glide")
        true
    } catch (t: Throwable) {
        false
    }

    fun loadGif(
        context: Context,
        sdkInstance: SdkInstance,
        imageView: ImageView,
        gifFile: File,
        border: Border?,
        density: Float,
        isGif: Boolean
    ) = load(context, sdkInstance, imageView, gifFile, border, density, isGif)

    fun loadBitmap(
        context: Context,
        sdkInstance: SdkInstance,
        imageView: ImageView,
        bitmap: Bitmap,
        border: Border?,
        density: Float,
        isGif: Boolean
    ) = load(context, sdkInstance, imageView, bitmap, border, density, isGif)

    /** Rounds the image's corners by the border's radius. */
    private fun load(
        context: Context,
        sdkInstance: SdkInstance,
        imageView: ImageView,
        model: Any,
        border: Border?,
        density: Float,
        isGif: Boolean
    ) {
        sdkInstance.logger.log { "$tag load() : gif: $isGif" }
        val glide = Glide.with(context)
        val request = if (isGif) glide.asGif().load(model) else glide.asBitmap().load(model)
        // The dp radius is turned into truncated pixels: 8 dp at density 2.5 gives 20 px. A null
        // border or a result of 0 skips the transform.
        val radius = ((border?.radius ?: 0.0) * density).toInt()
        (if (radius > 0) request.transform(RoundedCorners(radius)) else request).into(imageView)
    }
}
