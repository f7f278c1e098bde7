/*
 * Coroutine block that passes a single dial-pad digit to the SIP engine's sendDigit; the scope is
 * unused.
 */
package ru.ixdario.android

import kotlinx.coroutines.CoroutineScope

internal class SendDigitBlock(
    private val app: TelefoniaApp,
    private val digit: Char,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        app.sipRuntime.engine.sendDigit(digit)
    }
}
