/*
 * Tests the switch between a primary SIP endpoint and a fallback on port 443. The first test
 * checks that the three classifiers sort failure reasons into transport, auth or SIP rejection,
 * and certificate failure, with at most one class per reason. The second drives
 * SipTransportFallbackCoordinator on an unconfined scope, so each attempt is recorded in the list
 * during the call that caused it. It traces when a failure leads to the fallback and when it does
 * not.
 */
package ru.ixdario.android.rules

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import ru.ixdario.android.sip.SipTransportEndpoint
import ru.ixdario.android.sip.SipTransportFallbackCoordinator
import ru.ixdario.android.sip.TransportFallbackPolicy

/** Резервный хост 443: разбор причин отказа регистрации и координатор попыток по эпохам. */
class TransportFallbackTest {
    private val primary = TransportFallbackPolicy.primary()
    private val fallback = TransportFallbackPolicy.fallback()

    @Test
    fun failureReasonsAreClassified() {
        val transport = listOf("Connection refused", "connect TIMED OUT", "Network is unreachable", "No route to host",
            "Connection reset by peer", "socket not connected")
        // Mixed reasons show precedence. Connection refused with bad credentials counts only as
        // auth, and the same file's timed out with certificate expired counts only as certificate.
        val auth = listOf("401 Unauthorized", "SIP 403", "Forbidden", "connection refused: bad credentials", "must authenticate")
        val certificate = listOf("timed out: certificate expired", "TLS alert: handshake failure", "x509 unknown authority",
            "hostname mismatch", "verify failed")
        // Null, blank and a SIP busy response match no class.
        val neither = listOf(null, "", "   ", "486 Busy Here")
        for (r in transport + auth + certificate + neither) {
            val expected = Triple(r in transport, r in auth, r in certificate)
            val actual = Triple(
                TransportFallbackPolicy.isTransportError(r),
                TransportFallbackPolicy.isAuthOrSipRejection(r),
                TransportFallbackPolicy.isCertificateFailure(r),
            )
            assertEquals("$r", expected, actual)
        }
    }

    @Test
    fun fallsBackToOtherHostOncePerEpochOnlyOnPrimaryTransportFailure() {
        val attempts = mutableListOf<SipTransportEndpoint>()
        val coordinator = SipTransportFallbackCoordinator(CoroutineScope(Dispatchers.Unconfined)) { attempts += it }
        coordinator.start()
        // Auth, certificate and null reasons on a primary attempt start nothing new. So does a
        // transport failure reported for a non-primary attempt, leaving only the initial primary.
        for (reason in listOf("401 Unauthorized", "certificate verify failed", "refused: tls alert", null)) {
            coordinator.onResult(success = false, attemptPrimary = true, failReason = reason)
        }
        coordinator.onResult(success = false, attemptPrimary = false, failReason = "Connection refused")
        assertEquals(listOf(primary), attempts)

        // A transport failure on a primary attempt starts the fallback. A second one in the same
        // epoch adds nothing, and start(preferPrimary = false) then begins with the fallback.
        coordinator.onResult(success = false, attemptPrimary = true, failReason = "Connection refused")
        assertEquals(listOf(primary, fallback), attempts)
        assertEquals(443, fallback.port)
        assertNotEquals(primary.host, fallback.host)
        coordinator.onResult(success = false, attemptPrimary = true, failReason = "timed out")
        coordinator.start(preferPrimary = false)
        assertEquals(listOf(primary, fallback, fallback), attempts)
        coordinator.onResult(success = true, attemptPrimary = false, failReason = null)
        assertEquals(fallback, coordinator.registered())

        // onNetworkChange returns the primary without recording an attempt. It opens a new epoch,
        // so the next primary timeout falls back again.
        assertEquals(primary, coordinator.onNetworkChange())
        coordinator.onResult(success = false, attemptPrimary = true, failReason = "timeout")
        assertEquals(fallback, attempts.last())
        // start() tries the primary, and its transport failure is again allowed one fallback,
        // which ends the list as primary then fallback.
        coordinator.start()
        coordinator.onResult(success = false, attemptPrimary = true, failReason = "Network is unreachable")
        assertEquals(listOf(primary, fallback, fallback, fallback, primary, fallback), attempts)
    }
}
