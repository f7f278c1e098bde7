/*
 * Reads the device's Bluetooth adapter state into a serializable BluetoothInfo snapshot. collect
 * finds the adapter and checks the connect permission once. It then passes that flag to
 * collectAddress and collectBonded, so neither one reads guarded data without it. Each step
 * catches its own failures and falls back to a status value or an empty list, so collect returns a
 * result instead of throwing an Exception.
 */
package ru.ixdario.android.inventory

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Сборщик информации о BluetoothAdapter и спаренных устройствах.
 *
 * Требует BLUETOOTH_CONNECT для доступа к спаренным устройствам на API 31+.
 */
object BluetoothCollector {

    fun collect(context: Context): BluetoothInfo {
        return try {
            val adapter: BluetoothAdapter? = (context.getSystemService(Context.BLUETOOTH_SERVICE)
                as BluetoothManager).adapter

            // With no adapter, supported is false and enabled stays null, since there is nothing
            // to query.
            if (adapter == null) {
                return BluetoothInfo(
                    supported = false,
                    enabled = null,
                    adapterName = null,
                    localAddress = IdentifierResult(null, IdentifierStatus.NOT_SUPPORTED, "BluetoothAdapter"),
                    bondedDevices = emptyList()
                )
            }

            // Below API 31 the flag is always true, so the name, address and bonded devices are
            // read without a check.
            val hasConnect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED
            } else true

            BluetoothInfo(
                supported = true,
                enabled = adapter.isEnabled,
                adapterName = if (hasConnect) runCatching { adapter.name }.getOrNull() else null,
                localAddress = collectAddress(adapter, hasConnect),
                bondedDevices = collectBonded(adapter, hasConnect)
            )
        } catch (e: Exception) {
            // Any failure here, such as a null service failing the cast, leaves supported null,
            // which keeps it apart from the known absence above.
            BluetoothInfo(null, null, null,
                IdentifierResult(null, IdentifierStatus.ERROR, "BluetoothManager"),
                emptyList())
        }
    }

    private fun collectAddress(adapter: BluetoothAdapter, hasPermission: Boolean): IdentifierResult {
        if (!hasPermission) {
            return IdentifierResult(null, IdentifierStatus.PERMISSION_DENIED, "adapter.address")
        }
        return try {
            val addr = adapter.address
            // A null value, a blank value or this fixed literal all count as PLACEHOLDER, and the
            // raw value is still kept.
            if (addr == null || addr.isBlank() || addr == "02:00:00:00:00:00") {
                IdentifierResult(addr, IdentifierStatus.PLACEHOLDER, "adapter.address")
            } else {
                IdentifierResult(addr, IdentifierStatus.AVAILABLE, "adapter.address")
            }
        } catch (e: SecurityException) {
            IdentifierResult(null, IdentifierStatus.PLATFORM_RESTRICTED, "adapter.address")
        } catch (e: Exception) {
            IdentifierResult(null, IdentifierStatus.ERROR, "adapter.address")
        }
    }

    @Suppress("MissingPermission")
    private fun collectBonded(adapter: BluetoothAdapter, hasPermission: Boolean): List<BondedDevice> {
        if (!hasPermission) return emptyList()
        return try {
            // A failing name or address getter gives null for that field and keeps the rest of the
            // list. A null set gives an empty list.
            adapter.bondedDevices?.map { device ->
                BondedDevice(
                    name = runCatching { device.name }.getOrNull(),
                    address = runCatching { device.address }.getOrNull(),
                    type = deviceType(device.type)
                )
            } ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    /**
     * For example, DEVICE_TYPE_LE maps to "LE", and any other code maps to "UNKNOWN".
     */
    private fun deviceType(t: Int): String = when (t) {
        BluetoothDevice.DEVICE_TYPE_CLASSIC -> "CLASSIC"
        BluetoothDevice.DEVICE_TYPE_LE -> "LE"
        BluetoothDevice.DEVICE_TYPE_DUAL -> "DUAL"
        else -> "UNKNOWN"
    }
}
