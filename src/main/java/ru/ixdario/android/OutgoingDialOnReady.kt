package ru.ixdario.android

import android.util.Log
import kotlinx.coroutines.CoroutineScope

/**
 * Dials the number once the SIP runtime is ready. A blank result from the engine
 * means the dial failed: the call is recorded as FAILED and Telecom is notified.
 */
internal class OutgoingDialOnReady(
    private val normalized: String,
    private val app: TelefoniaApp,
    private val callId: String,
    private val scope: CoroutineScope,
    private val projectId: String,
) : suspend () -> Unit {

    override suspend fun invoke() {
        Log.i("TelefoniaApp", "startOutgoingCall: onReady -> engine.dial($normalized)")
        val accountId = app.sipRuntime.engine.dial(normalized)
        if (accountId.isNotBlank()) {
            app.callErrorMessage.value = null
            app.callHistoryRecorder.onCallStarted(callId, normalized, normalized, "OUTGOING", projectId)
        } else {
            Log.w("TelefoniaApp", "outgoing dial failed for $normalized")
            app.callHistoryRecorder.onCallStarted(callId, normalized, normalized, "OUTGOING", projectId)
            app.callHistoryRecorder.onCallEnded(callId, "FAILED")
            app.clearCallState()
            app.callErrorMessage.value = "Не удалось начать вызов"
            scope.runCatching { app.telecomController.notifyCallEnded(callId) }
        }
    }
}
