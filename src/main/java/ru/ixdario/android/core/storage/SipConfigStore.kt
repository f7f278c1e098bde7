/*
 * Persists one SipEndpointConfig as JSON in private SharedPreferences together with a provisioned
 * flag; saveEndpoint sets the flag in the same edit that writes the config and clear resets it, so
 * isProvisioned reports whether a save happened since the last clear.
 */
package ru.ixdario.android.core.storage

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object SipConfigStore {
    private const val PREFS = "telefonia_sip_config"
    private const val KEY_ENDPOINT = "endpoint_config"
    private const val KEY_PROVISIONED = "provisioned"

    /**
     * Fields in stored JSON that SipEndpointConfig lacks are skipped rather than failing the
     * decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun isProvisioned(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PROVISIONED, false)

    fun loadEndpoint(context: Context): SipEndpointConfig? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ENDPOINT, null) ?: return null
        // Unreadable JSON yields null while the provisioned flag stays true, so isProvisioned can
        // be true when this returns null.
        return runCatching { json.decodeFromString<SipEndpointConfig>(raw) }.getOrNull()
    }

    fun saveEndpoint(context: Context, config: SipEndpointConfig) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_ENDPOINT, json.encodeToString(config))
            .putBoolean(KEY_PROVISIONED, true)
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_ENDPOINT)
            .putBoolean(KEY_PROVISIONED, false)
            .apply()
    }
}
