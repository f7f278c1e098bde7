/*
 * Connects the SipEngine contract to the native telefonia_sip library over JNI. Commands go down
 * as native calls that return an int status. The native side reports progress by calling
 * onNativeEvent with an event code and optional text. Both paths write the shared _state flow, and
 * call states (ringing or active) win over registration events. start runs native setup in a fixed
 * order and hands this object over as the callback target. Only one call is tracked, through the
 * locally generated activeCallId, and the native call-control functions take no call id.
 */
package ru.ixdario.android.sip

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.ixdario.android.core.model.AudioRoute
import ru.ixdario.android.core.model.ConnectionState

/**
 * Реализация [SipEngine] через baresip (C-ядро), вызываемое через JNI-мост.
 *
 * Статусы baresip приходят в [onNativeEvent] из нативного кода.
 */
class BaresipSipEngine : SipEngine {

    /**
     * Starts OFFLINE and is written both by the suspend commands and by onNativeEvent, so the last
     * writer wins.
     */
    private val _state = MutableStateFlow(ConnectionState.OFFLINE)
    override val state: StateFlow<ConnectionState> = _state

    /**
     * Volatile, so a listener set on one thread is visible to whichever thread invokes
     * onNativeEvent.
     */
    @Volatile private var incomingListener: ((callerNumber: String, callId: String) -> Unit)? = null
    @Volatile private var callEndedListener: ((callId: String) -> Unit)? = null
    @Volatile private var registerFailListener: ((reason: String?) -> Unit)? = null

    fun setRegisterFailListener(listener: ((reason: String?) -> Unit)?) {
        registerFailListener = listener
    }

    override fun setIncomingCallListener(listener: (callerNumber: String, callId: String) -> Unit) {
        incomingListener = listener
    }

    override fun setCallEndedListener(listener: (callId: String) -> Unit) {
        callEndedListener = listener
    }

    override suspend fun register(
        username: String,
        password: CharArray,
        server: String,
        transport: String,
    ) {
        // REGISTERED is never set here; it arrives later as EVT_REGISTER_OK, and only a nonzero
        // native return code sets ERROR directly.
        _state.value = ConnectionState.REGISTERING
        // Remembered so that dial can attach bare numbers to this domain.
        sipServer = server
        sipTransport = transport
        // The AOR is "sip:user@server" and does not contain the transport, which is passed
        // separately.
        val rc = nativeRegister(buildAor(username, server, transport), username, String(password), transport)
        // Zeroes the caller's array once the native call has returned.
        password.fill('\u0000')
        if (rc != 0) {
            _state.value = ConnectionState.ERROR
        }
    }

    override suspend fun unregister() {
        nativeUnregister()
        // Set to OFFLINE straight away, whatever nativeUnregister returns.
        _state.value = ConnectionState.OFFLINE
    }

    override suspend fun answer(callId: String) {
        // The native answer acts on the native side's current call, so callId is only logged here.
        Log.i(TAG, "answer(callId=$callId) activeCallId=$activeCallId")
        nativeAnswer()
    }

    override suspend fun reject(callId: String) {
        nativeReject()
    }

    override suspend fun hangup(callId: String) {
        nativeHangup()
    }

    override suspend fun dial(targetNumber: String): String {
        val current = _state.value
        // While a call is ringing or active, no second call is started, and the existing id (or
        // "") is returned.
        if (current == ConnectionState.CALL_RINGING || current == ConnectionState.CALL_ACTIVE) {
            return activeCallId ?: ""
        }
        val target = SipDestination.build(targetNumber, sipServer)
        val rc = nativeDial(target)
        // Gives a local "out-<epoch ms>" label on success; on failure the id is cleared and "" is
        // returned.
        activeCallId = if (rc == 0) "out-${System.currentTimeMillis()}" else null
        return activeCallId ?: ""
    }

    override suspend fun sendDigit(digit: Char) {
        nativeSendDigit(digit.toString())
    }

    override suspend fun setMuted(muted: Boolean) {
        nativeSetMuted(muted)
    }

    override suspend fun setAudioRoute(route: AudioRoute) {
        // Переключение аудиоустройства выполняется через setAudioDevice(deviceId).
    }

    override suspend fun setAudioDevice(deviceId: Int) {
        nativeSetAudioDevice(deviceId)
    }

    override fun callDurationSeconds(callId: String): Int = 0

    override fun shutdown() {
        nativeShutdown()
    }

    // ------------------------------------------------------------------
    // Состояние текущего звонка и SIP-аккаунта
    // ------------------------------------------------------------------
    @Volatile private var activeCallId: String? = null

    /** Домен SIP-сервера, к которому подставляются набираемые номера. */
    @Volatile private var sipServer: String = ""
    @Volatile private var sipTransport: String = "udp"

    private fun buildAor(username: String, server: String, transport: String): String =
        SipAorBuilder.build(username, server, transport)

    /** Вызывается из нативного кода при событиях baresip. */
    @Suppress("unused")
    private fun onNativeEvent(event: Int, text: String?) {
        Log.i(TAG, "onNativeEvent event=$event text=${text ?: ""}")
        // Unknown event codes fall through and change nothing.
        when (event) {
            // Registration events go through setIfNoActiveCall, so a re-register during a call
            // does not hide CALL_RINGING or CALL_ACTIVE.
            EVT_REGISTER_OK -> setIfNoActiveCall(ConnectionState.REGISTERED)
            EVT_REGISTER_FAIL -> {
                setIfNoActiveCall(ConnectionState.ERROR)
                // The native text is passed on as the failure reason and may be null.
                registerFailListener?.invoke(text)
            }
            EVT_REGISTERING -> setIfNoActiveCall(ConnectionState.REGISTERING)
            EVT_UNREGISTERING -> setIfNoActiveCall(ConnectionState.OFFLINE)
            EVT_CALL_INCOMING -> {
                _state.value = ConnectionState.CALL_RINGING
                // An "in-<epoch ms>" label replaces any previously tracked id.
                val callId = "in-${System.currentTimeMillis()}"
                activeCallId = callId
                incomingListener?.invoke(text.orEmpty(), callId)
            }
            EVT_CALL_OUTGOING, EVT_CALL_RINGING -> {
                _state.value = ConnectionState.CALL_RINGING
            }
            EVT_CALL_ANSWERED, EVT_CALL_ESTABLISHED -> {
                _state.value = ConnectionState.CALL_ACTIVE
            }
            EVT_CALL_CLOSED -> {
                // The id is cleared before the listener runs, and "" is reported when no call was
                // tracked.
                _state.value = ConnectionState.REGISTERED
                val ended = activeCallId
                activeCallId = null
                callEndedListener?.invoke(ended ?: "")
            }
        }
    }

    /**
     * Applies state only when no call is ringing or active.
     */
    private fun setIfNoActiveCall(state: ConnectionState) {
        val c = _state.value
        if (c != ConnectionState.CALL_RINGING && c != ConnectionState.CALL_ACTIVE) {
            _state.value = state
        }
    }

    fun start(context: Context? = null) {
        // The files directory is sent only when a context is given, and before nativeInit.
        context?.filesDir?.absolutePath?.let(::nativeSetFilesDir)
        nativeInit()
        nativeSetCallback(this)
        nativeStartRunloop()
    }

    // ------------------------------------------------------------------
    // JNI native
    // ------------------------------------------------------------------
    private external fun nativeInit(): Int
    private external fun nativeSetFilesDir(dir: String)
    /**
     * Gives native code the object on which it invokes onNativeEvent.
     */
    private external fun nativeSetCallback(callback: BaresipSipEngine): Int
    private external fun nativeStartRunloop(): Int
    private external fun nativeRegister(aor: String, authUser: String, authPass: String, transport: String): Int
    private external fun nativeUnregister(): Int
    private external fun nativeDial(target: String): Int
    private external fun nativeAnswer(): Int
    private external fun nativeHangup(): Int
    private external fun nativeReject(): Int
    private external fun nativeSendDigit(digit: String): Int
    private external fun nativeSetMuted(muted: Boolean): Int
    private external fun nativeSetAudioDevice(deviceId: Int): Int
    private external fun nativeShutdown()

    companion object {
        private const val TAG = "BaresipSipEngine"
        init {
            // Runs on first use of the class, so the library is loaded before any external
            // function is called.
            System.loadLibrary("telefonia_sip")
        }

        // These codes must match the values the native library sends to onNativeEvent.
        private const val EVT_REGISTER_OK = 1
        private const val EVT_REGISTER_FAIL = 2
        private const val EVT_REGISTERING = 0
        private const val EVT_UNREGISTERING = 3
        private const val EVT_CALL_INCOMING = 10
        private const val EVT_CALL_OUTGOING = 11
        private const val EVT_CALL_RINGING = 12
        private const val EVT_CALL_ANSWERED = 14
        private const val EVT_CALL_ESTABLISHED = 15
        private const val EVT_CALL_CLOSED = 16
    }
}
