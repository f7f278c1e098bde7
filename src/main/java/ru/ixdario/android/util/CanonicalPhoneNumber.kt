package ru.ixdario.android.util

/** Canonical-number matching under an explicit dialing policy. */
object CanonicalPhoneNumber {
    private val ALLOWED_SEPARATORS = setOf(' ', '\t', '-', '(', ')', '.')

    /**
     * Parses a phone identity without performing number-plan parsing. Raw forms without an
     * explicit plus prefix or a complete national-number pattern return null.
     */
    fun toCanonical(raw: String?, policy: DialingPolicy): String? {
        if (raw.isNullOrBlank()) return null
        val digits = StringBuilder()
        var hasExplicitPlus = false
        for (char in raw) {
            when {
                char.isDigit() -> digits.append(char)
                // A plus counts only once and only before any digit. A later plus reaches else and
                // rejects the input.
                char == '+' && digits.isEmpty() && !hasExplicitPlus -> hasExplicitPlus = true
                char in ALLOWED_SEPARATORS -> continue
                else -> return null
            }
        }
        if (digits.isEmpty()) return null
        val value = digits.toString()
        if (hasExplicitPlus) return "+$value"

        // Generic accepts only explicit-plus input.
        val country = policy as? DialingPolicy.Country ?: return null
        val trunk = country.trunkPrefix
        // Trunk prefix plus ten digits: with Country("7", "8"), 89161234567 becomes +79161234567.
        if (trunk.isNotBlank() && value.startsWith(trunk) && value.length == trunk.length + 10) {
            return "+${country.countryCode}${value.removePrefix(trunk)}"
        }
        // Country code without plus: 79161234567 becomes +79161234567.
        if (country.countryCode.isNotBlank() &&
            value.startsWith(country.countryCode) &&
            value.length == country.countryCode.length + 10
        ) {
            return "+$value"
        }
        return null
    }

    /** Compares only after both sides are converted by the same caller-selected policy. */
    fun equivalent(a: String?, b: String?, policy: DialingPolicy): Boolean {
        // Two unparseable inputs are never equivalent, even if identical.
        val canonicalA = toCanonical(a, policy) ?: return false
        val canonicalB = toCanonical(b, policy) ?: return false
        return canonicalA == canonicalB
    }
}
