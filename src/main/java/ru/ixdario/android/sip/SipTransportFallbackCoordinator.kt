package ru.ixdario.android.sip

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pins a single registration target for the current "epoch". Fallback fires at
 * most once per epoch, and only on an unambiguous transport error. An epoch
 * resets on network change or manual "register now".
 */
class SipTransportFallbackCoordinator(
    private val scope: CoroutineScope,
    private val onRegister: suspend (SipTransportEndpoint) -> Unit
) {

    @Volatile
    private var fallbackTriedThisEpoch = false

    /** Endpoint the current registration is actually bound to (success only). */
    @Volatile
    private var registeredOn: SipTransportEndpoint? = null

    @Volatile
    private var currentEndpoint: SipTransportEndpoint = TransportFallbackPolicy.primary()

    /** Reset the fallback epoch and reattempt from primary (network change). */
    fun onNetworkChange(): SipTransportEndpoint {
        fallbackTriedThisEpoch = false
        currentEndpoint = TransportFallbackPolicy.primary()
        return currentEndpoint
    }

    /** Start a register attempt. [preferPrimary]=true on manual "register now". */
    fun start(preferPrimary: Boolean = true) {
        val endpoint = if (preferPrimary) {
            fallbackTriedThisEpoch = false
            TransportFallbackPolicy.primary()
        } else {
            currentEndpoint
        }
        currentEndpoint = endpoint
        scope.launch { onRegister(currentEndpoint) }
    }

    /**
     * Handle a registration result. On success, pins the bound endpoint. On an
     * unambiguous transport failure of an attempt on primary, switches to the
     * fallback host once per epoch and reattempts. Auth/403 and certificate
     * failures never reach this branch.
     */
    fun onResult(success: Boolean, attemptPrimary: Boolean, failReason: String?) {
        if (success) {
            registeredOn = currentEndpoint
            return
        }
        if (!attemptPrimary || fallbackTriedThisEpoch) return
        if (!TransportFallbackPolicy.isTransportError(failReason)) return
        if (TransportFallbackPolicy.isCertificateFailure(failReason)) return

        fallbackTriedThisEpoch = true
        currentEndpoint = TransportFallbackPolicy.fallback()
        scope.launch { onRegister(currentEndpoint) }
    }

    fun current(): SipTransportEndpoint = currentEndpoint

    /** The endpoint of the currently confirmed registration, or null. */
    fun registered(): SipTransportEndpoint? = registeredOn
}
