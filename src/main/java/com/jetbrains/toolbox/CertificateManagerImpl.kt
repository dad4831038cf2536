/*
 * ClientProvider installs this as the trust manager of every HTTP client. The platform check runs
 * first. Only when it rejects the chain is the leaf certificate identified, by the SHA-256 hex of
 * its encoding, and the answer that acceptCertificate stored for that id then decides.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.util.sha256
import java.security.KeyStore
import java.security.cert.*
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.*

data class CertificateInfo(val subject: String, val id: String)

// Trusts what the system or the user trusts; asks the user once about any other certificate.
class CertificateManagerImpl(private val uiGlobalState: UIGlobalState) : X509TrustManager {
  private val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    .apply { init(null as KeyStore?) }.trustManagers[0] as X509TrustManager
  private val answers = ConcurrentHashMap<String, Boolean>()
  // Ids already announced; a later failure on the same unanswered or rejected certificate throws
  // without another prompt.
  private val prompted = ConcurrentHashMap.newKeySet<String>()

  fun acceptCertificate(id: String, accept: Boolean) = answers.put(id, accept)

  override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
    try {
      system.checkServerTrusted(chain, authType)
    } catch (e: CertificateException) {
      val certificate = CertificateInfo(chain[0].subjectX500Principal.name, chain[0].encoded.sha256())
      // Only an explicit true passes; false or no answer falls through to the rethrow.
      if (answers[certificate.id] == true) return
      if (prompted.add(certificate.id)) uiGlobalState.events.tryEmit(UIEvent.UntrustedCertificatePrompt(certificate))
      throw e
    }
  }

  override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit

  override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
}
