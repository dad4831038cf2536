/*
 * onChange passes each value with its predecessor and skips the first; e.g. 1, 2, 3 gives (1, 2),
 * then (2, 3). sha256 gives lowercase hex.
 */
package com.jetbrains.toolbox.util

import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow

suspend fun <T> Flow<T>.onChange(action: suspend (old: T, new: T) -> Unit) {
  var old: T? = null
  var first = true
  collect {
    @Suppress("UNCHECKED_CAST")
    if (!first) action(old as T, it)
    first = false
    old = it
  }
}

fun ByteArray.sha256(): String = MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }
