/*
 * Manages Toolbox Enterprise accounts on top of AccountProviderImpl, building login and refresh
 * settings from the configured server URL. When a token arrives, handle fetches the user profile
 * from that server, stamps refresh timing and stores the account with its token. activeAccount
 * combines the stored accounts with the live config, so callers see only the account for the
 * configured server. handle returns early unless authState holds a server URL, so the debug path
 * in init calls initiateLogin before handle.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.tinylog.kotlin.Logger
import java.util.concurrent.TimeUnit

/**
 * timeProvider is kept as a property because handle stamps new accounts with it, and
 * enterpriseConfigManager stays public alongside activeAccount.
 */
class ToolboxEnterpriseAccountProviderImpl(
  downloadManager: DownloadManager,
  keychain: Keychain,
  osIntegrationManager: OSIntegrationManager,
  notifications: Notifications,
  private val timeProvider: TimeProvider,
  val enterpriseConfigManager: EnterpriseConfigManager,
  statisticsManager: StatisticsManager,
  clientProvider: ClientProvider,
) : AccountProviderImpl<ToolboxEnterpriseAccount, OAuthSecureToken>(
  providerName = "Enterprise",
  realName = "Toolbox Enterprise",
  directoryName = "enterprise/auth",
  OAuthSecureToken.serializer(),
  keychain,
  downloadManager,
  osIntegrationManager,
  notifications,
  statisticsManager,
  FusEnums.Account.TBE,
  timeProvider,
  clientProvider
), ToolboxEnterpriseAccountProvider {

  // The account that belongs to the currently configured TBE server
  override val activeAccount: StateFlow<ToolboxEnterpriseAccount?> =
    enterpriseConfigManager.solidConfig.combine(accounts) { config, accountList ->
      accountList.firstOrNull { it.tbeServerUrl == config?.tbeServerUrl }
    }.stateIn(
      this,
      SharingStarted.Eagerly,
      null
    )

  /**
   * Runs during construction, so when the debug variable is set the constructing thread blocks on
   * network and coroutine work, and any failure below aborts construction.
   */
  init {
    // Snapshot builds can log in directly with a password grant against the server given in TBE_DEBUG_AUTH
    if (Build.isSNAPSHOT) {
      // If the variable is unset, the whole block is skipped and construction does nothing extra.
      System.getenv("TBE_DEBUG_AUTH")?.let { tbeUrl ->
        Logger.error("Querying TBE access token via $tbeUrl/auth/realms/toolbox/protocol/openid-connect/token...")

        val client = OkHttpClient.Builder().build()
        // newBuilder returns null when the path cannot be resolved against the URL, and the !!
        // then throws.
        val request = Request.Builder().url(
          tbeUrl.toHttpUrl().newBuilder("/auth/realms/toolbox/protocol/openid-connect/token")!!
            .build()
        ).post(
          FormBody.Builder()
            .add("client_id", "tbe-server")
            .add("username", "toolbox.admin")
            .add("password", "PASSWORD_PLACEHOLDER")
            .add("grant_type", "password")
            .build()
        ).build()

        val response = client.newCall(request).execute()

        // A non-2xx response throws IllegalArgumentException from require, carrying the response
        // in its message.
        require(response.isSuccessful) { "Request to $tbeUrl must be successful with TBE_DEBUG_AUTH, but was: $response" }
        // A missing body becomes an empty string, which fails JSON parsing instead of yielding an
        // empty object.
        val responseJson = jsonx.parseToJsonElement(response.body?.bytes()?.decodeToString() ?: "").jsonObject

        Logger.debug("Got debug tokens for TBE: ${responseJson.keys}")

        // Issued 15 minutes ago and already expired, so the refresh below is triggered
        val token = OAuth2Token(
          accessToken = responseJson["access_token"].asText(),
          refreshToken = responseJson["refresh_token"].asText(),
          tokenType = "Bearer",
          expiresIn = 1L,
          issuedAt = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(15L),
          refreshExpiresIn = 1L
        )

        // solidConfig must already hold a config, or !! throws, and error processing is switched
        // on only for this debug login.
        val config = createAuthConfiguration(enterpriseConfigManager.solidConfig.value!!)
          .copy(shouldProcessErrors = true)
        // The download session is the coroutine context, so requestUserDetails can look up
        // DownloadSession inside handle.
        runBlocking(downloadManager.createSession()) {
          initiateLogin(config)
          handle(token, config)
          refreshIfNeeded()
        }
      }
    }
  }

  /**
   * Refreshes post JSON to the account's own server under /api/login/refresh, with no extra
   * headers or form data.
   */
  override fun createRefreshConfiguration(account: ToolboxEnterpriseAccount) =
    RefreshConfiguration(
      url = "${account.tbeServerUrl}/api/login/refresh",
      headers = emptyMap(),
      formData = null,
      contentType = RefreshConfiguration.ContentType.JSON
    )

  /**
   * The merge of the new token into the stored one is delegated entirely to updateFrom.
   */
  override fun updateToken(
    previousToken: OAuthSecureToken,
    newToken: OAuth2Token
  ): OAuthSecureToken = previousToken.updateFrom(newToken)

  /**
   * Returns a new account rather than mutating it, storing the given time in the seconds field
   * unchanged.
   */
  override fun updateAccountTimestamp(
    account: ToolboxEnterpriseAccount,
    lastRefreshedAt: Long,
    refreshExpiresIn: Long?
  ) = account.copy(
    lastRefreshedAtSeconds = lastRefreshedAt,
    refreshExpiresIn = refreshExpiresIn
  )

  /**
   * Converts the token, fetches the profile, stamps refresh timing, stores the account, then ends
   * the pending login.
   */
  override suspend fun handle(
    token: OAuth2Token,
    authConfig: AuthConfiguration
  ) {
    val oauthToken = OAuthSecureToken(token)
    // With no server URL in authState, nothing is stored and the login is not cancelled.
    val tbeServerUrl = authState.value ?: return
    val baseDetails = requestUserDetails(oauthToken, tbeServerUrl)
    // The timestamp is in seconds, matching lastRefreshedAtSeconds and updateAccountTimestamp.
    val account = baseDetails.copy(
      lastRefreshedAtSeconds = timeProvider.nowInSeconds(),
      refreshExpiresIn = token.refreshExpiresIn
    )

    add(account, oauthToken, authConfig)
    // The login is cancelled only after add has stored the account.
    cancelLogin()

    Logger.info("Successfully logged in to Toolbox Enterprise as ${account.fullName} (${account.email}/${account.id})")
  }

  private suspend fun requestUserDetails(
    secureToken: OAuthSecureToken,
    baseUrl: String
  ): ToolboxEnterpriseAccount {
    // Needs a DownloadSession in the caller's coroutine context, and !! throws otherwise.
    val responseData = currentCoroutineContext()[DownloadSession]!!.getAsync(
      "$baseUrl/api/users/me",
      0L,
      null,
      authHeader = secureToken.authorizationHeader
    )

    // The second element of the response pair is the body, decoded as UTF-8 and parsed together
    // with the server URL.
    return ToolboxEnterpriseAccount.fromUserDetails(responseData.second.decodeToString(), baseUrl)
  }

  /**
   * All endpoints derive from the configured server URL, with source=toolbox added as a query
   * parameter.
   */
  private fun createAuthConfiguration(config: TbeMachineConfig): AuthConfiguration {
    val baseUrl = config.tbeServerUrl

    return AuthConfiguration(
      query = mapOf("source" to "toolbox"),
      tokenFormData = mapOf(),
      authorizationUrl = "${baseUrl}/api/login",
      tokenUrl = "${baseUrl}/api/login/token",
      baseUrl = baseUrl,
      codeChallenge = "challenge",
      codeVerifier = "verifier",
      contentType = RefreshConfiguration.ContentType.JSON
    )
  }

  /**
   * Lets callers start a login from a machine config without building an AuthConfiguration
   * themselves.
   */
  override fun initiateLogin(config: TbeMachineConfig) {
    initiateLogin(createAuthConfiguration(config))
  }

  /**
   * Returns null for accounts of any other type instead of throwing.
   */
  override fun tryCast(account: Account): ToolboxEnterpriseAccount? = account as? ToolboxEnterpriseAccount
}
