/*
 * Forwards changes of the global UI modal state, paired with the previous value, to window
 * navigation.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.demo.ToolboxWindow
import com.jetbrains.toolbox.util.onChange

internal class ModalStateCollector(
    private val uiGlobalState: UIGlobalState,
    private val window: ToolboxWindow
) {
    suspend fun start() {
        // The handler keeps no state, so building one per change is fine.
        uiGlobalState.state.onChange { old, state ->
            ModalStateHandler(window).handle(old, state)
        }
    }
}
