/*
 * Maps a modal-state transition onto window navigation: each modal kind opens its own screen, two
 * of them also show the window transparently, and returning to Normal navigates back. Any failure
 * is logged at debug level and swallowed, so a navigation error never reaches the state collector.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.demo.ToolboxWindow
import navigation.Screen
import org.tinylog.kotlin.Logger

internal class ModalStateHandler(
    private val window: ToolboxWindow
) {
    suspend fun handle(old: UIModalState, state: UIModalState) {
        try {
            when (state) {
                UIModalState.Normal -> {
                    // Going back only when leaving a modal state stops repeated Normal values from
                    // navigating back.
                    if (old != UIModalState.Normal) {
                        window.navigator.back(true)
                    }
                }

                is UIModalState.LicenseAgreement -> {
                    window.navigator.navigate(
                        Screen.LicenseAgreement(state.toolAndItem)
                    )
                }

                is UIModalState.FeedjetItem -> {
                    window.navigator.navigate(
                        Screen.ProposeInstall(state.feedItem)
                    )
                    // Feedjet proposals and enterprise-config proposals also bring the window up
                    // transparently, while license and progress screens only navigate.
                    window.show(transparent = true)
                }

                is UIModalState.Progress -> {
                    window.navigator.navigate(Screen.ModalAction(state.message))
                }

                is UIModalState.CandidateEnterpriseConfig -> {
                    window.navigator.navigate(
                        Screen.ProposeEnterpriseConfig(state.config)
                    )
                    window.show(transparent = true)
                }

                else -> {}
            }
        } catch (t: Throwable) {
            Logger.debug("Failed to switch window state: ${t.message}")
        }
    }
}
