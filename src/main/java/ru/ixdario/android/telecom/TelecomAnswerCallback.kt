package ru.ixdario.android.telecom

import kotlinx.coroutines.launch

internal class TelecomAnswerCallback(
    private val controller: TelecomControllerImpl,
    private val callId: String,
) : suspend (Int) -> Unit {
    override suspend fun invoke(configId: Int) {
        // Activates the call and notifies the answer listener off the caller's coroutine.
        controller.scope.launch {
            controller.callControlScope?.setActive()
            controller.onAnswer?.invoke(callId)
        }
    }
}
