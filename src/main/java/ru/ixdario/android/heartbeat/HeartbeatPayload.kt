/*
 * Serializable record of one device heartbeat; reconnect time and battery level may be null, all
 * other fields are required.
 */
package ru.ixdario.android.heartbeat

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatPayload(
    val deviceId: String,
    val appVersion: String,
    val registered: Boolean,
    val networkType: String,
    val lastReconnectTimestamp: Long?,
    val batteryPercent: Int?,
    val lastHeartbeatTimestamp: Long,
)
