/*
 * Builds the screen-sized HTML in-app container and lets the device back key dismiss it.
 * createView makes a RelativeLayout as wide as the device that fills the height below a top margin
 * equal to the status bar height. It then lets the base class adjust the margins in landscape,
 * starts loading the HTML web view into the container, and wires up focus and key handling. The
 * container's key listener only receives the back key while the container holds focus, so the
 * container is made focusable and requests focus. Dismissal goes through InAppDisplayer, using the
 * view that the base class recorded.
 */
package inapp.nativeview

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.moengage.inapp.internal.ActivityProvider
import core.InAppDisplayer
import enums.InAppNavigationAction
import events.InAppActionEvent
import exceptions.NoActivityException
import media.MediaDownloader
import models.HtmlPayload
import models.ViewCreationMeta
import sdk.SdkInstance

internal class HtmlInAppViewEngine(
    context: Context,
    sdkInstance: SdkInstance,
    payload: HtmlPayload,
    viewCreationMeta: ViewCreationMeta
) : HtmlViewEngine(context, sdkInstance, payload, viewCreationMeta) {

    @Throws(NoActivityException::class)
    override fun createView(): View {
        val primaryContainer = RelativeLayout(ActivityProvider.requireActivity())
        primaryContainer.id = 20001
        val parentLayoutParams =
            RelativeLayout.LayoutParams(deviceDimensions.width, RelativeLayout.LayoutParams.MATCH_PARENT)
        parentLayoutParams.setMargins(0, statusBarHeight, 0, 0)
        primaryContainer.layoutParams = parentLayoutParams
        setContainerMargin(sdkInstance, primaryContainer)
        loadAssetsIntoContainer(primaryContainer, MediaDownloader(context, sdkInstance).getAssetsPath(payload.campaignId))
        setUpFocusAndKeyHandling(primaryContainer)
        // With FOCUS_AFTER_DESCENDANTS, the container takes focus itself only when none of its
        // children, such as the web view, wants it.
        primaryContainer.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        return primaryContainer
    }

    /**
     * Does nothing until createInApp has stored the created view, so a back press before then is
     * ignored.
     */
    private fun dismissInApp() {
        val inAppView = this.view ?: return
        InAppDisplayer(ActivityProvider.requireActivity(), sdkInstance).handleAction(
            inAppView, InAppActionEvent(
                action = InAppNavigationAction.DISMISS
            ), payload
        )
    }

    private fun setUpFocusAndKeyHandling(primaryContainer: RelativeLayout) {
        sdkInstance.logger.log { "$tag handleBackPress() : " }
        primaryContainer.isClickable = true
        primaryContainer.isFocusable = true
        primaryContainer.isFocusableInTouchMode = true
        primaryContainer.requestFocus()
        primaryContainer.setOnFocusChangeListener { v, hasFocus ->
            sdkInstance.logger.log { "$tag handleBackPress(): onFocusChanged() : id: ${v.id} hasFocus:$hasFocus focusId: ${v.findFocus()?.id}" }
        }
        primaryContainer.setOnKeyListener { _, keycode: Int, event: KeyEvent ->
            try {
                sdkInstance.logger.log { "$tag handleBackPress() : onKey() : $keycode ${event.action}" }
                // Only the key-down of the back key is consumed. Its key-up, every other key and
                // any caught error fall through to false, so default handling still runs.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (keycode == KeyEvent.KEYCODE_BACK) {
                        sdkInstance.logger.log { "$tag handleBackPress() : on back button pressed" }
                        dismissInApp()
                        return@setOnKeyListener true
                    }
                }
            } catch (e: Throwable) {
                sdkInstance.logger.log(1, e) { "$tag handleBackPress(): onKey() : " }
            }
            false
        }
    }

    private val tag = "InApp_9.9.1_HtmlInAppViewEngine"
}
