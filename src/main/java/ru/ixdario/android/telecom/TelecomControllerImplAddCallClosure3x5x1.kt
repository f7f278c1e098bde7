package ru.ixdario.android.telecom

import kotlinx.coroutines.CoroutineScope

internal class TelecomControllerImplAddCallClosure3x5x1(
    private val onReady: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onReady()
    }
}
