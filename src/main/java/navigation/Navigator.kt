/*
 * Navigation state is held in Compose snapshot state, so composables that read it recompose: the
 * selected tab plus a stack of screens shown over it. navigate pushes a screen; back pops one, or
 * clears the stack when toTabs is set.
 */
package navigation

import androidx.compose.runtime.*
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Tab
import compose.components.form.FormFields

sealed interface Screen {
  data class LicenseAgreement(val toolAndItem: String) : Screen
  data class ProposeInstall(val feedItem: String) : Screen
  data class ModalAction(val message: String) : Screen
  data class ProposeEnterpriseConfig(val config: TbeMachineConfig) : Screen
  data class Settings(val field: FormFields) : Screen
}

class Navigator {
  var tab by mutableStateOf(Tab.Tools)
  val screens = mutableStateListOf<Screen>()

  fun navigate(screen: Screen) = screens.add(screen)

  fun back(toTabs: Boolean) {
    if (toTabs) screens.clear() else screens.removeLastOrNull()
  }

  fun changeTab(tab: Tab) { this.tab = tab }
}
