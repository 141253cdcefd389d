package logger

import android.util.Log

/**
 * Writes the SDK's log lines to [Log]. Level 1 is an error; any other level is debug output.
 */
internal class Logger {

    fun log(level: Int = LOG_LEVEL_DEBUG, throwable: Throwable? = null, message: () -> String) {
        Companion.log(level, throwable, message)
    }

    companion object {

        private const val tag = "InApp_9.9.1"

        const val LOG_LEVEL_ERROR = 1

        const val LOG_LEVEL_DEBUG = 4

        fun log(level: Int = LOG_LEVEL_DEBUG, throwable: Throwable? = null, message: () -> String) {
            if (level == LOG_LEVEL_ERROR) {
                Log.e(tag, message(), throwable)
            } else {
                Log.d(tag, message(), throwable)
            }
        }
    }
}
