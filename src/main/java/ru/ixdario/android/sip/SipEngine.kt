/*
 * Defines the SIP operations the app drives: registration, call control, DTMF, mute and audio
 * output, plus listeners for incoming and ended calls. Connection status is exposed as a StateFlow
 * that implementations update as the engine reports progress.
 */
package ru.ixdario.android.sip

import kotlinx.coroutines.flow.StateFlow
import ru.ixdario.android.core.model.AudioRoute
import ru.ixdario.android.core.model.ConnectionState

/**
 * Низкоуровневая обёртка вокруг SIP-движка (реализация — `BaresipSipEngine`).
 */
interface SipEngine {
    val state: StateFlow<ConnectionState>

    suspend fun register(username: String, password: CharArray, server: String, transport: String)
    suspend fun unregister()

    /**
     * Returns the id that answer, reject, hangup and the listeners refer to.
     */
    suspend fun dial(targetNumber: String): String /* callId */
    suspend fun answer(callId: String)
    suspend fun reject(callId: String)
    suspend fun hangup(callId: String)

    suspend fun sendDigit(digit: Char)
    suspend fun setMuted(muted: Boolean)
    suspend fun setAudioRoute(route: AudioRoute)
    suspend fun setAudioDevice(deviceId: Int)

    fun setIncomingCallListener(listener: (callerNumber: String, callId: String) -> Unit)
    fun setCallEndedListener(listener: (callId: String) -> Unit)

    fun callDurationSeconds(callId: String): Int
    fun shutdown()
}
