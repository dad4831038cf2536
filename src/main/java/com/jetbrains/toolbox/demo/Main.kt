/*
 * Wires the app together by hand and starts it. Objects are built in dependency order, from UI
 * state through settings, trust, HTTP clients and downloads to the account provider, so each
 * constructor gets finished collaborators. init starts every collector before scheduling the first
 * feed refresh, then polls token refresh each minute. main creates the data directory, shows the
 * window from the UI scope and parks the main thread.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.*
import com.jetbrains.toolbox.accounts.*
import com.jetbrains.toolbox.enterprise.*
import com.jetbrains.toolbox.interop.cef.*
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.SnackbarManagerImpl
import java.nio.file.Path
import kotlin.io.path.*
import kotlinx.coroutines.*
import unnamed.TrayIcon

/**
 * The browser opener and the clock are parameters so tests can replace them.
 */
class Toolbox(dataDir: Path, osIntegrationManager: OSIntegrationManager = OSIntegrationManager(), timeProvider: TimeProvider = TimeProvider()) {
  val uiGlobalState = UIGlobalState()
  val settingsManager = SettingsManagerImpl(dataDir, uiGlobalState)
  val certificateManager = CertificateManagerImpl(uiGlobalState)
  val clientProvider = ClientProvider(settingsManager, certificateManager, uiGlobalState)
  val downloadManager = DownloadManager(clientProvider)
  val progressManager = ProgressManager()
  val applicationManager = ApplicationManagerImpl(uiGlobalState, settingsManager, downloadManager, progressManager)
  val snackbarManager = SnackbarManagerImpl()
  val accountProvider = ToolboxEnterpriseAccountProviderImpl(
    downloadManager, Keychain(dataDir.resolve("keychain")), osIntegrationManager, Notifications(uiGlobalState),
    timeProvider, EnterpriseConfigManager(dataDir), StatisticsManager(), clientProvider,
  )
  val window = ToolboxWindow { ToolboxContent(it, this) }
  val trayIcon = TrayIcon { uiGlobalState.launch { with(TrayIconLocationUpdater(this@TrayIcon, window)) { run() } } }

  init {
    val uiEventCollector = UiEventCollector(uiGlobalState, snackbarManager, certificateManager, applicationManager, settingsManager, window)
    // Subscribes before anything is emitted.
    fun collect(block: suspend CoroutineScope.() -> Unit) = uiGlobalState.launch(start = CoroutineStart.UNDISPATCHED, block = block)
    collect { with(HotkeyObserver(settingsManager, GlobalHotkey(uiGlobalState))) { run() } }
    collect { ModalStateCollector(uiGlobalState, window).start() }
    collect { ProgressCollector(progressManager, uiGlobalState, snackbarManager, applicationManager).start() }
    collect { with(uiEventCollector) { run() } }
    collect { uiEventCollector.start() }
    applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.STARTUP)
    // refreshIfNeeded runs first, then a 60 s pause; the loop ends only with the provider's scope.
    accountProvider.launch { while (true) accountProvider.refreshIfNeeded().also { delay(60_000) } }
  }
}

fun main() {
  // TOOLBOX_DATA overrides the data directory, else .toolbox-demo under the user's home is used;
  // createDirectories also makes missing parents.
  val toolbox = Toolbox(Path(System.getenv("TOOLBOX_DATA") ?: "${System.getProperty("user.home")}/.toolbox-demo").createDirectories())
  toolbox.uiGlobalState.launch { toolbox.window.show() }
  runBlocking { awaitCancellation() }
}
