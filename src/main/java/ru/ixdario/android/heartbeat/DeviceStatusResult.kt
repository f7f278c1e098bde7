/*
 * Serializable status reply with a revoked flag and an optional message.
 */
package ru.ixdario.android.heartbeat

import kotlinx.serialization.Serializable

@Serializable
data class DeviceStatusResult(
    val revoked: Boolean,
    val message: String? = null
)
