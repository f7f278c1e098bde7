package ru.ixdario.android.core

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import ru.ixdario.android.core.storage.SipConfigStore

/**
 * Проверяет, жив ли [SipForegroundService], и перезапускает его если нет.
 *
 * Срабатывает:
 *  1. BOOT_COMPLETED — телефон включился, запускаем SIP если учётка сохранена.
 *  2. AlarmManager с интервалом [INTERVAL_MS] — после каждой проверки будильник
 *     перепланируется.
 */
class SipWatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "received action=${intent.action}")
        val isBootAction = intent.action == Intent.ACTION_BOOT_COMPLETED
        val isWatchdogAction = intent.action == ACTION_WATCHDOG
        if (!isBootAction && !isWatchdogAction) return

        // Не запускаем SIP если учётки нет — пользователь не завершил провижининг.
        if (!SipConfigStore.isProvisioned(context)) {
            Log.i(TAG, "watchdog: not provisioned, skip")
            return
        }

        if (isSipServiceRunning(context)) {
            Log.i(TAG, "watchdog: service already running, re-arm only")
        } else {
            Log.i(TAG, "watchdog: service missing, attempting restart")
            runCatching { SipForegroundService.start(context) }
                .onFailure { Log.w(TAG, "watchdog: FGS start not allowed", it) }
        }

        schedule(context)
    }

    @Suppress("DEPRECATION")
    private fun isSipServiceRunning(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.getRunningServices(Int.MAX_VALUE)
            .any { it.service.className == SipForegroundService::class.java.name }
    }

    companion object {
        private const val TAG = "SipWatchdog"
        private const val ACTION_WATCHDOG = "ru.ixdario.android.action.SIP_WATCHDOG"
        private const val REQUEST_CODE = 4100
        // 2 минуты.
        private const val INTERVAL_MS = 2 * 60 * 1000L

        fun schedule(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = pi(context)
            am.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL_MS,
                pi,
            )
        }

        fun cancel(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(pi(context))
        }

        private fun pi(context: Context): PendingIntent {
            val intent = Intent(context, SipWatchdogReceiver::class.java).apply {
                action = ACTION_WATCHDOG
            }
            return PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
