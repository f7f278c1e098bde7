/*
 * Describes a network connection as a serializable value: transport, local addresses, metering,
 * capability names and status flags.
 */
package ru.ixdario.android.inventory

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without the five defaulted properties and fills them with false or null.
 */
@Serializable
data class NetworkInfo(
    val transport: String,
    val localIpv4: String?,
    val localIpv6: String?,
    val metered: Boolean?,
    val capabilities: List<String>,
    val vpnActive: Boolean = false,
    val validated: Boolean = false,
    val ipv4Available: Boolean = false,
    val ipv6Available: Boolean = false,
    val privateDnsMode: String? = null,
)
