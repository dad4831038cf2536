/*
 * Feeds each action progress published by the progress manager into a ProgressEmitter, which
 * reports that progress's error once it finishes.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.UIGlobalState
import compose.SnackbarManagerImpl

internal class ProgressCollector(
    private val progressManager: ProgressManager,
    private val uiGlobalState: UIGlobalState,
    private val snackbarManager: SnackbarManagerImpl,
    private val applicationManager: ApplicationManagerImpl
) {
    suspend fun start() {
        // collect suspends for as long as the progress flow runs, so start occupies its caller's
        // coroutine.
        progressManager.progresses.collect(
            ProgressEmitter(
                uiGlobalState = uiGlobalState,
                snackbarManager = snackbarManager,
                applicationManager = applicationManager,
            )
        )
    }
}
