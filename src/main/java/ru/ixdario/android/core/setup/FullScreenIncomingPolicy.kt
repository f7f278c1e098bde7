package ru.ixdario.android.core.setup

import android.os.Build

object FullScreenIncomingPolicy {

    /** Android 14+: full-screen incoming call requires a special app-access grant. */
    fun requiresSpecialFullScreenGrant(sdkInt: Int): Boolean =
        sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE // Android 14

    fun isSatisfied(sdkInt: Int, canUseFullScreenIntent: Boolean): Boolean =
        if (!requiresSpecialFullScreenGrant(sdkInt)) {
            true
        } else {
            canUseFullScreenIntent
        }
}
