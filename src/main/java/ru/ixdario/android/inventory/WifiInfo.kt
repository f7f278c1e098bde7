/*
 * Serializable result of WifiCollector, with one IdentifierResult for each Wi-Fi identifier.
 */
package ru.ixdario.android.inventory

import kotlinx.serialization.Serializable

@Serializable
data class WifiInfo(
    val ssid: IdentifierResult,
    val bssid: IdentifierResult,
    val wifiMac: IdentifierResult
)
