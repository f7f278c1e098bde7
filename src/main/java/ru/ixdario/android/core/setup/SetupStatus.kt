/*
 * Holds one immutable setup readiness snapshot, as built by SetupChecker.check.
 */
package ru.ixdario.android.core.setup

data class SetupStatus(
    val microphoneGranted: Boolean,
    val notificationsEnabled: Boolean,
    val manageOwnCallsGranted: Boolean,
    val batteryOptimizationDisabled: Boolean,
    val fullScreenIncomingEnabled: Boolean,
    val networkAvailable: Boolean,
    val sipRegistered: Boolean,
    val xiaomiOemGuidanceNeeded: Boolean = false
) {
    /**
     * Needs all seven checks to be true; xiaomiOemGuidanceNeeded is advisory and never affects the
     * result.
     */
    val allReady: Boolean
        get() = microphoneGranted && notificationsEnabled && manageOwnCallsGranted &&
            batteryOptimizationDisabled && fullScreenIncomingEnabled && networkAvailable && sipRegistered
}
