/*
 * End-to-end tests that build the app on a temporary data directory against loopback HTTP servers.
 * test writes the settings files and runs the block on the main dispatcher within 60 s. In that
 * run, openUrl fetches the URL on a new thread instead of opening a browser, and the clock is
 * shifted by clock seconds. Helpers poll, answer snackbars and sign in.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.*
import com.jetbrains.toolbox.UIEvent.*
import com.jetbrains.toolbox.UIModalState.*
import com.jetbrains.toolbox.accounts.TimeProvider
import com.sun.net.httpserver.*
import java.awt.*
import java.awt.event.MouseEvent
import java.net.*
import kotlin.io.path.*
import kotlin.test.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import navigation.Screen
import okhttp3.*
import okhttp3.tls.*
import stubs.EnterpriseServer

class ToolboxTest {
  /**
   * There is one instance per test method, so a second test call in the same method sees the files
   * the first left behind.
   */
  private val dir = createTempDirectory()
  private var clock = 0L
  private fun <S : HttpServer> S.start(body: String) = apply {
    bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    // An empty body answers 407, letting the server act as a proxy that demands credentials;
    // anything else is served with 200.
    createContext("/") { it.sendResponseHeaders(if (body == "") 407 else 200, 0); it.responseBody.use { out -> out.write(body.toByteArray()) } }
    start()
  }
  private val feed = HttpServer.create().start("""["IDE"]""")
  private fun HttpServer.url() = "http${if (this is HttpsServer) "s" else ""}://127.0.0.1:${address.port}/"
  private fun users(line: String) = EnterpriseServer(createTempFile().apply { writeText(line) }).apply { server.start() }
  private fun keychain() = dir.resolve("keychain/enterprise/auth").readText()

  /**
   * more is spliced into settings.json as extra members; enterprise.json is written only when
   * server is given, so an earlier one stays.
   */
  private fun test(feedUrl: String = feed.url(), server: String? = null, more: String = "", block: suspend Toolbox.() -> Unit) {
    dir.resolve("settings.json").writeText("""{"applications_feed_url":"$feedUrl"$more}""")
    server?.let { dir.resolve("enterprise.json").writeText("""{"tbe_server_url":"$it"}""") }
    runBlocking(Dispatchers.Main) {
      withTimeout(60_000) {
        Toolbox(dir, object : OSIntegrationManager() {
          override fun openUrl(url: String) = Thread { OkHttpClient().newCall(Request.Builder().url(url).build()).execute().close() }.start()
        }, object : TimeProvider() { override fun nowInSeconds() = super.nowInSeconds() + clock }).block()
      }
    }
  }
  private suspend fun until(condition: () -> Boolean) { while (!condition()) delay(50) }
  private suspend fun Toolbox.shown() = until { window.window?.isVisible == true }
  private suspend fun Toolbox.answer(text: String, value: Boolean?) { // dismisses other snackbars
    // Any other snackbar seen meanwhile is answered null, which lets the next queued one appear.
    until { snackbarManager.current.value?.let { (info, answer) -> (text in info.message).also { if (!it) answer.complete(null) } } == true }
    snackbarManager.current.value!!.second.complete(value)
  }
  private suspend fun Toolbox.signIn(url: String) {
    accountProvider.initiateLogin(TbeMachineConfig(url))
    accountProvider.accounts.first { it.any { it.tbeServerUrl == url } }
    accountProvider.authState.first { it == null }
  }

  /**
   * The same user on two servers gives two accounts. The test expects the active one to follow
   * enterprise.json: server one first, then server two after a restart.
   */
  @Test fun signInKeepsAnAccountPerServer() {
    val one = users("ann:pw:Ann Lee:ann@x.org")
    val two = users("ann:pw:Ann Two:ann@y.org")
    test(server = one.url) {
      signIn(one.url)
      signIn(two.url)
      assertEquals(listOf("1", "ann@x.org", "Ann Lee"), accountProvider.activeAccount.first { it != null }!!.run { listOf(id, email, fullName) })
    }
    test(server = two.url) { assertEquals("Ann Two", accountProvider.activeAccount.first { it != null }!!.fullName) }
  }

  /**
   * With the real clock the stored token stays unchanged. 400 s later it is refreshed, and the new
   * refresh time comes from the shifted clock, hence it exceeds now plus 390.
   */
  @Test fun expiredTokensAreRefreshed() {
    val server = users("ann:pw:Ann Lee:ann@x.org")
    test(server = server.url) {
      signIn(server.url)
      val signedIn = keychain()
      accountProvider.refreshIfNeeded()
      assertEquals(signedIn, keychain())
      clock = 400
      accountProvider.refreshIfNeeded()
      assertNotEquals(signedIn, keychain())
      assertTrue(accountProvider.accounts.value[0].lastRefreshedAtSeconds > System.currentTimeMillis() / 1000 + 390)
    }
  }

  @Test fun debugSignInAtStart() {
    val env = System.getenv().javaClass.getDeclaredField("m").apply { isAccessible = true }.get(System.getenv()) as MutableMap<String, String>
    val server = users("toolbox.admin:PASSWORD_PLACEHOLDER:Admin:admin@x.org")
    env["TBE_DEBUG_AUTH"] = server.url
    try {
      // There is no signIn call: the test expects the account to exist from startup, with a 300 s
      // token lifetime stored.
      test(server = server.url) { assertEquals("Admin", accountProvider.accounts.value.single().fullName) }
      assertContains(keychain(), "\"expires_in\":300")
    } finally {
      env.remove("TBE_DEBUG_AUTH")
    }
  }

  /**
   * Needs xdotool and an X display; the key press repeats until the registered hotkey has shown
   * the window.
   */
  @Test fun hotkeyShowsTheWindow() = test(more = ""","ui":{"hotkey":"ctrl shift T"}""") {
    until {
      ProcessBuilder("xdotool", "key", "ctrl+shift+t").start().waitFor()
      window.window?.isVisible == true
    }
  }

  /**
   * Each modal state is expected to push its matching screen, with FeedjetItem on a transparent
   * window, and Normal is expected to clear the stack.
   */
  @Test fun modalStatesNavigate() = test {
    val screens = window.navigator.screens
    uiGlobalState.state.value = LicenseAgreement("IDE")
    until { screens.lastOrNull() == Screen.LicenseAgreement("IDE") }
    uiGlobalState.state.value = FeedjetItem("news")
    until { screens.lastOrNull() == Screen.ProposeInstall("news") }
    assertTrue(window.window!!.isTransparent)
    uiGlobalState.state.value = Normal
    until { screens.isEmpty() }
  }

  /**
   * The startup fetch to the port 9 URL is expected to fail with an error snackbar. Settings point
   * at the working feed before Retry, so the retried refresh loads IDE.
   */
  @Test fun failedRefreshShowsAnErrorWhoseRetryReloads() = test("http://127.0.0.1:9/") {
    until { snackbarManager.current.value != null }
    settingsManager.settings.update { it.copy(applicationsFeedUrl = feed.url()) }
    answer("Update failed", true)
    applicationManager.applications.first { it == listOf("IDE") }
  }

  @Test fun clickOnTrayIconShowsWindowThere() = test {
    // A synthetic click with screen point (300, 200) goes to the last tray icon's listeners; the
    // window must open there.
    SystemTray.getSystemTray().trayIcons.last().mouseListeners
      .forEach { it.mouseClicked(MouseEvent(Canvas(), MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 300, 200, 1, false, 1)) }
    shown()
    assertEquals(Point(300, 200), window.window!!.location)
  }

  @Test fun untrustedCertificateIsAskedAboutOnce() {
    val https = HttpsServer.create().apply {
      httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder()
        .heldCertificate(HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()).build().sslContext())
    }.start("""["Secure IDE"]""")
    test(https.url()) {
      answer("Untrusted certificate", true)
      applicationManager.applications.first { it == listOf("Secure IDE") }
    }
  }

  /**
   * The proxy answers 407, so the authenticator's event raises a prompt. Disable proxy must store
   * enabled false, after which a user refresh reaches the feed directly.
   */
  @Test fun proxyAskingForCredentialsIsDisabled() = test(more = ""","proxy":{"enabled":true,"url":"${HttpServer.create().start("").url()}"}""") {
    answer("requires credentials", true)
    until { "\"enabled\":false" in dir.resolve("settings.json").readText() }
    applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
    applicationManager.applications.first { it == listOf("IDE") }
  }

  @Test fun windowEvents() = test {
    uiGlobalState.events.emit(ShowWindow)
    shown()
    uiGlobalState.events.emit(HideAndDisposeWindow)
    until { window.window == null }
    uiGlobalState.events.emit(ShowWindow)
    shown()
    uiGlobalState.events.emit(SwitchToServicesTab)
    until { window.navigator.tab == Tab.Services }
  }

  @Test fun draggedRowsAreDroppedWhereReleased() = test("http://127.0.0.1:9/") {
    applicationManager.applications.value = listOf("A", "B", "C")
    ImageComposeScene(200, 300) { ToolsTab(applicationManager) }.run {
      // Each drag presses in the first row and releases near the bottom, moving the top item last:
      // [A, B, C] becomes [B, C, A], then [C, A, B].
      repeat(2) {
        render()
        sendPointerEvent(PointerEventType.Press, Offset(50f, 10f))
        for (y in 30..290 step 20) sendPointerEvent(PointerEventType.Move, Offset(50f, y.toFloat())).also { render() }
        sendPointerEvent(PointerEventType.Release, Offset(50f, 290f))
        render()
      }
    }
    assertEquals(listOf("C", "A", "B"), applicationManager.applications.value)
  }
}
