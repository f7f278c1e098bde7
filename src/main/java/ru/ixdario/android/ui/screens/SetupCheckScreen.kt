/*
 * Shows a telephony setup checklist in which a SetupStatus from SetupChecker.check drives one row
 * per requirement, marked ✓ or ✗, with a button that opens the matching system settings screen for
 * unmet items that have an action. The status is computed on first composition, again on each
 * ON_RESUME of the lifecycle owner so that coming back from settings updates the list, and again
 * after the Обновить button's short delay. Network and SIP registration come from caller-supplied
 * lambdas read on every check. The Готово button calls onBack and is enabled only while
 * status.allReady is true.
 */
package ru.ixdario.android.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.ixdario.android.core.setup.SetupActions
import ru.ixdario.android.core.setup.SetupChecker
import ru.ixdario.android.core.setup.SetupStatus

@Composable
fun SetupCheckScreen(
    networkAvailableProvider: () -> Boolean,
    sipRegisteredProvider: () -> Boolean,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps the status across recompositions, so this initial check runs only on first
    // composition; later values come only from the lifecycle observer or from refresh.
    var status by remember {
        mutableStateOf(computeStatus(context, networkAvailableProvider, sipRegisteredProvider))
    }
    var refreshing by remember { mutableStateOf(false) }

    // При возврате из системных настроек пересчитываем
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner gets its own observer, and onDispose removes it so a
    // lifecycle that outlives this screen stops writing to status. The observer captures the
    // context and providers from when the effect started, so new lambdas passed in a later
    // recomposition are not used here unless the owner also changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                status = computeStatus(context, networkAvailableProvider, sipRegisteredProvider)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The refreshing flag blocks a second tap from starting a parallel check, and the button is
    // disabled meanwhile. The coroutine runs in the composition's scope, which is cancelled when
    // the screen leaves composition, so a pending check is then dropped.
    fun refresh() {
        if (refreshing) return
        refreshing = true
        scope.launch {
            // Небольшое ожидание перед повторной проверкой
            delay(400)
            status = computeStatus(context, networkAvailableProvider, sipRegisteredProvider)
            refreshing = false
        }
    }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад") }
                Text(
                    "Настройка телефонии",
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(8.dp))

            // Microphone, notifications and system calls all send the user to the same app
            // settings screen through appSettings.
            SetupRow("Микрофон", status.microphoneGranted, context) { appSettings(context) }
            SetupRow("Уведомления", status.notificationsEnabled, context) { appSettings(context) }
            SetupRow("Системные звонки", status.manageOwnCallsGranted, context) { appSettings(context) }
            // Background work and full-screen incoming calls each open their own intent from
            // SetupActions instead of the general app settings.
            SetupRow("Работа в фоне", status.batteryOptimizationDisabled, context) { context.startActivity(SetupActions.batteryOptimizationIntent()) }
            SetupRow("Входящие на весь экран", status.fullScreenIncomingEnabled, context) { context.startActivity(SetupActions.manageFullScreenIntent()) }

            // An extra guidance row that has no pass or fail state, shown only when
            // status.xiaomiOemGuidanceNeeded is set.
            if (status.xiaomiOemGuidanceNeeded) {
                GuidanceRow(
                    title = "Показ входящих на заблокированном экране",
                    context = context,
                    action = { context.startActivity(SetupActions.appSettingsIntent()) }
                )
            }

            // A null action means these rows never show a button, even when marked ✗; they only
            // change on the next resume or refresh.
            SetupRow("Интернет", status.networkAvailable, context, null)
            SetupRow("Телефония подключена", status.sipRegistered, context, null)

            Spacer(Modifier.height(24.dp))

            OutlinedButton(
                onClick = { refresh() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !refreshing
            ) {
                // The label switches while a check is pending, showing a small spinner in place of
                // the usual text.
                if (refreshing) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(end = 8.dp).size(18.dp),
                        strokeWidth = 2.dp
                    )
                    Text("Проверка…")
                } else {
                    Text("Обновить")
                }
            }

            Spacer(Modifier.height(12.dp))

            Button(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth(),
                enabled = status.allReady
            ) { Text("Готово") }
        }
    }
}

/**
 * The providers are invoked at call time, so each check reads their current values rather than
 * ones fixed at composition.
 */
private fun computeStatus(
    context: Context,
    networkAvailableProvider: () -> Boolean,
    sipRegisteredProvider: () -> Boolean
): SetupStatus {
    return SetupChecker.check(
        context,
        networkAvailableProvider(),
        sipRegisteredProvider()
    )
}

@Composable
private fun SetupRow(
    label: String,
    ok: Boolean,
    context: Context,
    action: (() -> Unit)?
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val mark = if (ok) "✓" else "✗"
        Text(
            mark,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            label,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f)
        )
        // A button appears only for a failing item that has an action, so satisfied items and
        // null-action rows show just the mark and label.
        if (!ok && action != null) {
            Button(onClick = action, content = allowLabel)
        }
    }
}

/**
 * Shared target for the three permission rows that have no dedicated settings intent.
 */
private fun appSettings(context: Context) {
    context.startActivity(SetupActions.appSettingsIntent())
}

/**
 * Unlike SetupRow, shows a bullet instead of a ✓/✗ mark and always shows its button, with hint
 * text indented 24dp under the title.
 */
@Composable
private fun GuidanceRow(title: String, context: Context, action: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("•", style = MaterialTheme.typography.titleMedium)
            Text(title, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            Button(onClick = action, content = allowLabel)
        }
        Text("Проверьте настройки", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(start = 24.dp, top = 2.dp))
    }
}
