/*
 * Keeps the application list and refreshes it as a progress-tracked action that downloads the feed
 * named in settings and decodes the body as a JSON array of strings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.jsonx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

enum class ModelUpdateReason { STARTUP, USER_REQUEST }

class ApplicationManagerImpl(
  private val scope: CoroutineScope,
  private val settingsManager: SettingsManagerImpl,
  private val downloadManager: DownloadManager,
  private val progressManager: ProgressManager,
) {
  val applications = MutableStateFlow(emptyList<String>())

  fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) =
    progressManager.run(scope) {
      // Offset 0 and a null checksum fetch the whole body unverified; any failure is caught by
      // ProgressManager and becomes the action's error text.
      val feed = downloadManager.createSession().getAsync(settingsManager.settings.value.applicationsFeedUrl, 0L, null)
      applications.value = jsonx.decodeFromString(feed.second.decodeToString())
    }
}
