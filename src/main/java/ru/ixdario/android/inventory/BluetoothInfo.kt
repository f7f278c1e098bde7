/*
 * Snapshot that BluetoothCollector fills in, where null flags mean the value could not be
 * determined.
 */
package ru.ixdario.android.inventory

import kotlinx.serialization.Serializable

@Serializable
data class BluetoothInfo(
    val supported: Boolean?,
    val enabled: Boolean?,
    val adapterName: String?,
    val localAddress: IdentifierResult,
    val bondedDevices: List<BondedDevice>
)
