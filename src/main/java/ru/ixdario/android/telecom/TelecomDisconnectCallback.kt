/*
 * On a Telecom disconnect, launches the controller's disconnect listener with the call id in the
 * controller scope; the cause is ignored.
 */
package ru.ixdario.android.telecom

import android.telecom.DisconnectCause
import kotlinx.coroutines.launch

internal class TelecomDisconnectCallback(
    private val controller: TelecomControllerImpl,
    private val callId: String,
) : suspend (DisconnectCause) -> Unit {
    override suspend fun invoke(cause: DisconnectCause) {
        controller.scope.launch {
            controller.onDisconnect?.invoke(callId)
        }
    }
}
