/*
 * Carries one navigation action for InAppDisplayer.handleAction.
 */
package events

import enums.InAppNavigationAction

internal class InAppActionEvent(val action: InAppNavigationAction)
