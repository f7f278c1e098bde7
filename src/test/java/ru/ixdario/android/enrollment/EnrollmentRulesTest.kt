/*
 * Plain JVM unit tests with no Android runner, covering two pure functions. The first is
 * EnrollmentErrorMapper, which turns an exception and an offline flag into an EnrollmentError. The
 * second is QrEnrollment.parse, which turns scanned text into a base URL and token or an error.
 */
package ru.ixdario.android.enrollment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ixdario.android.universal.EnrollmentClient.HttpError
import ru.ixdario.android.universal.EnrollmentError
import ru.ixdario.android.universal.EnrollmentErrorMapper
import ru.ixdario.android.universal.QrEnrollment
import java.io.IOException

/** Правила разбора QR-кода и сопоставления ошибок входа. */
class EnrollmentRulesTest {
    @Test
    fun errorMapper() {
        // Each case is (error, offline, expected). A 404 or 409 always means CodeRejected. A 500
        // or IOException gives Network when online and Offline when offline. Any other exception
        // gives Unknown.
        val cases = listOf(
            Triple(HttpError(404), true, EnrollmentError.CodeRejected),
            Triple(HttpError(409), false, EnrollmentError.CodeRejected),
            Triple(HttpError(500), false, EnrollmentError.Network),
            Triple(HttpError(500), true, EnrollmentError.Offline),
            Triple(IOException("timeout"), false, EnrollmentError.Network),
            Triple(IOException("no route"), true, EnrollmentError.Offline),
            Triple(IllegalStateException("bad json"), false, EnrollmentError.Unknown),
        )
        for ((e, offline, expected) in cases) assertEquals("$e offline=$offline", expected, EnrollmentErrorMapper.fromThrowable(e, offline))
        // Requires every EnrollmentError to map to a different message.
        assertEquals(EnrollmentError.entries.size, EnrollmentError.entries.map(EnrollmentErrorMapper::message).toSet().size)
    }

    @Test
    fun qrParse() {
        // The input is trimmed, the base keeps scheme, host and port, and the path and other
        // parameters are dropped. The token is decoded and trimmed: "%20AB+C%2B1" becomes "AB
        // C+1".
        assertEquals(
            QrEnrollment.Result.Success("https://connect.voip-service.example:8443", "AB C+1"),
            QrEnrollment.parse(" https://connect.voip-service.example:8443/join?x=1&token=%20AB+C%2B1 "),
        )
        // When the token appears twice, the first value wins.
        assertEquals(
            QrEnrollment.Result.Success("https://h.example", "T1"),
            QrEnrollment.parse("https://h.example/?token=T1&token=T2"),
        )
        // Rejected inputs: empty text, text that is not a URL, an invalid scheme, http, a missing
        // host, no token parameter, an empty token and a token that is only whitespace.
        for (bad in listOf("", "ABCDEF", "a b://x", "http://h.example/?token=T", "https:///?token=T",
                "https://h.example/?code=T", "https://h.example/?token=", "https://h.example/?token=%20")) {
            assertTrue(bad, QrEnrollment.parse(bad) is QrEnrollment.Result.Error)
        }
    }
}
