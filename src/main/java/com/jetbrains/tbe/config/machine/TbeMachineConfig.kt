/*
 * Serializable config with one server URL; jsonx reads its key as tbe_server_url.
 */
package com.jetbrains.tbe.config.machine

import kotlinx.serialization.Serializable

@Serializable
data class TbeMachineConfig(val tbeServerUrl: String)
