/*
 * Serializable snapshot of device-owner and profile-owner flags plus per-slot SIM details.
 */
package ru.ixdario.android.inventory

import kotlinx.serialization.Serializable

@Serializable
data class TelephonyInfo(
    val deviceOwner: Boolean,
    val profileOwner: Boolean,
    val slots: List<SimSlot>
)
