/*
 * Holds the connection state, starting at OFFLINE, and publishes each change through a read-only
 * StateFlow; transitionTo accepts any target regardless of the current state, and setError goes
 * straight to ERROR.
 */
package ru.ixdario.android.core.statemachine

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.ixdario.android.core.model.ConnectionState

class ConnectionStateMachine {
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.OFFLINE)
    val state: StateFlow<ConnectionState> = _state

    @Volatile
    private var lastError: String? = null

    fun current(): ConnectionState = _state.value

    fun transitionTo(target: ConnectionState, reason: String? = null) {
        lastError = if (target == ConnectionState.ERROR) reason else null
        _state.value = target
    }

    fun setError(reason: String) {
        lastError = reason
        _state.value = ConnectionState.ERROR
    }
}
