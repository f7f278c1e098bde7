/*
 * Gathers a SetupStatus snapshot. Microphone and own-call permissions, notification enablement,
 * battery-optimization exemption, full-screen-intent eligibility and Xiaomi detection are read
 * from the device. Network availability and SIP registration come from the caller. Every value is
 * read again on each call, so callers call check() again to refresh.
 */
package ru.ixdario.android.core.setup

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object SetupChecker {

    fun check(context: Context, networkAvailable: Boolean, sipRegistered: Boolean): SetupStatus {
        val micGranted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        val ownCallsGranted =
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.MANAGE_OWN_CALLS) ==
                PackageManager.PERMISSION_GRANTED
        val batteryDisabled = isIgnoringBatteryOptimizations(context)
        // Below Android 14 both this policy and canUseFullScreenIntent report true.
        val fullScreen = FullScreenIncomingPolicy.isSatisfied(
            Build.VERSION.SDK_INT,
            canUseFullScreenIntent(context)
        )

        return SetupStatus(
            microphoneGranted = micGranted,
            notificationsEnabled = notificationsEnabled,
            manageOwnCallsGranted = ownCallsGranted,
            batteryOptimizationDisabled = batteryDisabled,
            fullScreenIncomingEnabled = fullScreen,
            networkAvailable = networkAvailable,
            sipRegistered = sipRegistered,
            xiaomiOemGuidanceNeeded = OemInfo.isXiaomi()
        )
    }

    fun canUseFullScreenIntent(context: Context): Boolean {
        // Before Android 14 there is no grant to check, so full-screen use counts as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        // A missing notification service or any thrown error also yields true, so
        // fullScreenIncomingEnabled is never false for those reasons.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return true
        return try {
            nm.canUseFullScreenIntent()
        } catch (_: Throwable) {
            true
        }
    }

    private fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // True means the app is exempt from battery optimization, which is what
        // batteryOptimizationDisabled reports.
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }
}
