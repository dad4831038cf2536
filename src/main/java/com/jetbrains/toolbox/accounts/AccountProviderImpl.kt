/*
 * Generic account store for an OAuth provider: account and token pairs live as one JSON list in
 * the keychain, sign-in is an authorization-code flow redirected to a loopback server, and expired
 * tokens are refreshed. Subclasses cast stored accounts, build refresh requests, merge tokens and
 * finish sign-in in handle. Every change goes through save, which rewrites the whole list and
 * republishes accounts.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.*
import com.jetbrains.toolbox.datamodel.*
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.sun.net.httpserver.HttpServer
import java.net.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.*
import okhttp3.*
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger

abstract class AccountProviderImpl<A : Account, T : OAuthSecureToken>(
  val providerName: String,
  val realName: String,
  private val directoryName: String,
  tokenSerializer: KSerializer<T>,
  private val keychain: Keychain,
  private val downloadManager: DownloadManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val notifications: Notifications,
  private val statisticsManager: StatisticsManager,
  private val fusAccount: FusEnums.Account,
  private val timeProvider: TimeProvider,
  private val clientProvider: ClientProvider,
) : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO) {
  private val storage = ListSerializer(PairSerializer(Account.serializer(), tokenSerializer))
  /**
   * Entries that tryCast rejects are dropped here and are not written back by save; no keychain
   * entry means an empty list.
   */
  private var entries = keychain.read(directoryName)?.let { jsonx.decodeFromString(storage, it) }.orEmpty()
    .mapNotNull { (account, token) -> tryCast(account)?.let { it to token } }
  val accounts = MutableStateFlow(entries.map { it.first })
  val authState = MutableStateFlow<String?>(null)
  private var redirectServer: HttpServer? = null

  abstract fun tryCast(account: Account): A?
  abstract fun createRefreshConfiguration(account: A): RefreshConfiguration
  abstract fun updateToken(previousToken: T, newToken: OAuth2Token): T
  abstract fun updateAccountTimestamp(account: A, lastRefreshedAt: Long, refreshExpiresIn: Long?): A
  abstract suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration)

  /**
   * Starts a fresh sign-in: any earlier one is cancelled, a loopback server on a free port waits
   * for the redirect, and the browser opens the authorization URL with the code challenge and that
   * redirect URI.
   */
  fun initiateLogin(config: AuthConfiguration) {
    cancelLogin()
    authState.value = config.baseUrl
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val redirectUri = "http://127.0.0.1:${server.address.port}/"
    server.createContext("/") { exchange ->
      val code = "$redirectUri${exchange.requestURI}".toHttpUrl().queryParameter("code")
      // Length -1 sends no body; the browser is answered before the token exchange starts.
      exchange.sendResponseHeaders(204, -1)
      exchange.close()
      if (code != null) launch {
        val signedIn = reportErrors("sign-in", config.shouldProcessErrors) {
          val data = mapOf("code" to code, "code_verifier" to config.codeVerifier, "redirect_uri" to redirectUri)
          val token = post(config.tokenUrl, data + config.tokenFormData, config.contentType, emptyMap())
          withContext(downloadManager.createSession()) { handle(token, config) }
        }
        // On failure the server is stopped and authState is cleared; success leaves both unchanged
        // here.
        if (!signedIn) cancelLogin()
      }
    }
    server.start()
    redirectServer = server
    val query = config.query + mapOf("code_challenge" to config.codeChallenge, "redirect_uri" to redirectUri)
    osIntegrationManager.openUrl(config.authorizationUrl.toHttpUrl().newBuilder().apply { query.forEach(::addQueryParameter) }.build().toString())
  }

  fun cancelLogin() {
    redirectServer?.stop(0)
    redirectServer = null
    authState.value = null
  }

  fun add(account: A, token: T, config: AuthConfiguration) {
    save(account, token)
    statisticsManager.logEvent(fusAccount, "$providerName sign-in at ${config.baseUrl}")
  }

  /**
   * Refreshes a token once its issue time in seconds plus expiresIn is no longer ahead of now;
   * e.g. issuedAt 1_000_000 ms with expiresIn 300 gives 1300, so the token is due from second
   * 1300. A failure is only logged, and the loop goes on.
   */
  suspend fun refreshIfNeeded() = entries.forEach { (account, token) ->
    if (token.token.issuedAt / 1000 + token.token.expiresIn > timeProvider.nowInSeconds()) return@forEach
    reportErrors("token refresh", false) {
      val config = createRefreshConfiguration(account)
      val data = mapOf("refresh_token" to token.token.refreshToken) + config.formData.orEmpty()
      val newToken = post(config.url, data, config.contentType, config.headers)
      save(updateAccountTimestamp(account, timeProvider.nowInSeconds(), newToken.refreshExpiresIn), updateToken(token, newToken))
    }
  }

  /**
   * Synchronized because sign-in and refresh coroutines call it on different IO threads. The entry
   * with the same key is replaced by the new one, appended last, and then the list is written and
   * published.
   */
  @Synchronized private fun save(account: A, token: T) {
    entries = entries.filter { it.first.key != account.key } + (account to token)
    keychain.write(directoryName, jsonx.encodeToString(storage, entries))
    accounts.value = entries.map { it.first }
  }

  /**
   * Returns true when action completes; an Exception is logged, notified only if
   * shouldProcessErrors is set, and returned as false.
   */
  private suspend fun reportErrors(what: String, shouldProcessErrors: Boolean, action: suspend () -> Unit) = try {
    action()
    true
  } catch (e: Exception) {
    Logger.warn(e, "$realName $what failed")
    if (shouldProcessErrors) notifications.notify("$realName $what failed: ${e.message}")
    false
  }

  private fun post(url: String, data: Map<String, String>, contentType: RefreshConfiguration.ContentType, headers: Map<String, String>): OAuth2Token {
    val body = when (contentType) {
      RefreshConfiguration.ContentType.JSON -> jsonx.encodeToString(data).toRequestBody("application/json".toMediaType())
      RefreshConfiguration.ContentType.FORM -> FormBody.Builder().apply { data.forEach(::add) }.build()
    }
    clientProvider.client.newCall(Request.Builder().url(url).apply { headers.forEach(::header) }.post(body).build()).execute().use {
      check(it.isSuccessful) { "POST $url: ${it.code} ${it.message}" }
      return jsonx.decodeFromString(it.body!!.string())
    }
  }
}
