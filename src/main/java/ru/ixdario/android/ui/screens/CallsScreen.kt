/*
 * Renders the call history screen. An empty history shows only a heading and an empty-state
 * message. Otherwise, entries are bucketed by TimeUtil.historyGroup and shown in a lazy list with
 * a header, a caption per bucket and a CallHistoryItem per entry. Tapping an item hands its phone
 * number to onCallback.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.ixdario.android.data.history.CallHistoryEntry
import ru.ixdario.android.ui.components.CallHistoryItem
import ru.ixdario.android.util.TimeUtil

@Composable
fun CallsScreen(
    callHistory: List<CallHistoryEntry>,
    onCallback: (String) -> Unit,
    callbackEnabled: Boolean = true,
) {
    if (callHistory.isEmpty()) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            Text("Звонки", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(24.dp))
            Text(
                "История пуста",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Returning here skips the LazyColumn, so the empty state never builds the header item.
        return
    }

    // Entries keep their original order within each history group
    val grouped = callHistory.groupBy { TimeUtil.historyGroup(it.startedAt) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A plain item comes first, so the header scrolls away with the list.
        item(content = ComposableSingletonsCallsScreen.headerItem)

        grouped.forEach { (group, entries) ->
            item {
                Text(
                    text = group,
                    modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            entries.forEach { entry ->
                item {
                    // Each lambda captures its own entry, so a tap reports that row's number, and
                    // callbackEnabled applies equally to every row.
                    CallHistoryItem(
                        record = entry,
                        onCallback = { onCallback(entry.phoneNumber) },
                        modifier = Modifier.fillMaxWidth(),
                        callbackEnabled = callbackEnabled,
                    )
                }
            }
        }
    }
}
