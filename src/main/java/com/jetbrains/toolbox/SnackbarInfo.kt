/*
 * Builds the texts for each kind of snackbar: the message, the main action label and an optional
 * second label. inAppNotification leaves the second label null, so ToolboxContent offers only OK
 * and Dismiss for it.
 */
package com.jetbrains.toolbox

data class SnackbarInfo(val message: String, val action: String, val secondary: String? = null) {
  companion object {
    fun updateError(error: String) = SnackbarInfo("Update failed: $error", "Retry", "Close")
    fun untrustedCertificate(certificate: CertificateInfo) =
      SnackbarInfo("Untrusted certificate ${certificate.subject}, SHA-256 ${certificate.id}", "Accept", "Reject")
    fun editProxySettings(proxyUrl: String) =
      SnackbarInfo("Proxy $proxyUrl requires credentials", "Disable proxy", "Proxy settings")
    fun inAppNotification(message: String) = SnackbarInfo(message, "OK")
  }
}
