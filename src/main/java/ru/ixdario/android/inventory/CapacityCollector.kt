/*
 * Gathers battery, storage, memory, Wi-Fi and screen readings into one CapacityInfo. All battery
 * figures come from a single sticky battery-change intent, storage from StatFs on the data
 * directory, and memory from ActivityManager. Each source is wrapped in its own runCatching, so a
 * failure nulls only the fields from that source and the rest are still filled.
 */
package ru.ixdario.android.inventory

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings

/**
 * Батарея, хранилище, память и экран. Каждое значение читается отдельно:
 * недоступное остаётся null.
 */
object CapacityCollector {

    fun collect(context: Context): CapacityInfo {
        val battery = runCatching {
            // A null receiver registers nothing and just returns the last sticky
            // ACTION_BATTERY_CHANGED intent, or null when none exists.
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        // Free space uses availableBytes, which counts only the blocks usable by apps.
        val stat = runCatching { StatFs(Environment.getDataDirectory().path) }.getOrNull()
        val mem = runCatching {
            // getMemoryInfo fills the passed object in place; also returns that same filled
            // object.
            ActivityManager.MemoryInfo().also {
                (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
            }
        }.getOrNull()
        // Temperature uses Int.MIN_VALUE as its missing marker and integer division, so 375 tenths
        // becomes 37 degrees. Voltage keeps only non-negative millivolt readings.
        return CapacityInfo(
            batteryLevel = battery?.let { batteryLevel(it) },
            charging = battery?.let {
                // -1 is the default when the extra is missing; it matches neither status, so
                // charging becomes false rather than null.
                val status = it.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // A full battery also counts as charging.
                status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
            },
            totalStorageBytes = stat?.totalBytes,
            freeStorageBytes = stat?.availableBytes,
            totalMemoryBytes = mem?.totalMem,
            availableMemoryBytes = mem?.availMem,
            batteryHealth = battery?.let { healthName(it.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)) },
            // EXTRA_TEMPERATURE — в десятых долях градуса.
            batteryTemperatureC = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                ?.takeIf { it != Int.MIN_VALUE }?.div(10),
            batteryVoltageMv = battery?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)?.takeIf { it >= 0 },
            wifiEnabled = runCatching {
                (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled
            }.getOrNull(),
            screenBrightness = runCatching {
                // Reading SCREEN_BRIGHTNESS without a default throws when the setting is absent,
                // and runCatching turns that into null.
                Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
            }.getOrNull(),
            screenInteractive = runCatching {
                (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
            }.getOrNull(),
        )
    }

    /**
     * Converts level out of scale to a percentage with integer math, e.g. level 45 of scale 50
     * gives 90. A missing level or a non-positive scale gives null, which avoids dividing by zero.
     */
    private fun batteryLevel(intent: Intent): Int? {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        return if (level < 0 || scale <= 0) null else level * 100 / scale
    }

    /**
     * Maps platform health codes to names; the missing-extra default -1 and any unlisted code give
     * null.
     */
    private fun healthName(health: Int): String? = when (health) {
        BatteryManager.BATTERY_HEALTH_GOOD -> "GOOD"
        BatteryManager.BATTERY_HEALTH_OVERHEAT -> "OVERHEAT"
        BatteryManager.BATTERY_HEALTH_DEAD -> "DEAD"
        BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "OVER_VOLTAGE"
        BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "FAILURE"
        BatteryManager.BATTERY_HEALTH_COLD -> "COLD"
        BatteryManager.BATTERY_HEALTH_UNKNOWN -> "UNKNOWN"
        else -> null
    }
}
