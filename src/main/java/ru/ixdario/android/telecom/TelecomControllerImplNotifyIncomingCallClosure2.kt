package ru.ixdario.android.telecom

// No-op callback.
internal class TelecomControllerImplNotifyIncomingCallClosure2 : suspend () -> Unit {
    override suspend fun invoke() {}
}
