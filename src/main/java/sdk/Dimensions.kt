package sdk

/**
 * Width and height in pixels.
 */
internal data class Dimensions(val width: Int, var height: Int)
