package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.demo.ToolboxWindow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import unnamed.TrayIcon

/**
 * Waits briefly, then shows the window at the location of the tray icon.
 */
internal class TrayIconLocationUpdater(
    private val trayIcon: TrayIcon,
    private val window: ToolboxWindow,
) {
    /**
     * Runs once per call and shows the window at most once.
     */
    suspend fun CoroutineScope.run() {
        delay(500) // wait before querying the tray icon location
        trayIcon.withLocation { window.show(it) }
    }
}
