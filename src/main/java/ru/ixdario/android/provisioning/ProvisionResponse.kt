/*
 * Describes the JSON body of a provisioning reply, mapping snake_case keys onto device, SIP
 * account and config-version fields.
 */
package ru.ixdario.android.provisioning

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only certificate_pem may be absent and then defaults to null; every other key is required to
 * decode.
 */
@Serializable
data class ProvisionResponse(
    @SerialName("device_id") val deviceId: String,
    @SerialName("manager_id") val managerId: String,
    @SerialName("sip_username") val sipUsername: String,
    @SerialName("sip_password") val sipPassword: String,
    @SerialName("sip_server") val sipServer: String,
    @SerialName("sip_transport") val sipTransport: String,
    @SerialName("certificate_pem") val certificatePem: String? = null,
    @SerialName("config_version") val configVersion: Int,
)
