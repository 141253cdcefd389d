package media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import sdk.SdkInstance
import java.io.File
import java.net.URL

/**
 * Downloads a campaign's files into a folder of its own; any URL that [URL] opens (http, file)
 * works.
 */
internal class MediaDownloader(private val context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.9.1_MediaDownloader"

    fun getAssetsPath(campaignId: String): String = File(context.filesDir, "inapp/$campaignId").absolutePath

    /**
     * Downloads each asset into the campaign's folder under its file name, and returns how many
     * succeeded.
     */
    fun downloadAssets(campaignId: String, assets: Map<String, String>): Int =
        assets.count { (fileName, url) -> download(url, File(getAssetsPath(campaignId), fileName)) }

    fun getImage(context: Context, url: String, campaignId: String): Bitmap? = try {
        URL(url).openStream().use { BitmapFactory.decodeStream(it) }
    } catch (t: Throwable) {
        sdkInstance.logger.log(1, t) { "$tag getImage() : $url" }
        null
    }

    /** The gif downloaded into the campaign's folder, or null when the download fails. */
    fun getGifFile(url: String, campaignId: String): File? {
        val file = File(getAssetsPath(campaignId), url.substringBefore('?').substringAfterLast('/'))
        return if (download(url, file)) file else null
    }

    private fun download(url: String, file: File): Boolean = try {
        file.parentFile?.mkdirs()
        URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        true
    } catch (t: Throwable) {
        sdkInstance.logger.log(1, t) { "$tag download() : $url" }
        file.delete()
        false
    }
}
