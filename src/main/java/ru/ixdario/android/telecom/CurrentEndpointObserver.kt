/*
 * Publishes the type name of Telecom's current call endpoint to the controller on each change; a
 * null endpoint publishes null.
 */
package ru.ixdario.android.telecom

import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.CoroutineScope

internal class CurrentEndpointObserver(
    private val controlScope: CallControlScope,
    private val controller: TelecomControllerImpl,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controlScope.currentCallEndpoint.collect { value ->
            controller._currentEndpoint.value = value?.let { controller.endpointTypeName(it.type) }
        }
    }
}
