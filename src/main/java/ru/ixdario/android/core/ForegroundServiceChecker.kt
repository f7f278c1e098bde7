/*
 * Reports whether SipForegroundService runs in the foreground by scanning the running-services
 * list; any exception yields false.
 */
package ru.ixdario.android.core

import android.app.ActivityManager
import android.content.Context

/** Проверяет, запущен ли [SipForegroundService] в режиме foreground. */
object ForegroundServiceChecker {

    @Suppress("DEPRECATION")
    fun isRunning(context: Context): Boolean = runCatching {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE asks for every running service; a match needs both the class name and the
        // foreground flag.
        am.getRunningServices(Int.MAX_VALUE).any {
            it.service.className == SipForegroundService::class.java.name && it.foreground
        }
    }.getOrDefault(false)
}
