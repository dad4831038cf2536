package com.jetbrains.toolbox

data class SnackbarInfo(val message: String, val action: String, val secondary: String? = null) {
  companion object {
    fun updateError(error: String) = SnackbarInfo("Update failed: $error", "Retry", "Close")
    fun untrustedCertificate(ctr: CertificateInfo) =
      SnackbarInfo("Untrusted certificate ${ctr.subject}, SHA-256 ${ctr.id}", "Accept", "Reject")
    fun editProxySettings(proxyUrl: String) =
      SnackbarInfo("Proxy $proxyUrl requires credentials", "Disable proxy", "Proxy settings")
    fun inAppNotification(message: String) = SnackbarInfo(message, "OK")
  }
}
