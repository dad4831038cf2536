/*
 * jsonx maps camelCase properties to snake_case keys, ignores unknown keys and writes defaults, so
 * stored tokens always carry issued_at; asText yields a primitive's content, or empty for null.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.*
import kotlinx.serialization.json.*

@OptIn(ExperimentalSerializationApi::class)
val jsonx = Json {
  namingStrategy = JsonNamingStrategy.SnakeCase
  ignoreUnknownKeys = true
  encodeDefaults = true
}

fun JsonElement?.asText(): String = this?.jsonPrimitive?.content.orEmpty()

// issuedAt: ms, set on receipt
@Serializable
data class OAuth2Token(
  val accessToken: String,
  val refreshToken: String,
  val tokenType: String,
  val expiresIn: Long,
  val issuedAt: Long = System.currentTimeMillis(),
  val refreshExpiresIn: Long? = null,
)
