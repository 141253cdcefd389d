/*
 * Converts style values (percent of device, dp, 0–1 alpha) into layout params, gravity, focus,
 * outlines and drawables for native in-app views. getInAppGravity serves FrameLayout parents;
 * applyPosition serves RelativeLayout parents and needs their params already set.
 * configureTargetView registers a one-shot attach listener. The other helpers act only on their
 * arguments.
 */
package inapp.nativeview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.RelativeLayout
import enums.InAppPosition
import enums.Orientation
import models.CampaignPayload
import sdk.Dimensions
import sdk.SdkInstance
import style.Accessibility
import style.Border
import style.Color
import style.ViewStyle
import utils.DimensionUtils

/**
 * Gravity of an in-app placed at [position] in a FrameLayout.
 */
internal fun getInAppGravity(sdkInstance: SdkInstance, position: InAppPosition): Int {
    sdkInstance.logger.log { "InApp_9.9.1_ViewStyleHelper getInAppGravity() : $position" }
    // TOP and BOTTOM are also centred horizontally.
    return when (position) {
        InAppPosition.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
        InAppPosition.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        InAppPosition.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.LEFT
        InAppPosition.BOTTOM_RIGHT -> Gravity.BOTTOM or Gravity.RIGHT
        InAppPosition.CENTER -> Gravity.CENTER
    }
}

/**
 * Styling shared by the views of native in-apps.
 */
internal object ViewStyleHelper {

    private const val tag = "InApp_9.9.1_ViewStyleHelper"

    /**
     * Makes [targetView] take focus once [inAppView] is attached to a window, so that it is where
     * keys and screen readers start.
     */
    fun configureTargetView(
        sdkInstance: SdkInstance,
        context: Context,
        targetView: View,
        inAppView: View,
        payload: CampaignPayload
    ) {
        sdkInstance.logger.log { "$tag configureTargetView() : campaign-id: ${payload.campaignId}, view: ${targetView.id}" }
        // Both flags are needed for requestFocus to succeed in touch mode.
        targetView.isFocusable = true
        targetView.isFocusableInTouchMode = true
        inAppView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Removes itself first, so a later re-attach does not take focus again.
                inAppView.removeOnAttachStateChangeListener(this)
                // Posting defers the request until after the attach pass.
                targetView.post { targetView.requestFocus() }
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    /** Places [view] in its RelativeLayout parent at [position]. */
    fun applyPosition(sdkInstance: SdkInstance, view: View, position: InAppPosition) {
        sdkInstance.logger.log { "$tag applyPosition() : $position" }
        // Throws if the view has no params or params of another class.
        val layoutParams = view.layoutParams as RelativeLayout.LayoutParams
        when (position) {
            // addRule adds to the rules already set, so a second call with another position keeps
            // both.
            InAppPosition.TOP -> layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            InAppPosition.BOTTOM -> layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            InAppPosition.BOTTOM_LEFT -> {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }

            InAppPosition.BOTTOM_RIGHT -> {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }

            InAppPosition.CENTER -> layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        // Setting the params again requests a new layout with the added rules.
        view.layoutParams = layoutParams
    }

    fun setLayoutMargins(layoutParams: ViewGroup.MarginLayoutParams, style: ViewStyle, deviceDimensions: Dimensions) {
        val margin = DimensionUtils.getMargin(deviceDimensions, style.margin)
        layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom)
    }

    /** Centres the view across the orientation of its container. */
    fun setLayoutGravity(layoutParams: LinearLayout.LayoutParams, orientation: Orientation, style: ViewStyle) {
        // The style is not used: a vertical container centres horizontally, a horizontal one
        // vertically.
        layoutParams.gravity = when (orientation) {
            Orientation.VERTICAL -> Gravity.CENTER_HORIZONTAL
            Orientation.HORIZONTAL -> Gravity.CENTER_VERTICAL
        }
    }

    fun setAccessibility(view: View, accessibility: Accessibility?) {
        // A null accessibility leaves contentDescription as it is.
        accessibility ?: return
        view.contentDescription = accessibility.text
    }

    /** Scales [bitmap] to the width of [dimensions], keeping its aspect ratio. */
    fun scaleBitmap(bitmap: Bitmap, dimensions: Dimensions): Bitmap {
        // A non-positive width, such as WRAP_CONTENT's -2, or a zero-width bitmap returns the
        // bitmap unscaled.
        if (dimensions.width <= 0 || bitmap.width == 0) return bitmap
        // Long multiplication avoids Int overflow. For example, 100 * 860 / 200 gives 430.
        val height = (bitmap.height.toLong() * dimensions.width / bitmap.width).toInt()
        // The height is held at 1 or more because createScaledBitmap rejects 0. A 1000x1 bitmap
        // scaled to width 500 would otherwise get 0.
        return Bitmap.createScaledBitmap(bitmap, dimensions.width, maxOf(height, 1), true)
    }

    /** Clips [view] to rounded corners of [radius] pixels. */
    fun setCornerRadius(radius: Int, view: View) {
        // A non-positive radius leaves the outline unchanged.
        if (radius <= 0) return
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The size is read on each outline query, so it follows the view's current bounds.
                outline.setRoundRect(0, 0, view.width, view.height, radius.toFloat())
            }
        }
        // Clips drawing to the rounded outline.
        view.clipToOutline = true
    }

    /**
     * Alpha 0–1 is scaled to 0–255 and truncated, so 0.5 gives 127. Colour channels pass through
     * unchanged.
     */
    fun getColor(color: Color): Int =
        android.graphics.Color.argb((color.alpha * 255).toInt(), color.red, color.green, color.blue)

    fun applyBorder(border: Border, drawable: GradientDrawable, density: Float) {
        // Converts the dp radius to pixels.
        drawable.cornerRadius = (border.radius * density).toFloat()
        // A stroke is drawn only for a positive width with a colour; the corner radius is set
        // either way.
        if (border.width > 0 && border.color != null) {
            drawable.setStroke((border.width * density).toInt(), getColor(border.color))
        }
    }

    fun setBackgroundDrawable(view: View, drawable: Drawable) {
        view.background = drawable
    }

    fun createBorderDrawable(border: Border, density: Float): GradientDrawable =
        GradientDrawable().also { applyBorder(border, it, density) }
}
