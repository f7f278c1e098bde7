/*
 * Holds one SIP account's settings, mapped by kotlinx.serialization with snake_case keys for
 * multi-word fields, and builds the server address.
 */
package ru.ixdario.android.universal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, only server, port, transport and username are required; any other absent key
 * falls back to null, an empty list or false.
 */
@Serializable
data class SipProfile(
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
) {
    // The port is left out when it is unset (0) or the SIP default 5060.
    fun getServerHostPort(): String {
        // For example, server "pbx" with port 5080 gives "pbx:5080", and port 5060 gives "pbx".
        return if (port == 0 || port == 5060) {
            server
        } else {
            "$server:$port"
        }
    }
}
