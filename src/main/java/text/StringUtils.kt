package text

internal object StringUtils {

    /** Whether the URL's path, without query or fragment, names a gif file. */
    fun isGif(url: String): Boolean = url.substringBefore('?').substringBefore('#').endsWith(".gif", ignoreCase = true)
}
