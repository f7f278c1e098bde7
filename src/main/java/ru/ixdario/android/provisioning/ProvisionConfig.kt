/*
 * Immutable record of a device's SIP settings, encodable via kotlinx.serialization, with every
 * field required.
 */
package ru.ixdario.android.provisioning

import kotlinx.serialization.Serializable

@Serializable
data class ProvisionConfig(
    val deviceId: String,
    val sipUsername: String,
    val sipServer: String,
    val sipTransport: String,
    val configVersion: Int
)
