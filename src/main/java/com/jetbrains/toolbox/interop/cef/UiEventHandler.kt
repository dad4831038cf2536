/*
 * Applies window-level UI events to the Toolbox window by showing it, hiding and disposing it, or
 * switching to the Services tab; other events are ignored.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.demo.ToolboxWindow
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

internal class UiEventHandler(
    private val window: ToolboxWindow
) : FlowCollector<UIEvent> {
    override suspend fun emit(value: UIEvent) {
        when (value) {
            UIEvent.ShowWindow -> window.show()

            UIEvent.HideAndDisposeWindow -> window.hideAndDispose()

            UIEvent.SwitchToServicesTab -> {
                // Only a tab-switch failure is caught and logged; errors from show or
                // hideAndDispose propagate to the flow's collector.
                try {
                    window.navigator.changeTab(Tab.Services)
                } catch (t: Throwable) {
                    Logger.error(t, "Failed to switch to Service tab")
                }
            }

            else -> {}
        }
    }
}
