/*
 * Holds one snapshot of device battery, storage, memory and screen readings as a serializable
 * value, with every field nullable so that unavailable readings can stay null.
 */
package ru.ixdario.android.inventory

import kotlinx.serialization.Serializable

/**
 * Fields after the first six default to null, so decoding accepts input that omits them.
 */
@Serializable
data class CapacityInfo(
    val batteryLevel: Int?,
    val charging: Boolean?,
    val totalStorageBytes: Long?,
    val freeStorageBytes: Long?,
    val totalMemoryBytes: Long?,
    val availableMemoryBytes: Long?,
    /** Battery health string. */
    val batteryHealth: String? = null,
    /** Battery temperature in °C. */
    val batteryTemperatureC: Int? = null,
    /** Voltage in mV. */
    val batteryVoltageMv: Int? = null,
    val wifiEnabled: Boolean? = null,
    val screenBrightness: Int? = null,
    val screenInteractive: Boolean? = null,
)
