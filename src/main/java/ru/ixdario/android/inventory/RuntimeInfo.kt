/*
 * Serializable snapshot of app runtime state: SIP registration, foreground service activity and
 * uptime timestamps.
 */
package ru.ixdario.android.inventory

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits fields.
 */
@Serializable
data class RuntimeInfo(
    val sipRegistered: Boolean = false,
    // Когда последний раз менялся sipRegistered.
    val sipStateChangedAt: Long? = null,
    val foregroundServiceActive: Boolean = false,
    val appUptimeMs: Long? = null,
    val appStartedAtEpochMs: Long? = null,
)
