/*
 * Coroutine block that asks the Telecom controller to switch the call audio to the given route;
 * the scope argument is unused.
 */
package ru.ixdario.android

import kotlinx.coroutines.CoroutineScope
import ru.ixdario.android.core.model.AudioRoute

internal class SetAudioRouteBlock(
    private val app: TelefoniaApp,
    private val route: AudioRoute,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        app.telecomController.setAudioRoute(route)
    }
}
