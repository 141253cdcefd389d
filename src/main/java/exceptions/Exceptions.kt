package exceptions

internal class InAppException(message: String) : Exception(message)

/** Thrown when an in-app needs an activity and the host has handed none in. */
internal class NoActivityException : Exception("No activity available")

internal class ImageDownloadException(message: String) : Exception(message)

internal class VideoDownloadException : Exception()
