/*
 * Defines one serializable device snapshot that groups identifiers, a collection timestamp and
 * nested hardware, OS, app, radio, network, capacity, permission and runtime sections.
 */
package ru.ixdario.android.inventory

import kotlinx.serialization.Serializable

/**
 * Only schemaVersion, permissions and runtime have defaults, so decoding needs every other field
 * present, while those three may be absent.
 */
@Serializable
data class DeviceInventory(
    val schemaVersion: Int = 1,
    val collectedAt: String,
    val deviceId: String,
    val installationId: String,

    val androidId: IdentifierResult,
    val hardware: HardwareInfo,
    val os: OsInfo,
    val app: AppInfo,
    val telephony: TelephonyInfo,
    val wifi: WifiInfo,
    val bluetooth: BluetoothInfo,
    val advertising: IdentifierResult,
    val network: NetworkInfo,
    val capacity: CapacityInfo,
    val permissions: PermissionsInfo = PermissionsInfo(),
    val runtime: RuntimeInfo = RuntimeInfo()
)
