// Stand-in for the system's secret store: one file per key under a folder.
package com.jetbrains.toolbox

import java.nio.file.Path
import kotlin.io.path.*

class Keychain(private val folder: Path) {
  fun read(key: String): String? = folder.resolve(key).takeIf { it.exists() }?.readText()

  fun write(key: String, value: String) {
    folder.resolve(key).also { it.parent.createDirectories() }.writeText(value)
  }
}
