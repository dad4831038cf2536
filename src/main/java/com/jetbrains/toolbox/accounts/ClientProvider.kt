/*
 * Builds HTTP clients from one shared base. The base's TLS trusts through CertificateManagerImpl,
 * and its proxy authenticator emits ProxyCredentialsRequired and returns null, so the request
 * fails rather than retrying with credentials. Each read of client copies the base with the proxy
 * from the settings of that moment.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.*
import java.net.*
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

class ClientProvider(
  private val settingsManager: SettingsManagerImpl,
  certificateManager: CertificateManagerImpl,
  uiGlobalState: UIGlobalState,
) {
  private val proxy get() = settingsManager.settings.value.proxy

  private val base = OkHttpClient.Builder()
    .sslSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(certificateManager), null) }.socketFactory, certificateManager)
    .proxyAuthenticator { _, _ ->
      uiGlobalState.events.tryEmit(UIEvent.ProxyCredentialsRequired(proxy.url))
      null
    }
    .build()

  val client get() = base.newBuilder()
    .proxy(if (proxy.enabled) proxy.url.toHttpUrl().let { Proxy(Proxy.Type.HTTP, InetSocketAddress(it.host, it.port)) } else Proxy.NO_PROXY)
    .build()
}
