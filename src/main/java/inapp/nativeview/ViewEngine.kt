/*
 * Base for the in-app view engines. It holds the context, campaign payload and creation metadata,
 * and declares createInApp for subclasses to implement. It also offers failure reporting through
 * the instance's delivery logger and a margin adjustment for landscape that reacts to system bar
 * insets on the activity's decor view.
 */
package inapp.nativeview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.moengage.inapp.internal.ActivityProvider
import core.InAppModuleProvider
import models.CampaignPayload
import models.EdgeInsets
import models.ViewCreationMeta
import sdk.SdkInstance
import utils.isLandscapeMode

internal abstract class ViewEngine(
    val context: Context,
    val campaignPayload: CampaignPayload,
    val viewCreationMeta: ViewCreationMeta
) {

    private val tag = "InApp_9.9.1_BaseViewEngine"

    abstract fun createInApp(): View?

    fun reportFailure(payload: CampaignPayload, reason: String, sdkInstance: SdkInstance) {
        InAppModuleProvider.getDeliveryLoggerForInstance(sdkInstance).reportFailure(payload, reason)
    }

    /**
     * Returns early in portrait or when there is no activity. Otherwise the margins are applied
     * later, each time the decor view receives window insets, and only when the container's params
     * are MarginLayoutParams, which RelativeLayout.LayoutParams are.
     */
    fun setContainerMargin(sdkInstance: SdkInstance, containerLayout: RelativeLayout) {
        // The margin is only applied in landscape mode.
        try {
            sdkInstance.logger.log { "$tag setContainerMargin(): ViewCreationMeta : $viewCreationMeta" }

            if (!context.isLandscapeMode()) {
                sdkInstance.logger.log { "$tag setContainerMargin(): Setting Margin not required in Portrait Mode" }
                return
            }

            val activity = ActivityProvider.getActivity()
            if (activity == null) {
                sdkInstance.logger.log { "$tag setContainerMargin() : Activity is null, returning" }
                return
            }
            // Setting this listener replaces any earlier one on the same decor view.
            ViewCompat.setOnApplyWindowInsetsListener(activity.window.decorView) { v, insets ->
                val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val leftInset = systemInsets.left
                val rightInset = systemInsets.right
                // The side with a non-zero system bar inset chooses the margin layout, and the
                // left side is checked first. For example, a left inset of 48 takes the first
                // branch. With neither side inset, only statusBarHeight is used.
                val edgeInsets: EdgeInsets = if (leftInset > 0) {
                    EdgeInsets(
                        0,
                        viewCreationMeta.navigationBarHeight,
                        viewCreationMeta.statusBarHeight, 0
                    )
                } else if (rightInset > 0) {
                    EdgeInsets(
                        viewCreationMeta.navigationBarHeight, 0,
                        viewCreationMeta.statusBarHeight, 0
                    )
                } else {
                    EdgeInsets(0, 0, viewCreationMeta.statusBarHeight, 0)
                }
                (containerLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(
                    /* left = */ edgeInsets.left,
                    /* top = */ edgeInsets.top,
                    /* right = */ edgeInsets.right,
                    /* bottom = */ edgeInsets.bottom
                )
                sdkInstance.logger.log { "$tag setContainerMargin(): Updated InApp Container Margin dimensions : $edgeInsets" }

                // Passing the insets on keeps the decor view's default inset handling working
                // alongside the custom listener.
                ViewCompat.onApplyWindowInsets(v, insets)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag setContainerMargin(): " }
        }
    }

}
