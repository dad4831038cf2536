package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.SnackbarInfo
import compose.SnackbarManagerImpl

internal class ProgressErrorReporter(
    private val progress: ActionProgress,
    private val snackbarManager: SnackbarManagerImpl,
    private val applicationManager: ApplicationManagerImpl
) {
    // Once the progress finishes with an error, shows it in a snackbar; confirming it refreshes the application list.
    suspend fun report() {
        // Suspends until the progress ends, so the error is read from its final state.
        progress.awaitFinish()
        progress.state.value.error?.let {
            // An empty error shows nothing, and the list is refreshed only when showSnackbar
            // returns true; a null result counts as not confirmed.
            if (it.isNotEmpty() && snackbarManager.showSnackbar(SnackbarInfo.updateError(it)) == true) {
                applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
            }
        }
    }
}
