/*
 * Messages become InAppNotification events; OSIntegrationManager opens URLs with xdg-open and is
 * open so tests can override it.
 */
package com.jetbrains.toolbox

class Notifications(private val uiGlobalState: UIGlobalState) {
  fun notify(message: String) = uiGlobalState.events.tryEmit(UIEvent.InAppNotification(message))
}

open class OSIntegrationManager {
  open fun openUrl(url: String) {
    ProcessBuilder("xdg-open", url).inheritIO().start()
  }
}
