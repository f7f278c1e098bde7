package ru.ixdario.android.sip

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.ixdario.android.core.model.ConnectionState
import ru.ixdario.android.core.storage.SecretStore
import ru.ixdario.android.core.storage.SipConfigStore
import ru.ixdario.android.core.storage.SipEndpointConfig
import ru.ixdario.android.core.storage.SipStateStore
import ru.ixdario.android.universal.ProfileStore

/** Process-level SIP runtime: owns engine lifecycle, mirrors engine state. */
class SipRuntime private constructor() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @Volatile
    var engine: SipEngine = BaresipSipEngine()
        private set

    private val _state = MutableStateFlow(ConnectionState.OFFLINE)
    val state: StateFlow<ConnectionState> = _state
    private var engineCollectJob: Job? = null
    @Volatile private var fallbackCoordinator: SipTransportFallbackCoordinator? = null

    @Volatile private var running = false

    /** Слушатели приложения: подключаются к каждому новому движку в [observeEngine]. */
    @Volatile private var engineListeners: (SipEngine) -> Unit = {}

    /**
     * Start the (single) native runloop once per process; a no-op if already running. Then
     * registers the saved endpoint, or the work profile's SIP settings, when a password is stored.
     */
    fun start(context: Context) {
        if (running) return
        running = true
        Log.i(TAG, "SipRuntime start (native runloop up)")
        observeEngine()
        (engine as? BaresipSipEngine)?.start(context)
        val config = SipConfigStore.loadEndpoint(context)
        val hasSipPassword = SecretStore.hasSipPassword(context)
        if (config != null && hasSipPassword) {
            register(context, config)
            return
        }
        val profile = ProfileStore.loadProfile(context)
        if (profile != null && hasSipPassword) {
            register(
                context,
                SipEndpointConfig(
                    profile.sip.username,
                    profile.sip.getServerHostPort(),
                    profile.sip.transport,
                    profile.configVersion,
                ),
            )
        }
    }

    private fun observeEngine() {
        engineCollectJob?.cancel()
        engineCollectJob = scope.launch {
            engine.state.collect { _state.value = it }
        }
        (engine as? BaresipSipEngine)?.setRegisterFailListener { onRegisterFail(it) }
        engineListeners(engine)
    }

    /** Подключает [attach] к текущему движку и к каждому, которым runtime его заменит. */
    fun onEngine(attach: (SipEngine) -> Unit) {
        engineListeners = attach
        attach(engine)
    }

    /**
     * Start a (new) SIP session against the current engine, state is drained by the existing
     * observer. Safe to call after [start].
     */
    fun register(context: Context, endpoint: SipEndpointConfig) {
        val password = SecretStore.loadSipPassword(context)
        if (password.isEmpty()) return
        SipConfigStore.saveEndpoint(context, endpoint)
        SipStateStore.markChanged(context)
        // После shutdown движок новый и не запущен: start() поднимает его и регистрирует сохранённый endpoint.
        if (!running) return start(context)
        fallbackCoordinator = SipTransportFallbackCoordinator(scope) { e ->
            registerOn(context, endpoint.sipUsername, e)
        }
        scope.launch {
            runCatching { registerOn(context, endpoint.sipUsername, TransportFallbackPolicy.primary()) }
                .onFailure { Log.e(TAG, "register failed", it) }
        }
        Log.i(
            TAG,
            "register: transport selection PRIMARY ${TransportFallbackPolicy.primary().hostPort}",
        )
    }

    /** Register on [endpoint] using the stored password; failures are logged. */
    private suspend fun registerOn(context: Context, username: String, endpoint: SipTransportEndpoint) {
        val password = SecretStore.loadSipPassword(context)
        if (password.isEmpty()) return
        runCatching {
            engine.register(
                username = username,
                password = password,
                server = endpoint.hostPort,
                transport = endpoint.transport,
            )
        }.onFailure { Log.e(TAG, "register on ${endpoint.host} failed", it) }
    }

    fun onRegisterFail(reason: String?) {
        val c = fallbackCoordinator ?: return
        c.onResult(success = false, attemptPrimary = c.current().port == TransportFallbackPolicy.primary().port, failReason = reason)
    }

    fun onNetworkChange() {
        fallbackCoordinator?.run { onNetworkChange(); start(preferPrimary = false) }
    }

    /** Shutdown engine and reset to a fresh instance. */
    fun shutdown() {
        if (!running) return
        running = false
        // Снимаем регистрацию до shutdown и на этом же движке, с любого потока.
        runCatching { runBlocking { engine.unregister() } }
        runCatching { engine.shutdown() }
        engine = BaresipSipEngine()
        observeEngine()
    }

    /** Unregister SIP session but keep engine/runloop alive. */
    fun unregister() {
        scope.launch { runCatching { engine.unregister() } }
    }

    /** Tear down the engine without unregistering the account, then reset to a fresh instance. */
    fun shutdownWithoutUnregister() {
        if (!running) return
        running = false
        runCatching { engine.shutdown() }
        engine = BaresipSipEngine()
        observeEngine()
    }

    /** Shuts the runtime down after SIP access was revoked. */
    fun stopForRevoke() = shutdown()

    companion object {
        private const val TAG = "SipRuntime"

        @Volatile
        private var instance: SipRuntime? = null

        fun get(): SipRuntime =
            instance ?: synchronized(this) {
                instance ?: SipRuntime().also { instance = it }
            }
    }
}
