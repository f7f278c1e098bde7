/*
 * Keeps a persisted random install id and reads the platform ANDROID_ID, falling back to an empty
 * string on any failure.
 */
package ru.ixdario.android.device

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * Идентификаторы устройства: [get] — id установки, создаётся один раз и хранится
 * в SharedPreferences; [stableDeviceId] — ANDROID_ID (пустая строка, если недоступен).
 */
object DeviceIdentity {
    private const val PREFS = "telefonia_device"
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * Synchronized, so two first-time callers cannot each generate and store a different UUID;
     * later calls return the stored value.
     */
    @Synchronized
    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        // commit writes synchronously, so the id is on disk before it is returned.
        prefs.edit().putString(KEY_DEVICE_ID, id).commit()
        return id
    }

    @SuppressLint("HardwareIds")
    fun stableDeviceId(context: Context): String = runCatching {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull().orEmpty()
}
