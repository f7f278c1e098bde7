/*
 * On device boot, restarts the SIP foreground service and schedules the watchdog receiver. If SIP
 * settings are not provisioned yet, it does neither and returns early.
 */
package ru.ixdario.android.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import ru.ixdario.android.core.storage.SipConfigStore

class BootCompletedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        if (!SipConfigStore.isProvisioned(context)) {
            Log.i(TAG, "boot: not provisioned, skip SIP start")
            return
        }

        Log.i(TAG, "boot: attempting SIP service restart")
        // A refused service start is only logged, not rethrown, so the watchdog below is still
        // scheduled and can retry later.
        runCatching {
            SipForegroundService.start(context)
        }.onFailure {
            Log.w(TAG, "boot: FGS start not allowed (expected on some devices)", it)
        }

        SipWatchdogReceiver.schedule(context)
    }

    companion object {
        private const val TAG = "BootCompletedReceiver"
    }
}
