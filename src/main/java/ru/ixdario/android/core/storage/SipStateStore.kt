/*
 * Records in app-private shared preferences the wall-clock millisecond time of the last SIP state
 * change. markChanged writes the current time, and lastChangedAt reads it back.
 */
package ru.ixdario.android.core.storage

import android.content.Context

object SipStateStore {
    private const val PREFS = "telefonia_sip_state"
    private const val KEY_LAST_CHANGED_AT = "last_changed_at"

    fun lastChangedAt(context: Context): Long? {
        val v = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_CHANGED_AT, 0L)
        // Zero, the default when nothing has been written, reads as null.
        return if (v > 0L) v else null
    }

    fun markChanged(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_LAST_CHANGED_AT, System.currentTimeMillis())
            .apply()
    }
}
