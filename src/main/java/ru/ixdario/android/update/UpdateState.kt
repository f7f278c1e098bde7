package ru.ixdario.android.update

/**
 * Observable render model for the in-app updater.
 */
sealed class UpdateState {
    /** Initial state before the first check. */
    object Idle : UpdateState()

    /** An update check is running. */
    object Checking : UpdateState()

    /** Running build already satisfies the manifest. */
    object UpToDate : UpdateState()

    /** Server advertises a newer optional build than the running one. */
    data class UpdateAvailable(val manifest: AppVersionManifest) : UpdateState()

    /** Server advertises a mandatory update that the running build does not satisfy. */
    data class Mandatory(val manifest: AppVersionManifest) : UpdateState()

    /** Check failed; carries the error message. */
    data class Error(val message: String) : UpdateState()
}
