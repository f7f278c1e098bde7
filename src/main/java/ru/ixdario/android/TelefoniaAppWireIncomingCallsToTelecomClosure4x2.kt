package ru.ixdario.android

import kotlinx.coroutines.CoroutineScope

internal class TelefoniaAppWireIncomingCallsToTelecomClosure4x2(
    private val app: TelefoniaApp,
    private val callId: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        scope.runCatching { app.telecomController.notifyCallEnded(callId) }
    }
}
