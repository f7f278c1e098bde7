/*
 * Serializable pair of heartbeat and config endpoint strings under snake_case JSON keys; both are
 * required.
 */
package ru.ixdario.android.universal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiProfile(
    @SerialName("heartbeat_endpoint")
    val heartbeatEndpoint: String,
    @SerialName("config_endpoint")
    val configEndpoint: String
)
