package ru.ixdario.android.telecom

import kotlinx.coroutines.flow.StateFlow
import ru.ixdario.android.core.model.AudioRoute

/**
 * Bridge between the app and Android's Telecom framework.
 */
interface TelecomController {

    /** Register with Android's `TelecomManager`. */
    suspend fun registerWithTelecom(): Boolean

    /** Notify the OS that an outgoing call with [number] is in progress. */
    suspend fun notifyOutgoingCall(number: String, callId: String, onReady: suspend () -> Unit)

    /** Notify the OS of an incoming call for [callerNumber]. */
    suspend fun notifyIncomingCall(callerNumber: String, callId: String)

    /** Mark the call as active (audio established). */
    suspend fun notifyCallActive(callId: String)

    /** Mark the call as ended. */
    suspend fun notifyCallEnded(callId: String)

    /** Move audio output to a particular route. */
    suspend fun setAudioRoute(route: AudioRoute)

    /** The currently active audio routing target. */
    val currentEndpoint: StateFlow<String?>

    /** Available audio routing targets for the device. */
    val availableEndpoints: StateFlow<List<String>>

    /** Available IDs for the audio routes. */
    fun availableAudioEndpoints(): List<String>

    /** Current ID for the active audio route. */
    fun currentAudioEndpoint(): String?

    /** Callback fired with the audio device ID when the audio routing changes. */
    var onAudioDeviceId: (suspend (Int) -> Unit)?

    /** Callback fired when the user taps "Answer" in the system UI. */
    var onAnswer: (suspend (callId: String) -> Unit)?

    /** Callback fired when the user taps "Reject"/"Disconnect" in the system UI. */
    var onDisconnect: (suspend (callId: String) -> Unit)?
}
