/*
 * Checks NativeViewEngine under Robolectric. Each test builds a payload of a primary container, a
 * pop-up container and widgets, then checks the created views. The checks cover ids, sizes from
 * style percentages, skipped hidden items, close-button alignment and dismissal, and nudge
 * placement. They also cover resizeable full-screen nudges, background images and gifs, failed
 * downloads and start focus. In the expectations, view ids are the model ids plus 20000.
 */
package inapp.nativeview

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import enums.Alignment
import enums.DisplayMode
import enums.ElementType
import enums.InAppPosition
import enums.Orientation
import enums.WidgetType
import models.ContainerItem
import models.InAppComponent
import models.InAppContainer
import models.InAppPayload
import models.InAppWidget
import models.MarginSpacing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import style.Animation
import style.Background
import style.Border
import style.CloseStyle
import style.Color
import style.ContainerStyle
import style.ViewStyle
import utils.InAppStateHolder

internal class NativeViewEngineTest : EngineTest() {

    /**
     * The widget is 50% wide with height 0, which becomes WRAP_CONTENT, and has no margin or
     * padding; display false hides it.
     */
    private fun widget(id: Int, type: WidgetType, content: String, display: Boolean = true) = ContainerItem(
        ElementType.WIDGET, InAppWidget(id, type, InAppComponent(ViewStyle(50.0, 0.0, none, none, display), content))
    )

    /**
     * The close button always has model id 9, so its view is found as 20009.
     */
    private fun close(alignment: Alignment, display: Boolean = true) = ContainerItem(
        ElementType.WIDGET,
        InAppWidget(9, WidgetType.CLOSE_BUTTON, InAppComponent(CloseStyle(0.0, 0.0, none, none, display, alignment), ""))
    )

    /**
     * Containers are 80% wide, so 800 pixels on the test screen, with height 0 and no padding.
     */
    private fun style(display: Boolean = true, margin: MarginSpacing = none, border: Border? = null, background: Background? = null) =
        ContainerStyle(80.0, 0.0, margin, none, display, border, background)

    /**
     * Pop-up container with model id 2, found as view 20002.
     */
    private fun popUp(items: List<ContainerItem>, style: ContainerStyle = style()) =
        ContainerItem(ElementType.CONTAINER, InAppContainer(2, style, Orientation.VERTICAL, items))

    private val text = popUp(listOf(widget(3, WidgetType.TEXT, "Hi")))

    /**
     * The primary container has id 1 and is placed bottom-left. The campaign id keys both delivery
     * failures and InAppStateHolder state.
     */
    private fun payload(type: String, items: List<ContainerItem>, style: ContainerStyle = style(), id: String = "native") =
        InAppPayload(id, type, InAppContainer(1, style, Orientation.VERTICAL, items), InAppPosition.BOTTOM_LEFT)

    private fun create(type: String, items: List<ContainerItem>, style: ContainerStyle = style()) =
        NativeViewEngine(activity, sdkInstance, payload(type, items, style), meta).createInApp()

    @Test
    fun popUpShowsItsDisplayedWidgetsInOrderWithTheirStyle() {
        // A hidden container is skipped together with its child widget.
        val hidden = ContainerItem(
            ElementType.CONTAINER,
            InAppContainer(6, style(display = false), Orientation.VERTICAL, listOf(widget(7, WidgetType.TEXT, "x")))
        )
        val items = listOf(
            widget(3, WidgetType.TEXT, "Hello"), widget(4, WidgetType.IMAGE, file("a.png")),
            widget(5, WidgetType.TEXT, "hidden", display = false), hidden
        )
        val primary = ContainerStyle(90.0, 0.0, MarginSpacing(5.0, 0.0, 0.0, 0.0), none, true, animation = Animation(android.R.anim.fade_in))
        val view = create("POP_UP", listOf(popUp(items, style(background = Background(Color(255, 0, 0, 1f), null))), close(Alignment.RIGHT)), primary)!!

        assertEquals(20001, view.id)
        val params = view.layoutParams as RelativeLayout.LayoutParams
        // 900 is 90% of 1000, 50 is 5% of 1000, and 24 is the status bar added on top.
        assertEquals(listOf(900, 50, 24), listOf(params.width, params.leftMargin, params.topMargin))
        assertNotNull(view.animation)
        val container = view.requireViewById<LinearLayout>(20002)
        // The pop-up is 80% of the screen width, not of its 900-pixel parent.
        assertEquals(800, container.layoutParams.width)
        // The hidden widget and the hidden container are dropped, which leaves the text and the
        // image in their given order.
        assertEquals(2, container.childCount)
        assertEquals("Hello", (container.getChildAt(0) as TextView).text.toString())
        assertEquals(500, container.getChildAt(1).layoutParams.width)
        assertNotNull((container.getChildAt(1) as ImageView).drawable)
        // The background color is drawn on the pop-up's parent, and Color with alpha 1 comes out
        // as opaque red.
        val background = (container.parent as View).background as GradientDrawable
        assertEquals(android.graphics.Color.RED, background.color!!.defaultColor)
    }

    @Test
    fun closeButtonIsAlignedAndItsClickTakesTheInAppOffTheScreen() {
        val fullScreen = create("FULL_SCREEN", listOf(text, close(Alignment.LEFT)))!!
        val left = fullScreen.requireViewById<Button>(20009).layoutParams as RelativeLayout.LayoutParams
        // In a full-screen in-app, a left close button aligns to the parent's left edge.
        assertEquals(RelativeLayout.TRUE, left.getRule(RelativeLayout.ALIGN_PARENT_LEFT))

        val view = create("POP_UP", listOf(text, close(Alignment.RIGHT)))!! as ViewGroup
        val button = view.requireViewById<Button>(20009)
        val right = button.layoutParams as RelativeLayout.LayoutParams
        // In a pop-up, the right close button aligns to the right edge of the first child rather
        // than to the parent.
        assertEquals(view.getChildAt(0).id, right.getRule(RelativeLayout.ALIGN_RIGHT))
        root.addView(view)
        button.performClick()
        // The removal caused by the click runs on the main looper, so the looper is idled before
        // the parent is checked.
        idle()
        assertNull(view.parent)
    }

    @Test
    fun primaryContainerWithoutPopUpOrCloseButtonGivesNoView() {
        // The primary container needs both a pop-up container and a close button; if either is
        // missing, the result is null.
        assertNull(create("POP_UP", listOf(close(Alignment.RIGHT))))
        assertNull(create("POP_UP", listOf(text)))
        // A hidden close button still counts as present: the view is built, but without the
        // button.
        assertNull(create("POP_UP", listOf(text, close(Alignment.RIGHT, display = false)))!!.findViewById(20009))
    }

    @Test
    fun nudgeIsSizedAndPlacedByItsPositionAndMargins() {
        val view = create("NON_INTRUSIVE", listOf(text, close(Alignment.RIGHT)), style(margin = MarginSpacing(10.0, 0.0, 0.0, 5.0)))!!
        val params = view.layoutParams as FrameLayout.LayoutParams
        // 800 comes from the style width; the left margin is 10% of 1000 and the bottom margin is
        // 5% of 2000, both 100.
        assertEquals(listOf(800, 100, 100), listOf(params.width, params.leftMargin, params.bottomMargin))
        // The gravity follows the payload's BOTTOM_LEFT position.
        assertEquals(Gravity.BOTTOM or Gravity.LEFT, params.gravity)
    }

    @Test
    fun resizeableNudgeInFullScreenFillsItsParentAndClipsItsBackgroundImage() {
        val background = Background(null, file("nudge.png"))
        val payload = payload("NON_INTRUSIVE", listOf(text, close(Alignment.RIGHT)), style(border = Border(null, 8.0, 0.0), background = background), "resizeable")
        // The holder is process-wide and keyed by campaign id. The separate id keeps this
        // FULLSCREEN mode away from other tests that use the default id.
        InAppStateHolder.forPayload(payload).displayMode = DisplayMode.FULLSCREEN
        val view = NativeViewEngine(activity, sdkInstance, payload, meta).createInApp() as ViewGroup

        // In full-screen display mode, the nudge and its pop-up fill their parents instead of
        // taking the style sizes.
        assertEquals(listOf(MATCH_PARENT, MATCH_PARENT), listOf(view.layoutParams.width, view.layoutParams.height))
        assertEquals(MATCH_PARENT, view.requireViewById<View>(20002).layoutParams.height)
        // The background image is the first child; it matches the parent width and is clipped to
        // the view outline.
        val image = view.getChildAt(0) as ImageView
        assertEquals(MATCH_PARENT, image.layoutParams.width)
        assertTrue(image.clipToOutline)
    }

    @Test
    fun containerBackgroundImageAndGifAreDrawnInsideTheBorder() {
        val gif = "47494638396101000100800000000000ffffff21f90400000000002c00000000010001000002024401003b"
        // The hex string is turned, two digits per byte, into the contents of bg.gif, so a .gif
        // URL is run alongside the PNG.
        for (url in listOf(file("bg.png"), file("bg.gif", gif.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))) {
            val popUp = popUp(listOf(widget(3, WidgetType.TEXT, "Hi")), style(background = Background(null, url)))
            // The primary border is 2 wide, so the image inside is 800 less 2 pixels on each side,
            // which gives 796.
            val view = create("POP_UP", listOf(popUp, close(Alignment.RIGHT)), style(border = Border(null, 0.0, 2.0)))!!
            root.addView(view)
            val image = (view.requireViewById<View>(20002).parent as ViewGroup).getChildAt(0) as ImageView
            assertEquals(796, image.layoutParams.width)
            // The image loads off the main thread. The loop waits up to about two seconds, idling
            // the looper between sleeps, until the drawable appears.
            repeat(100) {
                if (image.drawable == null) {
                    Thread.sleep(20)
                    idle()
                }
            }
            assertNotNull(image.drawable)
        }
    }

    @Test
    fun failedBackgroundDownloadGivesNoViewAndIsRecorded() {
        val popUp = popUp(listOf(widget(3, WidgetType.TEXT, "Hi")), style(background = Background(null, "file:///missing.png")))
        assertNull(create("POP_UP", listOf(popUp, close(Alignment.RIGHT))))
        // One image-fetch failure code is recorded under the default campaign id.
        assertEquals(listOf("IMP_IMG_FTH_FLR"), failures("native"))
    }

    @Test
    fun startFocusGoesToTheWidgetHandedOnElseToTheInAppView() {
        val view = create("POP_UP", listOf(text, close(Alignment.RIGHT)))!!
        root.addView(view)
        idle()
        // With a visible close button, focus starts on that button once the view is attached and
        // idled.
        assertTrue(view.requireViewById<View>(20009).isFocused)

        // Only hidden widgets and a hidden close button, so nothing inside can take focus.
        val bare = create("POP_UP", listOf(popUp(listOf(widget(3, WidgetType.TEXT, "x", false))), close(Alignment.RIGHT, false)))!!
        // The first view is detached before the second is added, so only the second is in the
        // hierarchy when focus is checked.
        root.removeView(view)
        root.addView(bare)
        idle()
        // Focus then falls back to the in-app view itself.
        assertTrue(bare.hasFocus())
    }
}
