/*
 * Swing window and Compose screens. show builds the window lazily, and closing or hideAndDispose
 * disposes it. The next show therefore builds a new window at default size, while the navigator,
 * and with it the tab and screen stack, survives. ToolboxContent draws the tabs, the top
 * navigation screen as a full overlay with Back, and the current snackbar, whose buttons complete
 * its pending answer. ToolsTab reorders the application list by dragging rows.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material.*
import androidx.compose.material.Tab as TabButton
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.*
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseAccountProviderImpl
import compose.components.dragAndDrop.*
import java.awt.Point
import java.awt.event.*
import kotlinx.coroutines.flow.update
import navigation.Navigator

// Used on the Swing thread.
class ToolboxWindow(private val content: @Composable (Navigator) -> Unit) {
  val navigator = Navigator()
  var window: ComposeWindow? = null

  /**
   * transparent only matters when a new window is built; otherwise show just moves and reveals the
   * existing one.
   */
  fun show(location: Point? = null, transparent: Boolean = false) {
    val shown = window ?: ComposeWindow().also {
      window = it
      // Undecoration can only change before the window is first displayed, so these settings
      // precede isVisible.
      it.isUndecorated = transparent
      it.isTransparent = transparent
      it.setSize(480, 560)
      it.addWindowListener(object : WindowAdapter() {
        // Closing disposes rather than hides, so window becomes null and the next show starts
        // over.
        override fun windowClosing(e: WindowEvent) = hideAndDispose()
      })
      it.setContent { content(navigator) }
    }
    location?.let { shown.location = it }
    shown.isVisible = true
  }

  fun hideAndDispose() {
    window?.dispose()
    window = null
  }
}

@Composable
fun ToolboxContent(navigator: Navigator, toolbox: Toolbox) = with(toolbox) {
  MaterialTheme { Surface { Column {
    // The selected index is the Tab ordinal.
    TabRow(navigator.tab.ordinal) {
      Tab.entries.forEach { TabButton(navigator.tab == it, { navigator.changeTab(it) }, text = { Text(it.name) }) }
    }
    Box(Modifier.weight(1f)) {
      if (navigator.tab == Tab.Tools) ToolsTab(applicationManager) else ServicesTab(accountProvider)
      navigator.screens.lastOrNull()?.let {
        Surface(Modifier.fillMaxSize()) { Column { Text("$it"); Button({ navigator.back(false) }) { Text("Back") } } }
      }
    }
    snackbarManager.current.value?.let { (info, answer) ->
      val colors = ButtonDefaults.textButtonColors(contentColor = SnackbarDefaults.primaryActionColor)
      Snackbar(action = { TextButton({ answer.complete(true) }, colors = colors) { Text(info.action) } }) {
        Row {
          Text(info.message, Modifier.weight(1f))
          info.secondary?.let { TextButton({ answer.complete(false) }, colors = colors) { Text(it) } }
          TextButton({ answer.complete(null) }, colors = colors) { Text("Dismiss") }
        }
      }
    }
  } } }
}

@Composable
fun ToolsTab(applicationManager: ApplicationManagerImpl) {
  val applications by applicationManager.applications.collectAsState()
  DragAndDropContainer(applications.size, { from, to ->
    applicationManager.applications.update { it.toMutableList().apply { add(to, removeAt(from)) } }
  }) {
    Column {
      applications.forEachIndexed { index, name ->
        key(name) {
          DragTarget(index) { Text(name, Modifier.fillMaxWidth().background(if (it) Color.Cyan else Color.White).padding(12.dp)) }
        }
      }
    }
  }
}

@Composable
fun ServicesTab(accountProvider: ToolboxEnterpriseAccountProviderImpl) {
  val account by accountProvider.activeAccount.collectAsState()
  val config = accountProvider.enterpriseConfigManager.solidConfig.value
  // Shows the signed-in account first, else a sign-in button for the configured server, else a
  // placeholder text.
  account?.let { Text("Signed in to ${it.tbeServerUrl} as ${it.fullName} (${it.email}, ${it.id})") }
    ?: config?.let { Button({ accountProvider.initiateLogin(it) }) { Text("Sign in to ${it.tbeServerUrl}") } }
    ?: Text("No enterprise server")
}
