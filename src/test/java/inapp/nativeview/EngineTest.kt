/*
 * Base for the view-engine tests. Before each test it builds and starts a Robolectric activity,
 * records that activity with ActivityProvider and keeps the content frame as root. Subclasses then
 * create engines with the shared instance and meta, run the main looper, read delivery failures
 * and write cache files.
 */
package inapp.nativeview

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.widget.FrameLayout
import com.moengage.inapp.internal.ActivityProvider
import core.InAppModuleProvider
import models.MarginSpacing
import models.ViewCreationMeta
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.Dimensions
import sdk.SdkInstance
import java.io.File

/** What the engine tests share: a started activity handed to ActivityProvider, as a host does. */
@RunWith(RobolectricTestRunner::class)
internal abstract class EngineTest {

    lateinit var activity: Activity
    lateinit var root: FrameLayout
    val sdkInstance = SdkInstance()
    /**
     * Screen of 1000 by 2000 pixels, a 24-pixel status bar and a 48-pixel navigation bar; the
     * subclasses work their expected sizes and margins out from these.
     */
    val meta = ViewCreationMeta(Dimensions(1000, 2000), statusBarHeight = 24, navigationBarHeight = 48)
    val none = MarginSpacing(0.0, 0.0, 0.0, 0.0)

    @Before
    fun startActivity() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        root = activity.requireViewById(android.R.id.content)
        // Runs before every test, so a test that clears the provider's activity does not affect
        // the next one.
        ActivityProvider.setActivity(activity)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun failures(campaignId: String) =
        InAppModuleProvider.getDeliveryLoggerForInstance(sdkInstance).getFailures(campaignId)

    /**
     * Writes the bytes into the activity's cache directory and returns the file's URI string, for
     * use as a local asset URL.
     */
    fun file(name: String, bytes: ByteArray = png()): String =
        File(activity.cacheDir, name).apply { writeBytes(bytes) }.toURI().toString()

    private fun png(): ByteArray = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
}
