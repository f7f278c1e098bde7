/*
 * Sends a periodic device heartbeat from a background coroutine. start reads the stored profile
 * and device credential once, resolves the endpoint, then loops, reporting SIP registration,
 * network type, build, OS and VPN state through DeviceApiClient. An Ok result may update the
 * dialing country and signal a newer build. Revoked records revocation in the StateFlow and
 * ProfileStore, calls onRevoked and ends the loop. Other results are only logged. stop cancels
 * only the loop most recently started.
 */
package ru.ixdario.android.universal

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.ixdario.android.core.storage.SecretStore

class HeartbeatManager(
    private val context: Context,
    private val client: DeviceApiClient = DeviceApiClient(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val tag = "HeartbeatManager"
    /**
     * Once set to true it stays true, because nothing here resets it.
     */
    private val _revoked = MutableStateFlow(false)
    val revoked: StateFlow<Boolean> = _revoked

    private var job: Job? = null
    private val debugBase = ApiEndpointResolver.debugBase()

    fun start(
        intervalMillis: Long = 60_000L,
        networkTypeProvider: () -> String? = { null },
        sipRegisteredProvider: () -> Boolean = { false },
        onRevoked: suspend () -> Unit,
        onUpdateSignal: suspend (Int) -> Unit = {},
    ) {
        // start returns without launching anything when no profile is stored or the credential is
        // empty. Profile and token are read once, so a running loop never sees later changes to
        // them.
        val profile = ProfileStore.loadProfile(context) ?: return
        val deviceId = profile.deviceId
        val token = String(SecretStore.loadDeviceCredential(context))
        if (token.isEmpty()) return
        val endpoint = ApiEndpointResolver.heartbeatEndpoint(profile, debugBase)

        // With the default SupervisorJob scope, a failure of this loop does not cancel other
        // coroutines in the same scope.
        job = scope.launch {
            while (isActive) {
                try {
                    val result = client.heartbeat(
                        endpoint,
                        ApiEndpointResolver.isTrustedProductionUrl(endpoint),
                        deviceId,
                        token,
                        sipRegisteredProvider(),
                        networkTypeProvider(),
                        "26.8.10",
                        profile.configVersion,
                        109L,
                        Build.VERSION.RELEASE,
                        Build.VERSION.SDK_INT,
                        vpnActive(),
                    )
                    // Only Revoked stops the loop. AuthFailed, NetworkError and ServerError are
                    // logged and retried on the next tick.
                    when (result) {
                        is HeartbeatResult.Ok -> {
                            result.dialingCountryIso?.let {
                                if (ProfileStore.updateDialingCountryIso(context, it)) {
                                    Log.i(tag, "dialing_country_iso updated to $it")
                                }
                            }
                            // Signal only when the server knows a newer build than this one (109).
                            result.latestAppVersionCode?.let { latest ->
                                if (latest > 109) onUpdateSignal(latest)
                            }
                        }
                        HeartbeatResult.Revoked -> {
                            _revoked.value = true
                            ProfileStore.setRevoked(context, true)
                            onRevoked()
                            // Leaves the coroutine, so no further heartbeats are sent after
                            // revocation.
                            return@launch
                        }
                        is HeartbeatResult.AuthFailed ->
                            Log.w(tag, "heartbeat auth failed (not revoke): ${result.reason}")
                        is HeartbeatResult.NetworkError ->
                            Log.d(tag, "heartbeat network error: ${result.reason}")
                        is HeartbeatResult.ServerError ->
                            Log.w(tag, "heartbeat server error: ${result.reason}")
                    }
                } catch (e: Exception) {
                    // A thrown exception is logged, and the loop still waits and retries rather
                    // than ending.
                    Log.d(tag, "heartbeat error", e)
                }
                // The delay follows every attempt, whatever its outcome. With the default 60_000
                // ms, attempts are spaced one minute plus the request time apart.
                delay(intervalMillis)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private fun vpnActive(): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // A missing active network gives null capabilities and so false. Any exception from
            // the system service also yields false.
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        } catch (_: Exception) {
            false
        }
    }
}
