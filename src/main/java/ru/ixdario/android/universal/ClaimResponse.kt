package ru.ixdario.android.universal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Полный ответ успешного claim устройства.
 */
@Serializable
data class ClaimResponse(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("config_version") val configVersion: Int,
    @SerialName("project") val project: ClaimProject,
    @SerialName("manager") val manager: ClaimManager,
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_credential") val deviceCredential: String,
    @SerialName("sip") val sip: ClaimSip,
    @SerialName("features") val features: ClaimFeatures,
    @SerialName("api") val api: ClaimApi,
)
