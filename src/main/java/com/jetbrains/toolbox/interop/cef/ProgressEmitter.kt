/*
 * For each progress from the collected flow, starts a separate coroutine in the UI global state's
 * scope that waits for the progress to finish and reports its error.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import compose.SnackbarManagerImpl
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ProgressEmitter(
    private val uiGlobalState: UIGlobalState,
    private val snackbarManager: SnackbarManagerImpl,
    private val applicationManager: ApplicationManagerImpl
) : FlowCollector<ActionProgress> {
    override suspend fun emit(value: ActionProgress) {
        // Launching instead of awaiting keeps emit from holding up the flow until this progress
        // finishes.
        uiGlobalState.launch {
            ProgressErrorReporter(
                progress = value,
                snackbarManager = snackbarManager,
                applicationManager = applicationManager
            ).report()
        }
    }
}
