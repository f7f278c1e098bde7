/*
 * Maps the install-permission flag and whether a verified APK is ready to an
 * UpdaterPermissionDecision. It applies separate rules for returning to the screen and for an
 * explicit user action.
 */
package ru.ixdario.android.update

internal object UpdaterPermissionFlow {
    fun onResumeDecision(
        canInstall: Boolean,
        hasVerifiedApk: Boolean
    ): UpdaterPermissionDecision {
        return when {
            canInstall && hasVerifiedApk -> UpdaterPermissionDecision.ContinueInstall
            canInstall && !hasVerifiedApk -> UpdaterPermissionDecision.NothingToContinue
            // On resume, a ready APK without permission asks for a retry rather than reopening
            // settings.
            !canInstall && hasVerifiedApk -> UpdaterPermissionDecision.StalePermissionRetry
            else -> UpdaterPermissionDecision.NothingToContinue
        }
    }

    fun actionDecision(
        canInstall: Boolean,
        hasVerifiedApk: Boolean
    ): UpdaterPermissionDecision {
        return when {
            canInstall && hasVerifiedApk -> UpdaterPermissionDecision.ContinueInstall
            !canInstall -> UpdaterPermissionDecision.OpenSettings
            else -> UpdaterPermissionDecision.NothingToContinue
        }
    }
}
