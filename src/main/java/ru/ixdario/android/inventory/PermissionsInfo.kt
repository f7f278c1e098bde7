package ru.ixdario.android.inventory

import kotlinx.serialization.Serializable

/**
 * Срез разрешений и связанных флагов.
 */
@Serializable
data class PermissionsInfo(
    val microphone: Boolean = false,
    val camera: Boolean = false,
    val notifications: Boolean = false,
    val bluetooth: Boolean = false,
    val batteryOptimizationIgnored: Boolean = false,
)
