/*
 * Detects Xiaomi-family devices from build identifiers; isXiaomi passes the real Build fields to
 * matchesXiaomi, which accepts arbitrary values.
 */
package ru.ixdario.android.core.setup

import android.os.Build

object OemInfo {

    fun isXiaomi(): Boolean = matchesXiaomi(
        manufacturer = Build.MANUFACTURER,
        brand = Build.BRAND,
        device = Build.DEVICE,
        fingerprint = Build.FINGERPRINT
    )

    fun matchesXiaomi(
        manufacturer: String?,
        brand: String?,
        device: String?,
        fingerprint: String?
    ): Boolean {
        // Null fields are dropped and the rest are lowercased and joined, so a BRAND of "Redmi"
        // matches "redmi" as a substring.
        val haystack = listOf(manufacturer, brand, device, fingerprint)
            .filterNotNull()
            .joinToString(" ")
            .lowercase()

        val needles = listOf("xiaomi", "redmi", "poco", "miui", "hyperos")
        return needles.any { haystack.contains(it) }
    }
}
