// Stand-in for the usage statistics service: logs each event instead of sending it.
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.fus.FusEnums
import org.tinylog.kotlin.Logger

class StatisticsManager {
  fun logEvent(account: FusEnums.Account, event: String) = Logger.info("Statistics: $account $event")
}
