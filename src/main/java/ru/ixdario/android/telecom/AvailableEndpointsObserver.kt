/*
 * Mirrors Telecom's available audio endpoints into the controller: it keeps the raw list and
 * publishes deduplicated type names, so two endpoints of the same type appear once.
 */
package ru.ixdario.android.telecom

import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.CoroutineScope

internal class AvailableEndpointsObserver(
    private val controlScope: CallControlScope,
    private val controller: TelecomControllerImpl,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controlScope.availableEndpoints.collect { value ->
            controller.latestEndpoints = value
            controller._availableEndpoints.value = value
                .map { controller.endpointTypeName(it.type) }
                .distinct()
        }
    }
}
