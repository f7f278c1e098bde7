/*
 * Holds one SIP account's username, server, transport and config version as a value that kotlinx
 * serialization can encode.
 */
package ru.ixdario.android.core.storage

import kotlinx.serialization.Serializable

@Serializable
data class SipEndpointConfig(
    val sipUsername: String,
    val sipServer: String,
    val sipTransport: String,
    val configVersion: Int,
)
