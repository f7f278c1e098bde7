/*
 * Holds SIP account settings decoded with kotlinx.serialization, where several input keys are
 * snake_case and are mapped to properties through SerialName.
 */
package ru.ixdario.android.universal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the input and then take null, an empty list or false,
 * while server, port, transport, username and secret have no default, so decoding fails without
 * them.
 */
@Serializable
data class ClaimSip(
    val server: String,
    val port: Int,
    val transport: String,
    val username: String,
    @SerialName("auth_username") val authUsername: String? = null,
    @SerialName("outbound_proxy") val outboundProxy: String? = null,
    @SerialName("registration_interval") val registrationInterval: Int? = null,
    val keepalive: Int? = null,
    val codecs: List<String> = emptyList(),
    val dtmf: String? = null,
    val tls: Boolean = false,
    val srtp: Boolean = false,
    @SerialName("dialing_country_iso") val dialingCountryIso: String? = null,
    val secret: String,
)
