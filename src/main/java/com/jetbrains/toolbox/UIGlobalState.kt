/*
 * Shared UI hub: a scope on the main dispatcher whose supervisor job keeps one failing child from
 * cancelling the rest, a flow of one-off events, and a state flow for the current modal. tryEmit
 * callers never suspend; an event that finds a collector's 64-slot buffer full is dropped.
 */
package com.jetbrains.toolbox

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

class UIGlobalState : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main) {
  val events = MutableSharedFlow<UIEvent>(extraBufferCapacity = 64)
  val state = MutableStateFlow<UIModalState>(UIModalState.Normal)
}

sealed interface UIEvent {
  data class UntrustedCertificatePrompt(val certificate: CertificateInfo) : UIEvent
  data class ProxyCredentialsRequired(val proxyUrl: String) : UIEvent
  data class InAppNotification(val message: String) : UIEvent
  object ShowWindow : UIEvent
  object HideAndDisposeWindow : UIEvent
  object SwitchToServicesTab : UIEvent
}

sealed interface UIModalState {
  object Normal : UIModalState
  data class LicenseAgreement(val toolAndItem: String) : UIModalState
  data class FeedjetItem(val feedItem: String) : UIModalState
  data class Progress(val message: String) : UIModalState
  data class CandidateEnterpriseConfig(val config: TbeMachineConfig) : UIModalState
}

enum class Tab { Tools, Services }
