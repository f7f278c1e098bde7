/*
 * Same two required endpoint fields and JSON keys as ApiProfile, in a separate serializable type.
 */
package ru.ixdario.android.universal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClaimApi(
    @SerialName("heartbeat_endpoint")
    val heartbeatEndpoint: String,
    @SerialName("config_endpoint")
    val configEndpoint: String
)
