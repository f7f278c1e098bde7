/*
 * Connects the app's calls to Android Telecom through CallsManager and steers call audio through
 * AudioManager. registerWithTelecom registers the app once and remembers success. addCall hands
 * each call to Telecom inside a coroutine. When Telecom supplies a CallControlScope, addCall
 * stores it and starts the endpoint observers. setAudioRoute, notifyCallActive and notifyCallEnded
 * act through that stored scope and skip the Telecom step while it is null. notifyCallEnded clears
 * the scope and both endpoint flows, so the next call starts from empty state.
 */
package ru.ixdario.android.telecom

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.ixdario.android.core.model.AudioRoute

/**
 * Реализация [TelecomController] на `androidx.core.telecom`.
 * Использует высокоуровневый `CallsManager`.
 */
class TelecomControllerImpl(
    context: Context,
) : TelecomController {

    /**
     * The application context is kept so that this long-lived controller never holds on to an
     * Activity.
     */
    private val context: Context = context.applicationContext
    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Высокоуровневый API Telecom.
     * Регистрация в системе делается через [registerWithTelecom].
     */
    private val callsManager: CallsManager = CallsManager(context)

    /** Менеджер корутин для всех операций с Telecom. */
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Set only after a successful registration, so a failed attempt is retried on the next call.
     */
    @Volatile private var registered: Boolean = false

    /**
     * Stays null until Telecom accepts a call, and is reset by notifyCallEnded; every Telecom
     * action checks it first.
     */
    @Volatile internal var callControlScope: CallControlScope? = null

    /**
     * The mutable flows are exposed read-only below; notifyCallEnded resets both.
     */
    internal val _currentEndpoint: MutableStateFlow<String?> = MutableStateFlow(null)
    override val currentEndpoint: StateFlow<String?> = _currentEndpoint
    @Volatile override var onAnswer: (suspend (callId: String) -> Unit)? = null
    @Volatile override var onDisconnect: (suspend (callId: String) -> Unit)? = null
    internal val _availableEndpoints: MutableStateFlow<List<String>> = MutableStateFlow(emptyList())
    override val availableEndpoints: StateFlow<List<String>> = _availableEndpoints

    /** Кеш последнего списка endpoint'ов. */
    @Volatile internal var latestEndpoints: List<CallEndpointCompat> = emptyList()

    /** Колбэк с id выбранного AudioDeviceInfo. -1 = устройство не выбрано. */
    @Volatile
    override var onAudioDeviceId: (suspend (deviceId: Int) -> Unit)? = null

    /**
     * A second call after success returns true without contacting Telecom. Any Throwable from
     * registration yields false rather than propagating.
     */
    override suspend fun registerWithTelecom(): Boolean {
        if (registered) return true
        return try {
            callsManager.registerAppWithTelecom(CallsManager.CAPABILITY_BASELINE)
            registered = true
            true
        } catch (e: Throwable) {
            registered = false
            false
        }
    }

    override suspend fun notifyIncomingCall(callerNumber: String, callId: String) {
        // Incoming calls get a no-op readiness callback, so nothing is dialed for them.
        addCall(callerNumber, callId, incoming = true, onReady = NoOpCallback())
    }

    override suspend fun notifyOutgoingCall(
        number: String,
        callId: String,
        onReady: suspend () -> Unit,
    ) {
        addCall(number, callId, incoming = false, onReady = onReady)
    }

    /**
     * The body runs in a coroutine launched on scope, so this returns before Telecom has accepted
     * the call. Failures are only logged, apart from the outgoing fallback below.
     */
    internal suspend fun addCall(
        number: String,
        callId: String,
        incoming: Boolean,
        onReady: suspend () -> Unit = {},
    ) {
        scope.launch {
            try {
                callsManager.addCall(
                    callAttributes(number, incoming),
                    onAnswer = TelecomAnswerCallback(this@TelecomControllerImpl, callId),
                    onDisconnect = TelecomDisconnectCallback(this@TelecomControllerImpl, callId),
                    onSetActive = NoOpCallback(),
                    onSetInactive = NoOpCallback(),
                ) {
                    // Вызывается когда CallsManager подготовил CallControlScope —
                    // тут ловим его для setActive/disconnect/audio-control.
                    callControlScope = this
                    // Endpoint observation starts only once a control scope exists, because the
                    // observers are built from that scope.
                    observeEndpoints(this)
                    if (!incoming) {
                        // onReady is launched separately so that it cannot block the CallsManager
                        // block. Only outgoing calls reach it.
                        this@TelecomControllerImpl.scope.launch(
                            block = RunOnReadyBlock(onReady),
                        )
                    }
                }
            } catch (e: Throwable) {
                android.util.Log.e("TelecomController", "addCall failed", e)
                // Telecom не принял звонок: набираем без него, как и входящий идёт без него.
                if (!incoming && callControlScope == null) {
                    android.util.Log.w("TelecomController", "outgoing connection failed, dialing without Telecom")
                    onReady()
                }
            }
        }
    }

    /**
     * The two observers run as separate children of the supervisor scope, so a failure in one does
     * not cancel the other.
     */
    private fun observeEndpoints(scope: CallControlScope) {
        this.scope.launch(block = CurrentEndpointObserver(scope, this))
        this.scope.launch(block = AvailableEndpointsObserver(scope, this))
    }

    /**
     * The route is applied in two layers. First AudioManager picks the physical device, then the
     * Telecom endpoint is changed when a call scope exists. Errors in either layer are swallowed
     * or logged, never thrown.
     */
    override suspend fun setAudioRoute(route: AudioRoute) {
        val scope = callControlScope
        val current = _currentEndpoint.value
        val available = _availableEndpoints.value
        val commDevice = try { audioManager.communicationDevice?.type } catch (_: Throwable) { null }
        val mode = audioManager.mode
        android.util.Log.i("TelecomController", "setAudioRoute: requested=$route, callControlScope=${scope != null}, currentEndpoint=$current, available=$available, commDevice=$commDevice, mode=$mode")

        // Ensure MODE_IN_COMMUNICATION so AudioManager knows this is a call
        try { audioManager.mode = AudioManager.MODE_IN_COMMUNICATION } catch (_: Throwable) {}

        // Each route maps to the AudioDeviceInfo type used when searching communication devices.
        // Bluetooth maps to SCO, and BLE is tried as a fallback below.
        val targetType = when (route) {
            AudioRoute.EARPIECE        -> AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            AudioRoute.SPEAKER         -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            AudioRoute.WIRED_HEADSET   -> AudioDeviceInfo.TYPE_WIRED_HEADSET
            AudioRoute.BLUETOOTH       -> AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audioManager.availableCommunicationDevices
                val match = devices.firstOrNull { it.type == targetType }
                // Despite the name, matchBle holds the plain match for every route except
                // Bluetooth. For example, if BLUETOOTH is requested and there is no SCO device but
                // a BLE headset is present, the BLE headset is chosen.
                val matchBle = if (match == null && targetType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
                } else match

                if (matchBle != null) {
                    audioManager.setCommunicationDevice(matchBle)
                    onAudioDeviceId?.invoke(matchBle.id)
                } else if (route == AudioRoute.SPEAKER) {
                    @Suppress("DEPRECATION")
                    audioManager.isSpeakerphoneOn = true
                    onAudioDeviceId?.invoke(-1)
                } else {
                    // When nothing matches, the device choice is cleared so the system picks its
                    // default route.
                    audioManager.clearCommunicationDevice()
                    onAudioDeviceId?.invoke(-1)
                }
            } else {
                // On API levels below S there are no communication-device APIs, so routing uses
                // the SCO and speakerphone toggles. Each toggle is wrapped separately so that one
                // failure does not skip the rest.
                @Suppress("DEPRECATION")
                when (route) {
                    AudioRoute.BLUETOOTH -> {
                        try { audioManager.startBluetoothSco() } catch (_: Throwable) {}
                        try { audioManager.isBluetoothScoOn = true } catch (_: Throwable) {}
                        try { audioManager.isSpeakerphoneOn = false } catch (_: Throwable) {}
                    }
                    AudioRoute.SPEAKER -> {
                        try { audioManager.stopBluetoothSco() } catch (_: Throwable) {}
                        try { audioManager.isBluetoothScoOn = false } catch (_: Throwable) {}
                        try { audioManager.isSpeakerphoneOn = true } catch (_: Throwable) {}
                    }
                    else -> {
                        try { audioManager.stopBluetoothSco() } catch (_: Throwable) {}
                        try { audioManager.isBluetoothScoOn = false } catch (_: Throwable) {}
                        try { audioManager.isSpeakerphoneOn = false } catch (_: Throwable) {}
                    }
                }
            }
        } catch (_: Throwable) {}

        // Telecom endpoint
        if (scope != null) {
            // The route is compared with each cached endpoint's route. Endpoints of unknown type
            // map to null and so never match.
            val ep = latestEndpoints.firstOrNull { endpointTypeOf(it) == route }
            if (ep != null) {
                val rc = try { scope.requestEndpointChange(ep) } catch (_: Throwable) { null }
                android.util.Log.i("TelecomController", "requestEndpointChange: route=$route ep=${endpointTypeOf(ep)} result=$rc")
            } else {
                android.util.Log.w("TelecomController", "requestEndpointChange: no endpoint for $route in $latestEndpoints")
            }
        }
    }

    override fun currentAudioEndpoint(): String? = _currentEndpoint.value
    override fun availableAudioEndpoints(): List<String> {
        callsManager.getAvailableStartingCallEndpoints()
        return emptyList()
    }

    /**
     * This does nothing when no call scope exists, for example after the Telecom add failed or the
     * call has already ended.
     */
    override suspend fun notifyCallActive(callId: String) {
        val scope = callControlScope ?: return
        try {
            scope.setActive()
        } catch (_: Throwable) {
            // не крашим при ошибке
        }
    }

    /**
     * Telecom is disconnected while the scope is still held. After that, audio is restored to
     * normal mode and the shared state is cleared, so later route or active calls skip Telecom.
     */
    override suspend fun notifyCallEnded(callId: String) {
        val scope = callControlScope
        if (scope != null) {
            try { scope.disconnect(android.telecom.DisconnectCause(android.telecom.DisconnectCause.LOCAL)) }
            catch (_: Throwable) { /* не фаталится */ }
        }
        try { audioManager.clearCommunicationDevice() } catch (_: Throwable) { }
        try { @Suppress("DEPRECATION") audioManager.isSpeakerphoneOn = false } catch (_: Throwable) {}
        try { audioManager.mode = AudioManager.MODE_NORMAL } catch (_: Throwable) {}
        callControlScope = null
        _currentEndpoint.value = null
        _availableEndpoints.value = emptyList()
    }

    /**
     * The number serves both as the display name and as a tel: URI. SUPPORTS_SET_INACTIVE declares
     * that the call can be put on hold.
     */
    private fun callAttributes(number: String, incoming: Boolean): CallAttributesCompat {
        val direction = if (incoming) CallAttributesCompat.DIRECTION_INCOMING
                        else CallAttributesCompat.DIRECTION_OUTGOING
        return CallAttributesCompat(
            displayName = number,
            address = android.net.Uri.fromParts("tel", number, null),
            direction = direction,
            callType = CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
            callCapabilities = CallAttributesCompat.SUPPORTS_SET_INACTIVE,
        )
    }

    /**
     * Any endpoint type outside the four listed yields "UNKNOWN".
     */
    internal fun endpointTypeName(type: Int): String = when (type) {
        CallEndpointCompat.TYPE_SPEAKER       -> "SPEAKER"
        CallEndpointCompat.TYPE_EARPIECE      -> "EARPIECE"
        CallEndpointCompat.TYPE_BLUETOOTH     -> "BLUETOOTH"
        CallEndpointCompat.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
        else                                  -> "UNKNOWN"
    }

    /**
     * Returns null for unlisted endpoint types, which setAudioRoute then never selects.
     */
    private fun endpointTypeOf(ep: CallEndpointCompat): AudioRoute? = when (ep.type) {
        android.telecom.CallEndpoint.TYPE_EARPIECE -> AudioRoute.EARPIECE
        android.telecom.CallEndpoint.TYPE_SPEAKER -> AudioRoute.SPEAKER
        android.telecom.CallEndpoint.TYPE_WIRED_HEADSET -> AudioRoute.WIRED_HEADSET
        android.telecom.CallEndpoint.TYPE_BLUETOOTH -> AudioRoute.BLUETOOTH
        else -> null
    }
}
