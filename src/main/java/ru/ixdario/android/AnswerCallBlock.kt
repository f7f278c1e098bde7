/*
 * Coroutine block that answers the call through the SIP engine, passing an empty identifier; the
 * scope is unused.
 */
package ru.ixdario.android

import kotlinx.coroutines.CoroutineScope

internal class AnswerCallBlock(
    private val app: TelefoniaApp,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        app.sipRuntime.engine.answer("")
    }
}
