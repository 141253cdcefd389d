package config

/**
 * Settings of the SDK that the host app may change before an in-app is shown.
 */
internal class SdkConfig {

    /** Whether the web views of HTML in-apps run the page's JavaScript. */
    var isJavaScriptEnabled = true

    companion object {

        private val config = SdkConfig()

        fun getConfig(): SdkConfig = config
    }
}
