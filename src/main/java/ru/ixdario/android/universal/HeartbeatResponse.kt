/*
 * Models a heartbeat reply decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * properties that stay null when their key is absent.
 */
package ru.ixdario.android.universal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when revoked is missing, because it is the only property without a default.
 */
@Serializable
data class HeartbeatResponse(
    val revoked: Boolean,
    @SerialName("config_version") val configVersion: Int? = null,
    @SerialName("dialing_country_iso") val dialingCountryIso: String? = null,
    @SerialName("latest_app_version_code") val latestAppVersionCode: Int? = null,
    @SerialName("mandatory_update") val mandatoryUpdate: Boolean? = null,
    @SerialName("release_generation") val releaseGeneration: Int? = null,
)
