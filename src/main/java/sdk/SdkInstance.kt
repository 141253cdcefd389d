package sdk

import logger.Logger

/**
 * One instance of the SDK; the in-app module keeps its state per instance.
 */
internal class SdkInstance {

    val logger = Logger()
}
