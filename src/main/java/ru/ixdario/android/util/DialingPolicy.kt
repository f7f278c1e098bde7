/*
 * Picks the number plan for canonical matching. Only ISO "RU", after trimming and uppercasing,
 * gives country code 7 with trunk prefix 8. Any other code, or null, gives Generic.
 */
package ru.ixdario.android.util

import java.util.Locale

/** Explicit number-plan ownership. */
sealed class DialingPolicy {
    object Generic : DialingPolicy()

    data class Country(
        val countryCode: String,
        val trunkPrefix: String
    ) : DialingPolicy()

    companion object {
        fun from(countryIso: String?): DialingPolicy {
            val normalized = countryIso?.trim()?.uppercase(Locale.ROOT)
            return if (normalized == "RU") Country("7", "8") else Generic
        }
    }
}
