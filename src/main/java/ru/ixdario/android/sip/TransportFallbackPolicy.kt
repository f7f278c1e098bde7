package ru.ixdario.android.sip

/**
 * Transport/host fallback for Android SIP registration.
 *
 * Pinned constants (do not derive elsewhere):
 *  - Primary:    primary SIP host, port 5061/TLS.
 *  - Fallback:   separate fallback SIP host, port 443/TLS.
 *
 * The important detail is that [fallback] changes the ACTUAL SIP host, not just
 * the port.
 *
 * Fallback deliberately triggers only on unambiguous transport dial/connect
 * errors. Authentication (401/403) and certificate/TLS identity failures must
 * NOT trigger fallback — they are configuration problems, not reachability
 * problems. See [isTransportError] and [isAuthOrSipRejection].
 */
object TransportFallbackPolicy {

    /** Primary registrar over 5061/TLS. */
    fun primary(): SipTransportEndpoint =
        SipTransportEndpoint(host = "sip.voiceprovider.example", port = 5061, transport = "tls")

    /** Fallback registrar host/port over 443/TLS. */
    fun fallback(): SipTransportEndpoint =
        SipTransportEndpoint(host = "sip443.voiceprovider.example", port = 443, transport = "tls")

    /** Transport dial/connect symptoms that genuinely warrant falling back to port 443. */
    private val transportErrnoMarkers = listOf(
        "refused",
        "timed out",
        "timeout",
        "unreachable",
        "no route",
        "reset by peer",
        "connection reset",
        "broken pipe",
        "network is down",
        "host is down",
        "not connected"
    )

    /** Tokens that, if present, mean the failure is auth- or certificate-level — never transport. */
    private val nonTransportMarkers = listOf(
        "401",
        "403",
        "forbidden",
        "unauthorized",
        "authenticate",
        "credentials",
        "certificate",
        "handshake failure",
        "x509",
        "hostname",
        "tls alert",
        "verify"
    )

    /**
     * True when the failure [reason] looks like an unambiguous transport/connect
     * problem. Auth rejections and certificate failures always return false.
     */
    fun isTransportError(reason: String?): Boolean {
        val r = reason?.takeIf { it.isNotBlank() }?.lowercase() ?: return false
        val looksTransport = transportErrnoMarkers.any { r.contains(it) }
        val looksNonTransport = nonTransportMarkers.any { r.contains(it) }
        return looksTransport && !looksNonTransport
    }

    /**
     * True when [reason] is an auth rejection that must NOT trigger fallback.
     * Returns true for explicit 401/403 or known auth markers.
     */
    fun isAuthOrSipRejection(reason: String?): Boolean {
        val r = reason?.takeIf { it.isNotBlank() }?.lowercase() ?: return false
        return r.contains("401") || r.contains("403") || r.contains("forbidden") ||
            r.contains("unauthorized") || r.contains("authenticate") || r.contains("credentials")
    }

    /** True when [reason] looks like certificate/TLS identity failure on any host. */
    fun isCertificateFailure(reason: String?): Boolean {
        val r = reason?.takeIf { it.isNotBlank() }?.lowercase() ?: return false
        return listOf("certificate", "x509", "handshake failure", "hostname", "tls alert", "verify")
            .any { r.contains(it) }
    }
}
