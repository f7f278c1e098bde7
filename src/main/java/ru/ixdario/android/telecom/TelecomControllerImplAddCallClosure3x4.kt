package ru.ixdario.android.telecom

// No-op callback.
internal class TelecomControllerImplAddCallClosure3x4 : suspend () -> Unit {
    override suspend fun invoke() {}
}
