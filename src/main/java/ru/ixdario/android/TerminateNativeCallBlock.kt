/*
 * Ends the call cid in the SIP engine: it rejects the call when rejectIt is set and hangs it up
 * otherwise.
 */
package ru.ixdario.android

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class TerminateNativeCallBlock(
    private val rejectIt: Boolean,
    private val app: TelefoniaApp,
    private val cid: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (rejectIt) {
                app.sipRuntime.engine.reject(cid)
            } else {
                app.sipRuntime.engine.hangup(cid)
            }
        } catch (e: Throwable) {
            Log.e("TelefoniaApp", "terminateCall: native termination failed", e)
        }
    }
}
