/*
 * Coroutine block that sets the SIP engine's mute state to the captured value; the scope is
 * unused.
 */
package ru.ixdario.android

import kotlinx.coroutines.CoroutineScope

internal class SetMutedBlock(
    private val app: TelefoniaApp,
    private val muted: Boolean,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        app.sipRuntime.engine.setMuted(muted)
    }
}
