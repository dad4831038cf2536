/*
 * Runs actions with tracked progress: each call announces a new ActionProgress on a buffered flow
 * and launches the action in the given scope. It then marks the progress finished with the
 * failure's message, or with the throwable's toString when that message is null.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

class ActionProgress {
  data class State(val finished: Boolean = false, val error: String? = null)

  val state = MutableStateFlow(State())

  // Suspends until the state reports finished, and returns at once if it already has.
  suspend fun awaitFinish() = state.first { it.finished }
}

class ProgressManager {
  val progresses = MutableSharedFlow<ActionProgress>(extraBufferCapacity = 64)

  fun run(scope: CoroutineScope, action: suspend () -> Unit) {
    val progress = ActionProgress()
    progresses.tryEmit(progress)
    scope.launch {
      val error = runCatching { action() }.exceptionOrNull()
      progress.state.value = ActionProgress.State(true, error?.let { it.message ?: it.toString() })
    }
  }
}
