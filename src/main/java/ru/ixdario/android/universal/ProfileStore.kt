/*
 * Keeps one serialized WorkProfile and a revoked flag in a private SharedPreferences file. Profile
 * reads go through loadProfile, which decodes the stored JSON and returns null when it is missing
 * or cannot be decoded; hasProfile and updateDialingCountryIso build on it. Saving a profile
 * resets the revoked flag by default, while a country update keeps it as it was, and clear removes
 * the profile and resets the flag.
 */
package ru.ixdario.android.universal

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * Persistent device state in plain SharedPreferences.
 */
object ProfileStore {

    private const val PREFS = "telefonia_profile"
    private const val KEY_PROFILE = "active_profile"
    private const val KEY_REVOKED = "revoked"

    /**
     * Unknown keys are ignored, so stored JSON with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun loadProfile(context: Context): WorkProfile? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PROFILE, null) ?: return null
        // Any decode failure yields null, so callers treat corrupt data the same as no profile.
        return runCatching { json.decodeFromString(WorkProfile.serializer(), raw) }.getOrNull()
    }

    fun saveProfile(context: Context, profile: WorkProfile, clearRevoked: Boolean = true) {
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_PROFILE, json.encodeToString(WorkProfile.serializer(), profile))
        if (clearRevoked) editor.putBoolean(KEY_REVOKED, false) // saving a profile clears the revoked flag
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }

    /** Stores the dialing country ISO. Returns true if the persisted value changed. */
    fun updateDialingCountryIso(context: Context, countryIso: String?): Boolean {
        val p = loadProfile(context) ?: return false
        // Equal values, including both being null, skip the write and return false.
        if (p.sip.dialingCountryIso == countryIso) return false
        // Смена страны — не новый профиль: флаг отзыва остаётся как был.
        saveProfile(
            context,
            p.copy(sip = p.sip.copy(dialingCountryIso = countryIso)),
            clearRevoked = false,
        )
        return true
    }

    fun isRevoked(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_REVOKED, false)

    fun setRevoked(context: Context, revoked: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_REVOKED, revoked).apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_PROFILE)
            .putBoolean(KEY_REVOKED, false)
            .apply()
    }

    fun hasProfile(context: Context): Boolean = loadProfile(context) != null
}
