/*
 * Pure unit tests for number handling before a call. DialingPolicy picks country rules from an ISO
 * code. CanonicalPhoneNumber turns user input into a plus-prefixed canonical form under a policy,
 * or null. NumberNormalizer strips URI schemes and parameters and can combine that with
 * canonicalization from an ISO code. SipDestination builds the address to dial. The tests are
 * table-driven and label each assertion with its raw input, so a failing case is identifiable.
 */
package ru.ixdario.android.rules

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ixdario.android.sip.SipDestination
import ru.ixdario.android.util.CanonicalPhoneNumber
import ru.ixdario.android.util.DialingPolicy
import ru.ixdario.android.util.NumberNormalizer

/** Правила набора: страна набора, каноническая форма номера, очистка URI, адрес вызова SIP. */
class DialingRulesTest {
    /**
     * Country rules under which an 11-digit number starting with 8 or 7 becomes +7 followed by the
     * remaining ten digits.
     */
    private val ru = DialingPolicy.Country("7", "8")

    @Test
    fun dialingPolicyFromCountryIso() {
        assertEquals(ru, DialingPolicy.from(" ru "))
        // A code matching ru once trimmed maps to the country policy. Null, blank, other
        // two-letter codes and three-letter codes all fall back to Generic.
        for (iso in listOf(null, "", "  ", "BY", "RUS")) assertEquals("$iso", DialingPolicy.Generic, DialingPolicy.from(iso))
    }

    @Test
    fun canonicalForm() {
        // Spaces, dashes, dots and parentheses are dropped. A bare ten-digit number, a wrong
        // length, a second plus, a plus inside the digits or any other character gives null. For
        // example, 8 916 123 45 67 loses its leading 8 and gains +7, while an explicit +44 number
        // is accepted at any length.
        val cases = listOf(
            "+7 (916) 123-45.67" to "+79161234567",
            "( +44)20" to "+4420",
            "8 916 123 45 67" to "+79161234567",
            "7-916-123-45-67" to "+79161234567",
            "9161234567" to null,
            "891612345678" to null,
            "7916123456" to null,
            "++79161234567" to null,
            "+7+9161234567" to null,
            "+7916#1234567" to null,
            "+ ( )" to null,
            "" to null,
            null to null,
        )
        for ((raw, expected) in cases) assertEquals("$raw", expected, CanonicalPhoneNumber.toCanonical(raw, ru))
        // Generic has no trunk prefix, so only numbers already written with + get a canonical
        // form.
        assertEquals(null, CanonicalPhoneNumber.toCanonical("89161234567", DialingPolicy.Generic))
        assertEquals("+79161234567", CanonicalPhoneNumber.toCanonical("+79161234567", DialingPolicy.Generic))
        // An empty country code gives no way to complete a bare national number.
        assertEquals(null, CanonicalPhoneNumber.toCanonical("9161234567", DialingPolicy.Country("", "")))

        assertTrue(CanonicalPhoneNumber.equivalent("8 (916) 123-45-67", "+79161234567", ru))
        assertFalse(CanonicalPhoneNumber.equivalent("8 (916) 123-45-67", "+79161234567", DialingPolicy.Generic))
        assertFalse(CanonicalPhoneNumber.equivalent("89161234567", "89161234568", ru))
        // Inputs without a canonical form are never equivalent, not even to themselves.
        assertFalse(CanonicalPhoneNumber.equivalent("abc", "abc", ru))
    }

    @Test
    fun normalizerStripsUriParts() {
        // sip: is stripped before tel:, each at most once, so sip:tel:123 gives 123 but
        // tel:sip:123 keeps sip:. Everything from ; or @ onward is cut and the result is trimmed,
        // with null giving an empty string.
        val cases = listOf(
            " sip:+79161234567@pbx.example;user=phone " to "+79161234567",
            "tel:+7916;phone-context=x" to "+7916",
            "100;x@pbx" to "100",
            "sip:tel:123" to "123",
            "tel:sip:123" to "sip:123",
            "tel:" to "",
            "sip:@pbx" to "",
            "   " to "",
            null to "",
        )
        for ((raw, expected) in cases) assertEquals("$raw", expected, NumberNormalizer.normalize(raw))
        // This overload takes an ISO code instead of a policy. With null there is no country rule,
        // so a number with a trunk prefix yields null.
        assertEquals("+79161234567", NumberNormalizer.toCanonical("sip:8 916 123-45-67@pbx", "ru"))
        assertEquals(null, NumberNormalizer.toCanonical("sip:89161234567@pbx", null))
        assertEquals(null, NumberNormalizer.toCanonical("tel:", "RU"))
    }

    @Test
    fun sipDestinationAddsAccountDomainOnlyToBareNumbers() {
        // A bare number is trimmed and becomes sip:<number>@<domain>, with the port kept. Input
        // that already starts with sip:, sips: or tel: is returned unchanged.
        assertEquals("sip:+79161234567@pbx.example:5061", SipDestination.build(" +79161234567 ", "pbx.example:5061"))
        for (uri in listOf("sip:100@a.example", "sips:100@a.example", "tel:+79161234567")) {
            assertEquals(uri, SipDestination.build(uri, "pbx.example"))
        }
        // A blank domain leaves a bare number as it is, and blank input gives an empty string.
        assertEquals("100", SipDestination.build("100", " "))
        assertEquals("", SipDestination.build("  ", "pbx.example"))
    }
}
