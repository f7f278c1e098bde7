/*
 * Polls a device-status API in a coroutine loop and, on the first report of revocation, sets a
 * state flag and runs a callback; start launches the loop and stop cancels it.
 */
package ru.ixdario.android.heartbeat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RevokeMonitor(
    private val statusApi: DeviceStatusApi,
    private val deviceId: String,
    private val onRevoked: suspend () -> Unit,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val _revoked = MutableStateFlow(false)
    val revoked: StateFlow<Boolean> = _revoked
    private var job: Job? = null

    fun start(intervalMillis: Long = 60_000L) {
        job = scope.launch {
            while (isActive) {
                val status = statusApi.report(deviceId, true)
                // The flag check keeps onRevoked to a single call, and breaking then ends polling
                // for good.
                if (status.revoked && !_revoked.value) {
                    _revoked.value = true
                    onRevoked()
                    break
                }
                // The wait comes after each report, so the first check runs at once.
                delay(intervalMillis)
            }
        }
    }

    fun stop() {
        job?.cancel()
    }
}
