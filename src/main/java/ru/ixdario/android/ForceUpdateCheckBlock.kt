/*
 * Coroutine block that asks the app's update manager for a forced update check; the scope is
 * unused.
 */
package ru.ixdario.android

import kotlinx.coroutines.CoroutineScope

internal class ForceUpdateCheckBlock(
    private val app: TelefoniaApp,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        app.appUpdateManager.forceCheck()
    }
}
