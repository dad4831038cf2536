/*
 * Loads settings.json into a state flow, or defaults when the file is absent, and writes every
 * later value back as JSON. The writer starts undispatched, so it subscribes before the
 * constructor returns. onChange skips the initial value, so loading alone never rewrites the file.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.util.onChange
import java.nio.file.Path
import kotlin.io.path.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.Serializable

@Serializable
data class Settings(val ui: UiSettings = UiSettings(), val proxy: ProxySettings = ProxySettings(), val applicationsFeedUrl: String = "")

@Serializable
data class UiSettings(val hotkey: String? = null)

@Serializable
data class ProxySettings(val enabled: Boolean = false, val url: String = "")

class SettingsManagerImpl(dataDir: Path, scope: CoroutineScope) {
  private val file = dataDir.resolve("settings.json")
  /**
   * A present but malformed file throws here; keys missing from it take the defaults above.
   */
  val settings = MutableStateFlow(if (file.exists()) jsonx.decodeFromString<Settings>(file.readText()) else Settings())

  init {
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
      settings.onChange { _, new -> file.writeText(jsonx.encodeToString(new)) }
    }
  }
}
