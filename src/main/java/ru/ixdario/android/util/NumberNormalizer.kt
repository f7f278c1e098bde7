package ru.ixdario.android.util

/**
 * Compatibility helper for call identities supplied by telecom/SIP/call-log/deep-link boundaries.
 * It strips URI metadata only. Calling-code-dependent matching remains in [CanonicalPhoneNumber].
 */
object NumberNormalizer {
    /** Strips URI/tel prefixes and parameters. */
    fun normalize(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        var value = raw.trim()
        // sip: is checked before tel:, so sip:tel: loses both prefixes while tel:sip: keeps sip:.
        if (value.startsWith("sip:")) value = value.removePrefix("sip:")
        if (value.startsWith("tel:")) value = value.removePrefix("tel:")
        val atIndex = value.indexOf('@')
        // Cut at @ before ';': sip:+79161234567@host;user=phone becomes +79161234567.
        if (atIndex >= 0) value = value.substring(0, atIndex)
        val paramIndex = value.indexOf(';')
        if (paramIndex >= 0) value = value.substring(0, paramIndex)
        // Input such as a bare "tel:" ends here as an empty string.
        return value.ifBlank { "" }
    }

    /**
     * Compatibility API for existing identity callers. The caller supplies the current dialing
     * country ISO code.
     */
    fun toCanonical(raw: String?, dialingCountryIso: String?): String? {
        val normalized = normalize(raw)
        if (normalized.isEmpty()) return null
        val policy = DialingPolicy.from(dialingCountryIso)
        return CanonicalPhoneNumber.toCanonical(normalized, policy)
    }
}
