/*
 * Builds settings intents that each target this app through a "package:" URI. They open the
 * battery-optimization exemption request, the app details page and the full-screen-intent access
 * page.
 */
package ru.ixdario.android.core.setup

import android.content.Intent
import android.net.Uri
import android.provider.Settings

object SetupActions {
    /**
     * All three intents take the package from this constant, not from a Context.
     */
    const val PACKAGE = "ru.ixdario.android"

    fun batteryOptimizationIntent(): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:$PACKAGE")
        }

    fun appSettingsIntent(): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:$PACKAGE")
        }

    fun manageFullScreenIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
            data = Uri.parse("package:$PACKAGE")
        }
}
