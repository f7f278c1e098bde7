/*
 * Builds the app's top-level screen: a bottom navigation bar switches between tab screens, and
 * full-screen overlays are drawn on top of the current tab. The connection state comes from the
 * state machine's flow, and network availability comes from the application's network monitor.
 * Both feed the settings tab, the setup wizard and the choice of call overlay. The selected tab is
 * kept in UiPersistStore so it survives restarts. Call actions are not handled here; they are
 * forwarded through the caller's callbacks.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import ru.ixdario.android.TelefoniaApp
import ru.ixdario.android.core.model.CallDirection
import ru.ixdario.android.core.model.ConnectionState
import ru.ixdario.android.core.setup.SetupChecker
import ru.ixdario.android.core.setup.SetupWizardVisibility
import ru.ixdario.android.core.statemachine.ConnectionStateMachine
import ru.ixdario.android.data.history.CallHistoryEntry
import ru.ixdario.android.dial.UiPersistStore
import ru.ixdario.android.ui.navigation.AppTab
import ru.ixdario.android.update.AppVersionManifest
import ru.ixdario.android.update.UpdateDownloadState
import ru.ixdario.android.update.UpdateState

/**
 * Only the required parameters must be supplied by the caller; the optional callbacks default to
 * no-ops. The outgoingEnabled and callbackEnabled flags are passed down to the tab screens that
 * start calls.
 */
@Composable
fun MainScreen(
    deviceId: String,
    stateMachine: ConnectionStateMachine,
    callHistory: List<CallHistoryEntry>,
    activeCallNumber: String?,
    callDirection: CallDirection?,
    onDial: (String) -> Unit,
    onAnswer: () -> Unit,
    onReject: () -> Unit,
    onHangup: () -> Unit,
    onToggleMute: (Boolean) -> Unit,
    onSendDigit: (Char) -> Unit = {},
    onSelectEndpoint: (String) -> Unit = {},
    currentEndpoint: String? = null,
    availableEndpoints: List<String> = emptyList(),
    versionName: String,
    versionCode: Int = 0,
    updateState: UpdateState = UpdateState.Idle,
    onCheckUpdates: () -> Unit = {},
    onDownloadUpdate: ((AppVersionManifest) -> Unit)? = null,
    downloadState: UpdateDownloadState = UpdateDownloadState.Idle,
    onInstallPrompt: () -> Unit = {},
    onInstall: () -> Unit = {},
    onResumeAfterPermission: () -> Unit = {},
    outgoingEnabled: Boolean = true,
    callbackEnabled: Boolean = true,
    dtmfEnabled: Boolean = true,
    onResetProfile: () -> Unit = {},
) {
    // Collecting the flow recomposes the screen on every state-machine transition, so overlay
    // selection and the sipRegistered flag always reflect the latest state.
    val connectionState by stateMachine.state.collectAsState()
    // Последняя открытая вкладка восстанавливается из UiPersistStore.
    var tab by remember { mutableStateOf(UiPersistStore.loadTab() ?: AppTab.HOME) }
    // Mute is UI-side state here: it starts false when the screen enters composition and is
    // mirrored to onToggleMute on every change.
    var muted by remember { mutableStateOf(false) }

    // Полноэкранное мастер-окно первичной настройки (Pre-flight checklist).
    var showSetupWizard by remember { mutableStateOf(false) }
    // The context is needed both for the setup check and to reach the application-wide network
    // monitor.
    val context = LocalContext.current
    // The cast requires the application class to be TelefoniaApp; isOnline is collected so that
    // going offline or online recomposes the settings and wizard views.
    val networkAvailable by (context.applicationContext as TelefoniaApp).networkMonitor.isOnline.collectAsState()
    // With a Unit key, the effect runs once each time the screen enters composition. It therefore
    // checks the connection state as it was at that moment and does not re-run when registration
    // completes later.
    LaunchedEffect(Unit) {
        // Мастер-окно появляется автоматически, если проверка этого требует
        // и пользователь его ещё не подтверждал.
        val status = SetupChecker.check(
            context,
            true,
            connectionState == ConnectionState.REGISTERED,
        )
        // The acknowledgement is written only when the wizard is closed via onBack, so once the
        // user dismisses it, this read suppresses the automatic display.
        val acknowledged = UiPersistStore.isSetupWizardAcknowledged()
        // Visibility is decided by SetupWizardVisibility from the check result and the
        // acknowledgement; when it returns false, the wizard stays hidden until opened from
        // settings.
        if (SetupWizardVisibility.shouldAutoShow(status, acknowledged)) {
            showSetupWizard = true
        }
    }

    // The Scaffold's padding is applied to the content Box, so tab screens and overlays are laid
    // out above the navigation bar.
    Scaffold(
        bottomBar = {
            NavigationBar(
                containerColor = MaterialTheme.colorScheme.surface,
            ) {
                // One item is created per AppTab entry, in declaration order. A click both
                // switches the tab and persists it, so loadTab restores it on the next launch.
                AppTab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = {
                            tab = t
                            UiPersistStore.saveTab(t)
                        },
                        icon = { Icon(t.icon, contentDescription = t.label) },
                        label = { Text(t.label) },
                    )
                }
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Only the selected tab's screen is composed; switching tabs replaces it.
            when (tab) {
                // The shortcut lambdas persist the target tab the same way the bar does, so
                // navigation from home is restored just like a bar click.
                AppTab.HOME -> HomeScreen(
                    stateMachine = stateMachine,
                    callHistory = callHistory,
                    onNavigateDialer = { tab = AppTab.DIALER; UiPersistStore.saveTab(AppTab.DIALER) },
                    onNavigateCalls = { tab = AppTab.CALLS; UiPersistStore.saveTab(AppTab.CALLS) },
                    onQuickDial = onDial,
                    outgoingEnabled = outgoingEnabled,
                    callbackEnabled = callbackEnabled,
                )
                // Callbacks from history reuse onDial, so they go through the same dialing path as
                // the dialer.
                AppTab.CALLS -> CallsScreen(
                    callHistory = callHistory,
                    onCallback = onDial,
                    callbackEnabled = callbackEnabled,
                )
                // The dialer is disabled when outgoingEnabled is false.
                AppTab.DIALER -> DialerScreen(
                    onDial = onDial,
                    enabled = outgoingEnabled,
                )
                AppTab.SETTINGS -> {
                    // onOpenSetupCheck opens the wizard directly, bypassing the acknowledgement
                    // flag, so the checklist stays reachable after it has been dismissed.
                    SettingsScreen(
                        networkAvailable = networkAvailable,
                        sipRegistered = connectionState == ConnectionState.REGISTERED,
                        onOpenSetupCheck = { showSetupWizard = true },
                        versionName = versionName,
                        versionCode = versionCode,
                        updateState = updateState,
                        onCheckUpdates = onCheckUpdates,
                        onDownloadUpdate = onDownloadUpdate,
                        downloadState = downloadState,
                        onInstallPrompt = onInstallPrompt,
                        onInstall = onInstall,
                        onResumeAfterPermission = onResumeAfterPermission,
                        onResetProfile = onResetProfile,
                    )
                }
            }

            when {
                // Pre-flight checklist — поверх всего остального.
                // Авто-показ — в LaunchedEffect выше; здесь — только рендер,
                // пока `showSetupWizard == true`.
                showSetupWizard -> SetupCheckScreen(
                    networkAvailableProvider = { networkAvailable },
                    sipRegisteredProvider = { connectionState == ConnectionState.REGISTERED },
                    onBack = {
                        showSetupWizard = false
                        // Запомнить подтверждение, чтобы мастер-окно
                        // больше не появлялось автоматически.
                        UiPersistStore.setSetupWizardAcknowledged(true)
                    },
                )
                // Branches are tried in order and the first match wins. The wizard hides any call
                // screen, and an incoming ringing call takes priority over the active-call view.
                // For example, CALL_RINGING with an OUTGOING direction skips this branch and shows
                // ActiveCallScreen. With a null number, neither call overlay is shown.
                connectionState == ConnectionState.CALL_RINGING && activeCallNumber != null &&
                    callDirection == CallDirection.INCOMING -> {
                    // Answer and reject are forwarded unchanged; the resulting state change is
                    // what later swaps this overlay for ActiveCallScreen.
                    IncomingCallScreen(
                        phoneNumber = activeCallNumber,
                        onAnswer = onAnswer,
                        onReject = onReject,
                    )
                }
                (connectionState == ConnectionState.CALL_RINGING || connectionState == ConnectionState.CALL_ACTIVE) &&
                    activeCallNumber != null -> {
                    // The mute lambda updates the local flag before forwarding it, so the button
                    // reflects the new value immediately.
                    ActiveCallScreen(
                        phoneNumber = activeCallNumber,
                        durationSeconds = 0,
                        muted = muted,
                        onToggleMute = { muted = it; onToggleMute(it) },
                        onSelectEndpoint = onSelectEndpoint,
                        currentEndpoint = currentEndpoint,
                        availableEndpoints = availableEndpoints,
                        onSendDigit = onSendDigit,
                        onHangup = onHangup,
                    )
                }
            }
        }
    }
}
