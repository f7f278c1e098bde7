package ru.ixdario.android

import kotlinx.coroutines.CoroutineScope

internal class MainActivityOnCreateClosure3x2x12x1x1(
    private val app: TelefoniaApp,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        app.appUpdateManager.forceCheck()
    }
}
