/*
 * Reacts to connection states from a flow and ignores every state except CALL_ACTIVE. On that
 * state it marks the current call, if there is one, as answered in the history, then notifies the
 * telecom controller.
 */
package ru.ixdario.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import ru.ixdario.android.core.model.ConnectionState

/**
 * При активации звонка отмечаем его как отвеченный в истории
 * и вызываем notifyCallActive() у TelecomController.
 */
class ConnectionStateCollector(
    private val app: TelefoniaApp,
    private val scope: CoroutineScope,
) : FlowCollector<ConnectionState> {

    override suspend fun emit(value: ConnectionState) {
        if (value != ConnectionState.CALL_ACTIVE) return

        val activeId = app.activeCallId
        if (activeId != null) {
            app.callHistoryRecorder.onCallAnswered(activeId)
        }
        // Any failure from the telecom controller is caught and dropped, so emit itself never
        // throws from this call.
        scope.runCatching {
            app.telecomController.notifyCallActive("")
        }
    }
}
