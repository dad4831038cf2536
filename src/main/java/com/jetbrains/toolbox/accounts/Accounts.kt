/*
 * Data model for accounts and OAuth settings. Accounts form a sealed serializable hierarchy, so a
 * stored list keeps each subtype, and key decides which stored entry a new sign-in replaces.
 * AuthConfiguration carries one sign-in's URLs, parameters and code verifier; RefreshConfiguration
 * carries one token refresh.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.datamodel.*
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonObject

@Serializable
sealed class Account {
  abstract val id: String

  abstract val key: String
}

@Serializable
data class ToolboxEnterpriseAccount(
  override val id: String,
  val email: String,
  val fullName: String,
  val tbeServerUrl: String,
  val lastRefreshedAtSeconds: Long = 0,
  val refreshExpiresIn: Long? = null,
) : Account() {
  override val key get() = "$id@$tbeServerUrl"

  companion object {
    /**
     * Missing fields become empty through asText instead of failing.
     */
    fun fromUserDetails(json: String, baseUrl: String) = jsonx.parseToJsonElement(json).jsonObject.let {
      ToolboxEnterpriseAccount(it["id"].asText(), it["email"].asText(), it["name"].asText(), baseUrl)
    }
  }
}

interface ToolboxEnterpriseAccountProvider {
  val activeAccount: StateFlow<ToolboxEnterpriseAccount?>

  fun initiateLogin(config: TbeMachineConfig)
}

data class AuthConfiguration(
  val query: Map<String, String>, val tokenFormData: Map<String, String>, val authorizationUrl: String, val tokenUrl: String,
  val baseUrl: String, val codeChallenge: String, val codeVerifier: String, val contentType: RefreshConfiguration.ContentType,
  val shouldProcessErrors: Boolean = false,
)

data class RefreshConfiguration(val url: String, val headers: Map<String, String>, val formData: Map<String, String>?, val contentType: ContentType) {
  enum class ContentType { JSON, FORM }
}

@Serializable
data class OAuthSecureToken(val token: OAuth2Token) {
  /**
   * e.g. type Bearer with access token abc gives "Bearer abc".
   */
  val authorizationHeader get() = "${token.tokenType} ${token.accessToken}"

  fun updateFrom(newToken: OAuth2Token) = OAuthSecureToken(newToken)
}

open class TimeProvider {
  open fun nowInSeconds() = System.currentTimeMillis() / 1000
}
