/*
 * Builds and wires the app's long-lived services at process start: connection state machine,
 * network monitor, SIP runtime, Telecom controller, heartbeat, call history, update checks and
 * inventory sending. The current call lives in activeCallNumber, callDirection and activeCallId.
 * The incoming-call listener and startOutgoingCall fill these, and clearCallState resets them.
 * terminateCall and the engine's call-ended listener both close the history record, and both treat
 * an already-cleared activeCallId as "nothing left to do", so the two paths don't end a call
 * twice. onCreate has an order that matters: each service is assigned before the observers and
 * callbacks that read it are set up. Asynchronous work runs on separate MainScope coroutines so
 * onCreate returns without waiting.
 */
package ru.ixdario.android

import android.app.Application
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.util.Log
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import ru.ixdario.android.core.IncomingCallNotifier
import ru.ixdario.android.core.model.CallDirection
import ru.ixdario.android.core.model.ConnectionState
import ru.ixdario.android.core.net.NetworkMonitor
import ru.ixdario.android.core.net.NetworkReconnectPolicy
import ru.ixdario.android.core.statemachine.ConnectionStateMachine
import ru.ixdario.android.data.history.CallHistoryRecorder
import ru.ixdario.android.device.DeviceIdentity
import ru.ixdario.android.dial.DialDraftHolder
import ru.ixdario.android.inventory.DeviceInventoryCollector
import ru.ixdario.android.inventory.InventoryApiClient
import ru.ixdario.android.inventory.InventorySender
import ru.ixdario.android.sip.SipEngineCoordinator
import ru.ixdario.android.sip.SipRuntime
import ru.ixdario.android.telecom.TelecomController
import ru.ixdario.android.telecom.TelecomControllerImpl
import ru.ixdario.android.universal.HeartbeatManager
import ru.ixdario.android.universal.ProfileStore
import ru.ixdario.android.update.AppUpdateManager
import ru.ixdario.android.update.AppVersionManifest
import ru.ixdario.android.update.UpdateApiClient
import ru.ixdario.android.update.UpdateState
import ru.ixdario.android.util.NumberNormalizer

class TelefoniaApp : Application() {

    /**
     * These lateinit properties are assigned only in onCreate and are read-only from outside;
     * reading one before onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var stateMachine: ConnectionStateMachine
        private set

    lateinit var networkMonitor: NetworkMonitor
        private set

    lateinit var sipRuntime: SipRuntime
        private set

    lateinit var telecomController: TelecomController
        private set

    lateinit var callHistoryRecorder: CallHistoryRecorder
        private set

    /**
     * Canonical number of the current call, or null when there is none; set by the incoming
     * listener and startOutgoingCall, reset by clearCallState.
     */
    val activeCallNumber = MutableStateFlow<String?>(null)
    val callDirection = MutableStateFlow<CallDirection?>(null)
    /**
     * Mirrors the persisted revoked flag: restored in onCreate, set true by handleRevoked and set
     * back to false by resetProfileAndRevoke.
     */
    val revoked = MutableStateFlow(false)

    // сообщение об ошибке звонка для UI
    val callErrorMessage = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)

    /**
     * Lazy, so the notifier is built on first use rather than when the Application object is
     * constructed.
     */
    private val incomingCallNotifier: IncomingCallNotifier by lazy {
        IncomingCallNotifier(this)
    }

    lateinit var deviceId: String
        private set

    lateinit var heartbeatManager: HeartbeatManager
        private set

    lateinit var inventorySender: InventorySender
        private set

    override fun onCreate() {
        super.onCreate()

        // revoked-флаг восстанавливаем сразу
        revoked.value = ProfileStore.isRevoked(this)

        stateMachine = ConnectionStateMachine()
        deviceId = DeviceIdentity.get(this)
        // UiPersistStore: восстанавливаем сохранённое UI-состояние до первого кадра.
        ru.ixdario.android.dial.UiPersistStore.init(this)

        networkMonitor = NetworkMonitor(this)
        // The monitor is started before observeNetworkForReconnect, which combines the monitor's
        // isOnline and networkType flows.
        networkMonitor.start()
        observeNetworkForReconnect()

        sipRuntime = SipRuntime.get()
        // The coordinator reads sipRuntime.state and stateMachine, so both must be assigned first.
        SipEngineCoordinator(
            state = sipRuntime.state,
            stateMachine = stateMachine,
        ).start()

        telecomController = TelecomControllerImpl(this)
        // Wiring reads sipRuntime and telecomController, so it must come after both are assigned.
        wireIncomingCallsToTelecom()

        registerWiredHeadsetReceiver()

        heartbeatManager = HeartbeatManager(this)
        // heartbeatManager is assigned first because startHeartbeatIfProvisioned calls start on
        // it.
        startHeartbeatIfProvisioned()

        // The engine callbacks installed above read callHistoryRecorder only when a call event
        // fires, not at wiring time.
        callHistoryRecorder = CallHistoryRecorder(this)

        // --- Auto-update -------------------------------------------------
        // The update check runs asynchronously, not inside onCreate() itself.
        appUpdateManager = AppUpdateManager(
            context = this,
            currentVersionCode = 109,
            currentPackageName = packageName,
            client = UpdateApiClient(updateBaseUrl())
        )
        // The update check runs on its own coroutine, so onCreate does not wait for the network.
        MainScope().launch {
            appUpdateManager.checkForUpdates()
        }

        // --- Device inventory -------------------------------------------
        inventorySender = InventorySender(
            context = this,
            collector = DeviceInventoryCollector(this),
            client = InventoryApiClient(inventoryBaseUrl())
        )
        // Повтор после неудачной отправки: InventorySender снимает pendingRetry по истечении задержки.
        MainScope().launch {
            // drop(1) skips the first emitted value, and filter keeps only false values, so a
            // resend happens when pendingRetry later becomes false; the send runs only if a
            // profile is stored.
            inventorySender.pendingRetry.drop(1).filter { !it }
                .collect { if (ProfileStore.hasProfile(this@TelefoniaApp)) sendInventoryIfNeeded() }
        }

        // Отправить инвентаризацию если профиль сохранён
        if (ProfileStore.hasProfile(this)) {
            // Initial inventory send at startup, only for a provisioned device; registerProfile
            // sends again after a new profile is registered.
            sendInventoryIfNeeded()
        }
    }

    lateinit var appUpdateManager: AppUpdateManager
        private set

    /**
     * Kept in a field so the receiver object registered below stays referenced by the app.
     */
    private var wiredHeadsetReceiver: android.content.BroadcastReceiver? = null

    /**
     * At app start: if a profile exists, launch heartbeat loop.
     * A revoke signal from heartbeat triggers handleRevoked().
     */
    private fun startHeartbeatIfProvisioned() {
        // Without a profile no heartbeat runs; registerProfile starts it later with the same
        // callbacks.
        if (!ProfileStore.hasProfile(this)) return
        // The providers are lambdas evaluated whenever the heartbeat asks, so it always reports
        // the current network type and whether SIP is REGISTERED.
        heartbeatManager.start(
            networkTypeProvider = { networkMonitor.networkType.value },
            sipRegisteredProvider = {
                stateMachine.current() == ConnectionState.REGISTERED
            },
            onRevoked = { handleRevoked() },
            onUpdateSignal = {
                // Trigger update-check on version signal from heartbeat.
                triggerUpdateCheckFromSignal()
            }
        )
    }

    /**
     * Observes network state and triggers fast reconnect when:
     *  - isOnline false → true
     *  - networkType changed (e.g. wifi ↔ lte ↔ vpn)
     * See NetworkReconnectPolicy for decisions.
     */
    private fun observeNetworkForReconnect() {
        MainScope().launch {
            // Holds the previous reconnect-policy state between emissions; null means nothing has
            // been seen yet. The collector reads and replaces it.
            val was = AtomicReference<NetworkReconnectPolicy.State?>(null)
            // combine emits whenever either flow changes, passing the latest pair to
            // NetworkReconnectStateTransform; the collector compares each result with the one
            // stored in was.
            combine(networkMonitor.isOnline, networkMonitor.networkType, NetworkReconnectStateTransform())
                .collect(NetworkReconnectCollector(was, this@TelefoniaApp))
        }
    }

    private fun registerWiredHeadsetReceiver() {
        wiredHeadsetReceiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
                // The filter below already restricts delivery to this action; the check also
                // guards direct calls.
                if (intent.action != android.media.AudioManager.ACTION_HEADSET_PLUG) return
                // A missing extra defaults to 0 and is treated like unplugged, so the route falls
                // back to EARPIECE.
                val state = intent.getIntExtra("state", 0) // 1 = plugged
                val route = if (state == 1) ru.ixdario.android.core.model.AudioRoute.WIRED_HEADSET
                            else ru.ixdario.android.core.model.AudioRoute.EARPIECE
                Log.i(TAG, "headset plug state=$state -> route=$route")
                // The route change is applied on a coroutine through SetAudioRouteBlock rather
                // than inside onReceive.
                MainScope().launch(block = SetAudioRouteBlock(this@TelefoniaApp, route))
            }
        }
        // Registered once in onCreate for the life of the process.
        registerReceiver(
            wiredHeadsetReceiver,
            android.content.IntentFilter(android.media.AudioManager.ACTION_HEADSET_PLUG)
        )
    }

    /**
     * Called when heartbeat reports that the device was revoked.
     */
    private fun handleRevoked() {
        // SIP is stopped before the flag is raised, so UI reacting to revoked already finds the
        // engine stopped.
        Log.w(TAG, "device revoked -> shutting down SIP")
        sipRuntime.stopForRevoke()
        revoked.value = true
    }

    /**
     * Full reset: wipe profile + SIP password + device credential,
     * and clear the revoked flag.
     */
    fun resetProfileAndRevoke() {
        // Stored data is cleared in this order: profile, revoked flag, SIP password, device
        // credential, SIP config; then the watchdog is cancelled.
        ProfileStore.clear(this)
        ProfileStore.setRevoked(this, false)
        ru.ixdario.android.core.storage.SecretStore.clearSipPassword(this)
        ru.ixdario.android.core.storage.SecretStore.clearDeviceCredential(this)
        ru.ixdario.android.core.storage.SipConfigStore.clear(this)
        // Cancel SipWatchdog — без профиля не нужно держать alive-цикл
        ru.ixdario.android.core.SipWatchdogReceiver.cancel(this)
        // Heartbeat and history are wrapped in runCatching so a failure in either doesn't prevent
        // shutting down the SIP runtime and foreground service.
        revoked.value = false
        runCatching { heartbeatManager.stop() }
        runCatching { callHistoryRecorder.clearAll() }
        sipRuntime.shutdown()
        ru.ixdario.android.core.SipForegroundService.stop(this)
    }

    // ---- registration lifecycle ----

    fun registerProfile(profile: ru.ixdario.android.universal.WorkProfile) {
        // После сброса или отзыва служба остановлена: с новым профилем она снова нужна.
        runCatching { ru.ixdario.android.core.SipForegroundService.start(this) }
        // The endpoint is built from the new profile's SIP fields plus its configVersion.
        sipRuntime.register(
            context = this,
            endpoint = ru.ixdario.android.core.storage.SipEndpointConfig(
                sipUsername = profile.sip.username,
                sipServer = profile.sip.getServerHostPort(),
                sipTransport = profile.sip.transport,
                configVersion = profile.configVersion
            )
        )
        // The heartbeat callbacks match startHeartbeatIfProvisioned, so a freshly registered
        // device reports the same way as one restored at startup.
        heartbeatManager.start(
            networkTypeProvider = { networkMonitor.networkType.value },
            sipRegisteredProvider = { stateMachine.current() == ConnectionState.REGISTERED },
            onRevoked = { handleRevoked() },
            onUpdateSignal = { triggerUpdateCheckFromSignal() }
        )
        // Sends the inventory once a credential exists for the new profile.
        sendInventoryIfNeeded()
    }

    /**
     * The listeners close over the engine instance passed by onEngine, so answer and audio-device
     * forwarding always target the engine that raised the call.
     */
    private fun wireIncomingCallsToTelecom() {
        // engine callback'ы — обновляем StateFlow + Telecom + history recorder;
        // runtime подключает их заново к каждому новому движку (после shutdown).
        sipRuntime.onEngine { engine ->
            telecomController.onAnswer = { callId ->
                stopRingtone()
                runCatching { incomingCallNotifier.cancel() }
                engine.answer(callId)
                // фиксируем момент ответа в истории звонков
                callHistoryRecorder.onCallAnswered(callId)
            }
            // The Telecom callId is ignored; terminateCall ends whatever call activeCallId holds,
            // using the default HANGUP reason.
            telecomController.onDisconnect = { callId ->
                terminateCall()
            }

            // Выбор аудио-устройства (наушники / динамик / гарнитура)
            // приходит из Android Telecom и передаётся в engine.
            telecomController.onAudioDeviceId = EngineAudioDeviceForwarder(engine)

            // Both fields null means terminateCall or an earlier end already cleaned up, so
            // history is not closed a second time. Otherwise activeCallId is preferred over the
            // engine's callId for the history record.
            engine.setCallEndedListener { callId ->
                if (activeCallId == null && activeCallNumber.value == null) {
                    Log.i(TAG, "call ended already cleaned, skip")
                    return@setCallEndedListener
                }
                stopRingtone()
                runCatching { incomingCallNotifier.cancel() }
                // Звонок завершился на стороне engine — финализируем запись истории.
                callHistoryRecorder.onCallEnded(activeCallId ?: callId)
                // State is cleared before the end notification is launched, so a later
                // terminateCall finds activeCallId null and skips.
                clearCallState()
                kotlinx.coroutines.MainScope().launch(block = NotifyCallEndedBlock(this, callId))
            }

            engine.setIncomingCallListener { callerNumber, callId ->
                Log.i(TAG, "incomingListener fired: caller=$callerNumber callId=$callId")
                // The same canonical number feeds the UI flow, history and the notification, so
                // all three show one form.
                val canonicalNumber = normalizeCallerNumber(callerNumber)
                activeCallNumber.value = canonicalNumber
                callDirection.value = CallDirection.INCOMING
                activeCallId = callId
                // projectId is an empty string when no profile or project is stored.
                callHistoryRecorder.onCallStarted(
                    callId = callId,
                    phoneNumber = canonicalNumber,
                    displayNumber = canonicalNumber,
                    direction = "INCOMING",
                    projectId = currentProjectId()
                )
                // Ringing and the notification start at once; Telecom registration follows on a
                // coroutine. runCatching keeps a failed notification from stopping the Telecom
                // step.
                startRingtone()
                runCatching { incomingCallNotifier.showIncomingCall(canonicalNumber, callId) }
                runCatching { kotlinx.coroutines.MainScope().launch {
                    registerAndNotifyIncomingCall(canonicalNumber, callId)
                } }
            }
        }

        // Watch state machine to sync Telecom call states
        MainScope().launch {
            // Cancels the incoming notification on REGISTERED or OFFLINE, the states reached after
            // a call ends or the connection drops; ringing and active states leave it shown.
            stateMachine.state.collect { state ->
                // отменяем входящее уведомление только когда звонок завершён
                when (state) {
                    ConnectionState.REGISTERED,
                    ConnectionState.OFFLINE -> runCatching {
                        incomingCallNotifier.cancel()
                    }
                    else -> Unit
                }
            }
        }
        // A second collector hands each state to ConnectionStateCollector along with this
        // coroutine scope.
        MainScope().launch { stateMachine.state.collect(ConnectionStateCollector(this@TelefoniaApp, this)) }
    }

    fun startOutgoingCall(number: String) {
        val state = stateMachine.current()
        // Only CALL_RINGING and CALL_ACTIVE block a new call; the message goes to callErrorMessage
        // for the UI.
        if (state == ConnectionState.CALL_RINGING || state == ConnectionState.CALL_ACTIVE) {
            Log.w(TAG, "startOutgoingCall blocked: already in call ($state)")
            callErrorMessage.value = "Уже идёт звонок — завершите его перед новым вызовом"
            return
        }
        // незавершённое состояние прошлого звонка сбрасываем перед новым
        if (activeCallId != null || activeCallNumber.value != null) {
            Log.w(TAG, "startOutgoingCall: clearing stale active call before new call")
            clearCallState()
        }
        val normalized = normalizeCallerNumber(number)
        Log.i(TAG, "startOutgoingCall: number=$number -> normalized=$normalized")
        DialDraftHolder.clear()
        activeCallNumber.value = normalized
        callDirection.value = CallDirection.OUTGOING
        // The outgoing id is "out-" followed by the current epoch milliseconds.
        val callId = "out-${System.currentTimeMillis()}"
        activeCallId = callId
        val projectId = currentProjectId()

        MainScope().launch {
            try {
                // A failed registerWithTelecom is only logged; the flow still goes on to
                // notifyOutgoingCall.
                runCatching { telecomController.registerWithTelecom() }
                    .exceptionOrNull()?.let { Log.w(TAG, "registerWithTelecom failed", it) }
                Log.i(TAG, "startOutgoingCall: notifyOutgoingCall $normalized callId=$callId")
                // The dial itself is handed to OutgoingDialOnReady with the number, callId, this
                // scope and the project id captured before launch.
                telecomController.notifyOutgoingCall(
                    normalized, callId, OutgoingDialOnReady(normalized, this@TelefoniaApp, callId, this, projectId)
                )
            } catch (e: Throwable) {
                // Any throw from notifyOutgoingCall records the call as FAILED, clears state and
                // shows an error, so the UI doesn't stay in a half-started call.
                Log.e(TAG, "startOutgoingCall: Telecom init failed", e)
                callHistoryRecorder.onCallEnded(callId, "FAILED")
                clearCallState()
                callErrorMessage.value = "Не удалось начать вызов"
            }
        }
    }

    /**
     * Returns "" when no profile is stored, the profile has no project, or loading throws.
     */
    private fun currentProjectId(): String = runCatching {
        ru.ixdario.android.universal.ProfileStore.loadProfile(this)?.project?.id.orEmpty()
    }.getOrDefault("")

    /**
     * Страна набора из профиля — нужна для нормализации номеров.
     * Не бросает: при ошибке возвращает null.
     */
    private fun currentDialingCountryIso(): String? = runCatching {
        ru.ixdario.android.universal.ProfileStore.loadProfile(this)?.sip?.dialingCountryIso
    }.getOrNull()

    /**
     * toCanonical is tried first with the profile's country, which may be null. If it returns
     * null, normalize is used; if that result is blank, the trimmed raw input is returned. For
     * example, if normalize returns "" for " x ", the result is "x", so the function never returns
     * null.
     */
    private fun normalizeCallerNumber(raw: String): String {
        // 1. NumberNormalizer.toCanonical(dialingCountryIso)
        // 2. fallback → normalize; if blank → trimmed raw input
        return NumberNormalizer.toCanonical(raw, currentDialingCountryIso())
            ?: NumberNormalizer.normalize(raw).ifBlank { raw.trim() }
    }

    private fun updateBaseUrl(): String {
        return "https://updates.provider.example"
    }

    fun startAppUpdate(manifest: AppVersionManifest? = null) {
        // An explicit manifest wins; otherwise one is taken from UpdateAvailable or Mandatory. Any
        // other state means there is no target, and the function returns without launching.
        val target = manifest ?: when (val currentState = appUpdateManager.state.value) {
            is UpdateState.UpdateAvailable -> currentState.manifest
            is UpdateState.Mandatory -> currentState.manifest
            else -> null
        } ?: return

        MainScope().launch {
            runCatching {
                // Failures from startUpdate are swallowed by runCatching.
                appUpdateManager.startUpdate(target)
            }
        }
    }

    /**
     * Базовый URL inventory API: из профиля, иначе debug-база.
     */
    private fun inventoryBaseUrl(): String = ru.ixdario.android.universal.ApiEndpointResolver.resolveBase(
        profile = ru.ixdario.android.universal.ProfileStore.loadProfile(this),
        debugBase = ru.ixdario.android.universal.ApiEndpointResolver.debugBase()
    )

    /**
     * Called on a heartbeat version-change signal.
     */
    private fun triggerUpdateCheckFromSignal() {
        MainScope().launch {
            runCatching { appUpdateManager.forceCheck() }
        }
    }

    /** Вызвать после успешной регистрации с токеном. */
    // Решение об отправке принимает InventorySender.
    fun sendInventoryIfNeeded() {
        // The credential is loaded synchronously and decoded with String(ByteArray), which uses
        // the platform default charset (UTF-8 on Android).
        val cred = ru.ixdario.android.core.storage.SecretStore
            .loadDeviceCredential(this)
            .let { String(it) }

        MainScope().launch {
            runCatching {
                // InventorySender decides whether to send; any failure is swallowed here.
                inventorySender.sendIfNeeded(cred)
            }
        }
    }

    /**
     * activeCallId becomes null here, and that is the marker terminateCall and the call-ended
     * listener check.
     */
    internal fun clearCallState() {
        activeCallNumber.value = null
        callDirection.value = null
        activeCallId = null
    }

    // callId активного звонка; null — звонок уже очищен.
    @Volatile internal var activeCallId: String? = null

    /**
     * Captures activeCallId once; every later step uses this local copy because clearCallState
     * nulls the field.
     */
    fun terminateCall(reason: CallTerminateReason = CallTerminateReason.HANGUP) {
        val callIdCache = activeCallId
        if (callIdCache == null) {
            // один из путей уже очистил activeCallId — повторно не завершаем.
            Log.w(TAG, "terminateCall: no active call (already cleaned), skip")
            return
        }
        // Computed before clearCallState, which resets callDirection. A still-ringing incoming
        // call counts as rejected even when the reason is HANGUP.
        val wasRinging = callDirection.value == CallDirection.INCOMING &&
            stateMachine.current() == ru.ixdario.android.core.model.ConnectionState.CALL_RINGING
        stopRingtone()
        runCatching { incomingCallNotifier.cancel() }
        // явно передаём REJECTED если reason=REJECT или отклоняется ещё звонящий входящий
        val endStatus = if (reason == CallTerminateReason.REJECT || wasRinging) "REJECTED" else null
        // endStatus is "REJECTED" for REJECT or a ringing incoming call; otherwise null is passed.
        callHistoryRecorder.onCallEnded(callIdCache, endStatus)
        // Native termination receives wasRinging, so a ringing call can be ended differently from
        // an answered one.
        kotlinx.coroutines.MainScope().launch(block = TerminateNativeCallBlock(wasRinging, this, callIdCache))

        // Clearing before notifyCallEnded means an engine call-ended callback that follows sees
        // both fields null and skips.
        clearCallState()
        kotlinx.coroutines.MainScope().launch {
            runCatching { telecomController.notifyCallEnded(callIdCache) }
        }
    }

    /**
     * The ringtone currently playing, or null; only startRingtone sets it.
     */
    private var ringtone: android.media.Ringtone? = null

    private fun startRingtone() {
        try {
            // Stops any previous ringtone first, so two looping ringtones never overlap.
            stopRingtone()

            // Uses the user's actual ringtone, falling back to the system default ringtone URI
            // when none is set.
            val uri = RingtoneManager.getActualDefaultRingtoneUri(
                this,
                RingtoneManager.TYPE_RINGTONE
            ) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

            val ringtone = RingtoneManager.getRingtone(this, uri)
            ringtone.isLooping = true

            ringtone.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            // The field is set only after play succeeds; on any throw it stays null, from the
            // stopRingtone call above.
            ringtone.play()
            this.ringtone = ringtone

        } catch (e: Throwable) {
            Log.w(TAG, "startRingtone failed", e)
        }
    }

    private fun stopRingtone() {
        // A failing stop is ignored, and the field is always cleared so a later start begins
        // fresh.
        runCatching { ringtone?.stop() }
        ringtone = null
    }

    /**
     * Public entry point for silencing the ringtone without ending the call.
     */
    fun stopIncomingRingtone() {
        stopRingtone()
    }

    /**
     * REJECT forces the "REJECTED" history status even when the call is no longer ringing.
     */
    fun rejectIncomingCall() {
        terminateCall(CallTerminateReason.REJECT)
    }

    companion object { private const val TAG = "TelefoniaApp" }
}
