/*
 * Home tab composable that collects the connection state machine and maps each state to a label
 * and a status color. It lays out a status card, two navigation buttons and up to five recent
 * calls. Navigation and dialing are delegated to the caller through the lambdas. The screen holds
 * no state of its own beyond the collected connection state and the scroll position.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.ixdario.android.core.model.ConnectionState
import ru.ixdario.android.core.statemachine.ConnectionStateMachine
import ru.ixdario.android.data.history.CallHistoryEntry
import ru.ixdario.android.ui.components.CallHistoryItem
import ru.ixdario.android.ui.theme.EmeraldPrimary
import ru.ixdario.android.ui.theme.ErrorRed
import ru.ixdario.android.ui.theme.WarningAmber

/**
 * Главная вкладка: состояние подключения, «Позвонить» (набор), «История» (вкладка звонков) и
 * последние звонки с перезвоном. Флаги профиля отключают исходящий звонок и перезвон.
 */
@Composable
fun HomeScreen(
    stateMachine: ConnectionStateMachine,
    callHistory: List<CallHistoryEntry>,
    onNavigateDialer: () -> Unit,
    onNavigateCalls: () -> Unit,
    onQuickDial: (String) -> Unit,
    outgoingEnabled: Boolean = true,
    callbackEnabled: Boolean = true,
) {
    // collectAsState recomposes the screen whenever the state machine emits, so the status card
    // follows the latest connection state.
    val state by stateMachine.state.collectAsState()
    // The when has no else branch, so adding a ConnectionState value forces this mapping to be
    // extended. Registered, ringing and active states all read as connected.
    val (stateText, stateColor) = when (state) {
        ConnectionState.REGISTERED, ConnectionState.CALL_RINGING, ConnectionState.CALL_ACTIVE -> "Подключено" to EmeraldPrimary
        ConnectionState.CONNECTING, ConnectionState.REGISTERING, ConnectionState.RECONNECTING -> "Подключение…" to WarningAmber
        ConnectionState.ERROR -> "Ошибка подключения" to ErrorRed
        ConnectionState.OFFLINE -> "Нет связи" to ErrorRed
    }
    // verticalScroll comes before padding, so the padding lies inside the scrolled content and
    // moves with it.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Главная", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(16.dp))
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), tonalElevation = 1.dp) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(12.dp).background(stateColor, CircleShape))
                Spacer(Modifier.size(12.dp))
                Text(stateText, style = MaterialTheme.typography.titleMedium)
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // outgoingEnabled disables only the dial button; the history button stays enabled.
            Button(
                onClick = onNavigateDialer,
                modifier = Modifier.weight(1f),
                enabled = outgoingEnabled,
                content = ComposableSingletonsHomeScreen.callButtonContent,
            )
            OutlinedButton(
                onClick = onNavigateCalls,
                modifier = Modifier.weight(1f),
                content = ComposableSingletonsHomeScreen.historyButtonContent,
            )
        }
        // История приходит от новых к старым: показываем несколько последних.
        if (callHistory.isNotEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text("Последние звонки", style = MaterialTheme.typography.titleMedium)
            // take(5) shows at most five entries and also works with shorter lists. Each row's
            // callback passes the stored phoneNumber, not the display form, to onQuickDial, and
            // callbackEnabled is forwarded to every row.
            callHistory.take(5).forEach { entry ->
                CallHistoryItem(
                    record = entry,
                    onCallback = { onQuickDial(entry.phoneNumber) },
                    modifier = Modifier.padding(top = 8.dp),
                    callbackEnabled = callbackEnabled,
                )
            }
        }
    }
}
