package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.demo.ToolboxWindow

internal class UiEventCollector(
    private val uiGlobalState: UIGlobalState,
    private val window: ToolboxWindow
) {
    suspend fun start() {
        // Events are handled one at a time, in order.
        uiGlobalState.events.collect(UiEventHandler(window))
    }
}
