/*
 * Reads enterprise.json from the data directory once; an absent file gives null, and exposing only
 * StateFlow keeps the value fixed afterwards.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.datamodel.jsonx
import java.nio.file.Path
import kotlin.io.path.*
import kotlinx.coroutines.flow.*

class EnterpriseConfigManager(dataDir: Path) {
  val solidConfig: StateFlow<TbeMachineConfig?> = MutableStateFlow(
    dataDir.resolve("enterprise.json").takeIf { it.exists() }?.let { jsonx.decodeFromString<TbeMachineConfig>(it.readText()) }
  )
}
