package ru.ixdario.android.sip

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.ixdario.android.core.model.ConnectionState
import ru.ixdario.android.core.statemachine.ConnectionStateMachine

/**
 * Слушает [SipEngine.state] и прокидывает каждый статус в [ConnectionStateMachine].
 *
 * Минимум логики: статус SIP передаётся как есть, для ERROR — с причиной "sip_error".
 */
class SipEngineCoordinator(
    private val state: StateFlow<ConnectionState>,
    private val stateMachine: ConnectionStateMachine,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) {
    fun start() {
        scope.launch {
            state.collect { sipState ->
                stateMachine.transitionTo(
                    sipState,
                    reason = if (sipState == ConnectionState.ERROR) "sip_error" else null,
                )
            }
        }
    }
}
