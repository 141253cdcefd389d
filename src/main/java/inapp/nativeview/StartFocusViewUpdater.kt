/*
 * Exposes a NativeViewEngine as a (View) -> Unit function that forwards each view to
 * updateStartFocusView.
 */
package inapp.nativeview

import android.view.View

internal class StartFocusViewUpdater(private val engine: NativeViewEngine) : (View) -> Unit {

    override fun invoke(focusedView: View) {
        engine.updateStartFocusView(focusedView)
    }
}
