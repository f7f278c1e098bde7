package ru.ixdario.android.inventory

import kotlinx.serialization.Serializable

/** Спаренное Bluetooth-устройство; type — CLASSIC / LE / DUAL / UNKNOWN. */
@Serializable
data class BondedDevice(
    val name: String?,
    val address: String?,
    val type: String,
)
