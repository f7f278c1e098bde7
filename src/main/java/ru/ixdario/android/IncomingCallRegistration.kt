package ru.ixdario.android

/**
 * Registers Telecom with the system and posts a Connection.
 */
suspend fun TelefoniaApp.registerAndNotifyIncomingCall(normalized: String, callId: String) {
    // Registration runs first; any failure in either step is swallowed.
    runCatching {
        telecomController.registerWithTelecom()
        telecomController.notifyIncomingCall(
            normalized,
            callId,
        )
    }
}
