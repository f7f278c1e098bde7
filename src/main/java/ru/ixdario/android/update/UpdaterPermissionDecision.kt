/*
 * These are the outcomes the permission flow returns, telling the updater what to do next.
 */
package ru.ixdario.android.update

sealed class UpdaterPermissionDecision {
    object ContinueInstall : UpdaterPermissionDecision()

    object NothingToContinue : UpdaterPermissionDecision()

    object OpenSettings : UpdaterPermissionDecision()

    object StalePermissionRetry : UpdaterPermissionDecision()
}
