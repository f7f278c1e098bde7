/*
 * Coroutine block that tells the Telecom controller the call ended; runCatching swallows any
 * exception the notification throws.
 */
package ru.ixdario.android

import kotlinx.coroutines.CoroutineScope

internal class NotifyCallEndedBlock(
    private val app: TelefoniaApp,
    private val callId: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        scope.runCatching { app.telecomController.notifyCallEnded(callId) }
    }
}
