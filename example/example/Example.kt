/*
 * Builds one campaign of each kind with the SDK's three view engines and prints the resulting view
 * tree. The campaigns use local files: a blue PNG and a stylesheet are written to the cache folder
 * first, and the payloads point at them through file: URIs. Each engine's view is added to the
 * activity's content FrameLayout. The main looper is then drained so that posted work runs before
 * the tree is read.
 */
package example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.moengage.inapp.internal.ActivityProvider
import enums.Alignment
import enums.ElementType
import enums.InAppPosition
import enums.Orientation
import enums.WidgetType
import inapp.nativeview.HtmlInAppViewEngine
import inapp.nativeview.HtmlNudgeViewEngine
import inapp.nativeview.NativeViewEngine
import models.ContainerItem
import models.HtmlMeta
import models.HtmlPayload
import models.InAppComponent
import models.InAppContainer
import models.InAppPayload
import models.InAppWidget
import models.MarginSpacing
import models.NudgePayload
import models.ViewCreationMeta
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.Dimensions
import sdk.SdkInstance
import style.CloseStyle
import style.ContainerSize
import style.ContainerStyle
import style.ViewStyle
import java.io.File

/**
 * The host app's part: under Robolectric, which stands for the device, it starts an activity,
 * hands it to ActivityProvider, builds one campaign of each kind, adds each engine's view to the
 * activity and prints the view tree. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The close button's click handler looks the activity up here. Without this call, that
        // click would log NoActivityException instead of dismissing.
        ActivityProvider.setActivity(activity)
        val sdkInstance = SdkInstance()
        val display = activity.resources.displayMetrics
        // The status bar height of 24 and navigation bar height of 48 are fixed pixel values, not
        // read from the device.
        val meta = ViewCreationMeta(Dimensions(display.widthPixels, display.heightPixels), statusBarHeight = 24, navigationBarHeight = 48)
        val files = File(activity.cacheDir, "example").apply { mkdirs() }
        val image = File(files, "banner.png")
        image.outputStream().use {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val style = File(files, "style.css").apply { writeText("body { color: navy; }") }
        // Zero margins and padding, shared by every style below.
        val none = MarginSpacing(0.0, 0.0, 0.0, 0.0)

        // The default style is 80% wide with height 0, which wraps the content.
        fun widget(id: Int, type: WidgetType, content: String, style: ViewStyle = ViewStyle(80.0, 0.0, none, none, true)) =
            ContainerItem(ElementType.WIDGET, InAppWidget(id, type, InAppComponent(style, content)))

        // The image widget's content is the banner's file: URI, which MediaDownloader opens
        // through URL like any other address.
        val popUp = InAppContainer(
            2, ContainerStyle(80.0, 0.0, none, none, true), Orientation.VERTICAL,
            listOf(widget(3, WidgetType.TEXT, "Hello from the pop-up"), widget(4, WidgetType.IMAGE, image.toURI().toString()))
        )
        // The close button's CloseStyle has width 0, so WidgetBuilder gives it WRAP_CONTENT.
        val primary = InAppContainer(
            1, ContainerStyle(90.0, 0.0, none, none, true), Orientation.VERTICAL,
            listOf(
                ContainerItem(ElementType.CONTAINER, popUp),
                widget(5, WidgetType.CLOSE_BUTTON, "", CloseStyle(0.0, 0.0, none, none, true, Alignment.RIGHT))
            )
        )
        // The HTML asset key "style.css" matches the href in the page. The nudge is container 7,
        // 100% wide and 10% high, at the bottom.
        val engines = listOf(
            NativeViewEngine(activity, sdkInstance, InAppPayload("pop-up", "POP_UP", primary, InAppPosition.CENTER), meta),
            HtmlInAppViewEngine(
                activity, sdkInstance,
                HtmlPayload("html", "FULL_SCREEN", "<link rel=stylesheet href=style.css><p>Hi</p>", HtmlMeta(mapOf("style.css" to style.toURI().toString()))),
                meta
            ),
            HtmlNudgeViewEngine(
                activity, sdkInstance,
                NudgePayload("nudge", "NON_INTRUSIVE", "<p>Nudge</p>", null, 7, ContainerSize(100.0, 10.0, none), InAppPosition.BOTTOM),
                meta
            )
        )
        // android.R.id.content is the FrameLayout that holds the activity's content.
        val root = activity.requireViewById<FrameLayout>(android.R.id.content)
        for (engine in engines) {
            // A null view fails the run with the engine's class name.
            val view = engine.createInApp() ?: error("${engine.javaClass.simpleName} created no view")
            root.addView(view)
        }
        // Runs the queued main-looper work, such as the focus request ViewStyleHelper posts once
        // an in-app is attached, before the tree is printed.
        shadowOf(Looper.getMainLooper()).idle()
        print(root, 0)
    }

    /**
     * Prints depth-first, two spaces per level. Width and height are those of the last layout
     * pass, and 0 if none has run.
     */
    private fun print(view: View, depth: Int) {
        // Buttons are TextViews too, so their text is printed as well.
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + "${view.javaClass.simpleName} id=${view.id} ${view.width}x${view.height}$text")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), depth + 1) }
    }
}
