/*
 * Serializable request payload of device and app state, with each property mapped to a snake_case
 * key.
 */
package ru.ixdario.android.universal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only deviceId must be supplied; registered defaults to false and every other field to null, so
 * decoding accepts input missing those keys.
 */
@Serializable
public data class HeartbeatRequest(
    @SerialName("device_id") val deviceId: String,
    @SerialName("app_version") val appVersion: String? = null,
    @SerialName("registered") val registered: Boolean = false,
    @SerialName("network_type") val networkType: String? = null,
    @SerialName("config_version") val configVersion: Int? = null,
    @SerialName("app_version_code") val appVersionCode: Long? = null,
    @SerialName("android_version") val androidVersion: String? = null,
    @SerialName("sdk_int") val sdkInt: Int? = null,
    @SerialName("vpn_active") val vpnActive: Boolean? = null,
)
