/*
 * Account kinds that StatisticsManager.logEvent takes when a sign-in is recorded.
 */
package com.jetbrains.toolbox.fus

object FusEnums {
  enum class Account { TBE }
}
