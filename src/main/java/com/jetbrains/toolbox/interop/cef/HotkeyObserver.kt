package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.SettingsManagerImpl

import kotlinx.coroutines.CoroutineScope

/**
 * Observes settings changes and applies the configured UI hotkey via [GlobalHotkey].
 */
internal class HotkeyObserver(
    private val selfSettingsManager: SettingsManagerImpl,
    private val globalHotkey: GlobalHotkey,
) {
    suspend fun CoroutineScope.run() {
        // Applies the hotkey for every emitted settings value, even when it is unchanged.
        selfSettingsManager.settings.collect {
            globalHotkey.setHotkey(it.ui.hotkey)
        }
    }
}
