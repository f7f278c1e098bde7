/*
 * Adapts a plain suspend callback to a block that takes a scope; the scope is ignored.
 */
package ru.ixdario.android.telecom

import kotlinx.coroutines.CoroutineScope

internal class RunOnReadyBlock(
    private val onReady: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onReady()
    }
}
