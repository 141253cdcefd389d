package builder

import android.view.View

/**
 * Receives each widget view that [WidgetBuilder] creates.
 */
internal interface ViewCreationListener {

    fun onViewCreated(view: View)
}
