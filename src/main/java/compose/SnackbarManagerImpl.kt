/*
 * Shows one snackbar at a time: the mutex queues callers, and current holds the visible info with
 * its pending answer for the UI. The finally block clears current even when the waiting caller is
 * cancelled.
 */
package compose

import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.SnackbarInfo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.*

class SnackbarManagerImpl {
  private val mutex = Mutex()

  val current = mutableStateOf<Pair<SnackbarInfo, CompletableDeferred<Boolean?>>?>(null)

  // Suspends until answered: true for the action, false for the second button, null when dismissed.
  suspend fun showSnackbar(info: SnackbarInfo): Boolean? = mutex.withLock {
    val answer = CompletableDeferred<Boolean?>()
    current.value = info to answer
    try { answer.await() } finally { current.value = null }
  }
}
