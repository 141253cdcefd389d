/*
 * Tells whether the context's current configuration is landscape.
 */
package utils

import android.content.Context
import android.content.res.Configuration

internal fun Context.isLandscapeMode(): Boolean =
    resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
