/*
 * Binds a system-wide hotkey that emits ShowWindow: setHotkey resets the provider before
 * registering, and a null or unparsable stroke registers nothing.
 */
package com.jetbrains.toolbox

import com.tulskiy.keymaster.common.Provider
import javax.swing.KeyStroke

class GlobalHotkey(private val uiGlobalState: UIGlobalState) {
  private val provider by lazy { Provider.getCurrentProvider(false) }

  fun setHotkey(hotkey: String?) {
    provider.reset()
    hotkey?.let { KeyStroke.getKeyStroke(it) }?.let {
      provider.register(it) { uiGlobalState.events.tryEmit(UIEvent.ShowWindow) }
    }
  }
}
