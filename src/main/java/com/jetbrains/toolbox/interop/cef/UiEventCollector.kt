/*
 * Reacts to each event from the shared UI event flow. start hands every event to a UiEventHandler
 * for the window, while run handles events itself. In run, a certificate prompt records the user's
 * accept or reject choice and then refreshes the application list, a proxy credentials request
 * either disables the proxy or opens its settings field, in-app notifications only show a
 * snackbar, and other events are ignored.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.demo.ToolboxWindow

import compose.SnackbarManagerImpl
import compose.components.form.FormFields

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

import navigation.Screen

/**
 * Collects UI events and shows the corresponding snackbar, or navigates to the relevant screen
 * to let the user handle the issue.
 */
internal class UiEventCollector(
    private val uiGlobalState: UIGlobalState,
    private val snackbarManager: SnackbarManagerImpl,
    private val certificateManager: CertificateManagerImpl,
    private val applicationManager: ApplicationManagerImpl,
    private val selfSettingsManager: SettingsManagerImpl,
    private val window: ToolboxWindow,
) {
    suspend fun start() {
        uiGlobalState.events.collect(UiEventHandler(window))
    }

    /**
     * collectLatest cancels the block for the previous event when a newer one arrives, so a
     * snackbar still awaiting an answer is abandoned and its outcome is never applied.
     */
    suspend fun CoroutineScope.run() {
        uiGlobalState.events.collectLatest { event ->
            when (event) {
                is UIEvent.UntrustedCertificatePrompt -> {
                    // a dismissed snackbar yields null: nothing to do then
                    val shouldAccept = snackbarManager.showSnackbar(SnackbarInfo.untrustedCertificate(event.certificate)) ?: return@collectLatest
                    // Both true and false are recorded, so a rejection is stored as well as an
                    // acceptance.
                    certificateManager.acceptCertificate(event.certificate.id, shouldAccept)
                    applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
                }
                // disable the proxy on confirmation, otherwise navigate to the proxy settings screen
                is UIEvent.ProxyCredentialsRequired -> {
                    val result = snackbarManager.showSnackbar(SnackbarInfo.editProxySettings(event.proxyUrl))
                    // Only an explicit true disables the proxy; false and a dismissed snackbar
                    // (null) both fall through to navigation.
                    when {
                        result == true -> { // disable proxy and update settings model
                            // update applies the copy as a compare-and-set on the state flow,
                            // changing only the enabled flag and keeping the other proxy settings.
                            selfSettingsManager.settings.update {
                                it.copy(proxy = it.proxy.copy(enabled = false))
                            }
                        }
                        else -> window.navigator.navigate(Screen.Settings(field = FormFields.Proxy))
                    }
                }
                is UIEvent.InAppNotification -> snackbarManager.showSnackbar(SnackbarInfo.inAppNotification(event.message))
                else -> Unit
            }
        }
    }
}
