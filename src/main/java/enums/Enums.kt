/*
 * Fixed value sets for layout, widget kinds and actions. Several when expressions elsewhere are
 * exhaustive over them, so new constants need new branches.
 */
package enums

internal enum class InAppPosition { TOP, BOTTOM, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER }

internal enum class Alignment { LEFT, RIGHT }

internal enum class Orientation { VERTICAL, HORIZONTAL }

internal enum class ElementType { WIDGET, CONTAINER }

internal enum class WidgetType { TEXT, IMAGE, CLOSE_BUTTON }

/** Display modes of a resizeable nudge. */
internal enum class DisplayMode { FULLSCREEN, MINIMISED }

internal enum class InAppNavigationAction { DISMISS }
