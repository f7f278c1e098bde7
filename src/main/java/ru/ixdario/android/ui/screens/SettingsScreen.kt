/*
 * Builds the settings screen in Compose. It shows status rows for connection, internet, background
 * work and microphone, then a version card with update controls, a setup-check button, an optional
 * reset button and a fixed notice about device data. Every value comes in as a parameter and every
 * action leaves through a callback; besides the remembered scroll position the screen keeps no
 * state. Inside the version card, UpdateSection decides what to show from two states: a non-Idle
 * download state wins, and only when it is Idle does the check state choose the content.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import ru.ixdario.android.core.setup.SetupChecker
import ru.ixdario.android.ui.theme.EmeraldPrimaryDark
import ru.ixdario.android.ui.theme.ErrorRed
import ru.ixdario.android.ui.theme.WarningAmber
import ru.ixdario.android.update.AppVersionManifest
import ru.ixdario.android.update.UpdateDownloadState
import ru.ixdario.android.update.UpdateState

/**
 * Every update parameter has a default, so a caller can pass only the status flags, version name
 * and setup callback; then the card shows an Idle check button whose default callback does
 * nothing.
 */
@Composable
fun SettingsScreen(
    networkAvailable: Boolean,
    sipRegistered: Boolean,
    onOpenSetupCheck: () -> Unit,
    versionName: String,
    versionCode: Int = 0,
    updateState: UpdateState = UpdateState.Idle,
    onCheckUpdates: () -> Unit = {},
    // onDownloadUpdate: invoked from the UpdateAvailable and Mandatory states.
    onDownloadUpdate: ((AppVersionManifest) -> Unit)? = null,
    downloadState: UpdateDownloadState = UpdateDownloadState.Idle,
    // Called from the install-permission prompt.
    onInstallPrompt: () -> Unit = {},
    onInstall: () -> Unit = {},
    onResumeAfterPermission: () -> Unit = {},
    onResetProfile: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text("Настройки", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(16.dp))

        // The first two rows read the parameters directly, while the next two come from the
        // SetupChecker result computed below.
        SettingRow("Подключение", sipRegistered)
        SettingRow("Интернет", networkAvailable)
        // This call is not remembered, so it runs again on every recomposition of this screen with
        // the current context and the same two flags the rows above use.
        val setup = SetupChecker.check(LocalContext.current, networkAvailable, sipRegistered)
        SettingRow("Работа в фоне", setup.batteryOptimizationDisabled)
        SettingRow("Микрофон", setup.microphoneGranted)

        Spacer(Modifier.height(24.dp))

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            tonalElevation = 1.dp,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("Версия приложения", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                // A versionCode of 0 or less hides the code, and 0 is also the default. For
                // example, "1.4.2" with 37 gives "1.4.2 (37)", while "1.4.2" with 0 gives just
                // "1.4.2".
                val versionText = if (versionCode > 0) "$versionName ($versionCode)" else versionName
                Text(versionText, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(12.dp))
                // Every update callback is forwarded unchanged, so this card never starts an
                // update action by itself; it only decides which control calls which callback.
                UpdateSection(
                    updateState = updateState,
                    downloadState = downloadState,
                    onCheckUpdates = onCheckUpdates,
                    onDownloadUpdate = onDownloadUpdate,
                    onInstallPrompt = onInstallPrompt,
                    onInstall = onInstall,
                    onResumeAfterPermission = onResumeAfterPermission,
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        Button(
            onClick = onOpenSetupCheck,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(16.dp),
        ) { Text("Проверить настройки") }
        // A null reset callback hides the outlined button and its spacer, so callers turn the
        // feature off by leaving the argument out.
        if (onResetProfile != null) {
            Spacer(Modifier.height(12.dp))
            OutlinedButton(
                onClick = onResetProfile,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp),
            ) { Text("Сбросить данные подключения") }
        }

        Spacer(Modifier.height(20.dp))
        // The notice is static text that shows whatever the flags or update state are.
        Text(
            "Устройство зарегистрировано в корпоративной системе. " +
                "Для управления и диагностики передаются технические сведения " +
                "об устройстве, приложении, сети и доступные системные идентификаторы.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// ─── Update section ──────────────────────────────────────────────────────────

@Composable
private fun UpdateSection(
    updateState: UpdateState,
    downloadState: UpdateDownloadState,
    onCheckUpdates: () -> Unit,
    onDownloadUpdate: ((AppVersionManifest) -> Unit)?,
    onInstallPrompt: () -> Unit,
    onInstall: () -> Unit,
    onResumeAfterPermission: () -> Unit,
) {
    // Handle active download / verification / install states first — they
    // override whatever the check-state is showing.
    when (downloadState) {
        is UpdateDownloadState.Downloading -> {
            // Each download branch returns early, so its block replaces the check-state content
            // below instead of adding to it. Here the progress value goes to the bar as a
            // percentage.
            UpdateProgress(label = "Скачиваем обновление…", progress = downloadState.progress)
            return
        }
        is UpdateDownloadState.Verifying -> {
            // Passing null progress makes UpdateProgress show only the label, with no bar or
            // percent text.
            UpdateProgress(label = "Проверяем обновление…", progress = null)
            return
        }
        is UpdateDownloadState.ReadyToInstall -> {
            Text(
                "Обновление готово к установке",
                style = MaterialTheme.typography.bodyMedium,
                color = EmeraldPrimaryDark,
            )
            Spacer(Modifier.height(8.dp))
            // Installing is handed to the caller through onInstall; the screen only shows the
            // button.
            Button(onClick = onInstall, modifier = Modifier.fillMaxWidth()) {
                Text("Установить")
            }
            return
        }
        is UpdateDownloadState.InstallPermissionRequired -> {
            Text(
                "Нужно разрешение для установки обновлений",
                style = MaterialTheme.typography.bodyMedium,
                color = WarningAmber,
            )
            Spacer(Modifier.height(8.dp))
            // This button calls onInstallPrompt, the callback for the install-permission prompt.
            Button(onClick = onInstallPrompt, modifier = Modifier.fillMaxWidth()) {
                Text("Разрешить установку")
            }
            return
        }
        is UpdateDownloadState.Installing -> {
            Text("Установка…", style = MaterialTheme.typography.bodyMedium)
            return
        }
        is UpdateDownloadState.Error -> {
            // After a download error the button runs onCheckUpdates, so the user gets a fresh
            // check rather than a direct retry of the download.
            Text(
                downloadState.userMessage,
                style = MaterialTheme.typography.bodyMedium,
                color = ErrorRed,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onCheckUpdates, modifier = Modifier.fillMaxWidth()) {
                Text("Проверить обновления")
            }
            return
        }
        // Idle is the only download state that doesn't return, so control falls through to the
        // check-state display.
        UpdateDownloadState.Idle -> {}
    }

    // Normal check-state display.
    when (updateState) {
        is UpdateState.Idle -> {
            // With nothing checked yet, the only control is the check button.
            Button(onClick = onCheckUpdates, modifier = Modifier.fillMaxWidth()) {
                Text("Проверить обновления")
            }
        }
        is UpdateState.Checking -> {
            // No button is shown while checking, so the user can't start a second check from here
            // until the state changes.
            Text("Проверка обновлений…", style = MaterialTheme.typography.bodyMedium)
        }
        is UpdateState.UpToDate -> {
            Text(
                "У вас актуальная версия — обновлений не требуется",
                style = MaterialTheme.typography.bodyMedium,
                color = EmeraldPrimaryDark,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onCheckUpdates, modifier = Modifier.fillMaxWidth()) {
                Text("Проверить ещё раз")
            }
        }
        is UpdateState.UpdateAvailable -> {
            // Only the latest version name is read from the manifest here; the whole manifest goes
            // to the download callback below.
            Text(
                "Доступна версия ${updateState.manifest.latestVersionName}",
                style = MaterialTheme.typography.bodyMedium,
                color = WarningAmber,
            )
            // Notes show only when they are non-null and not blank. A value of "   " is dropped,
            // together with its spacer.
            updateState.manifest.releaseNotes?.takeIf { it.isNotBlank() }?.let { notes ->
                Spacer(Modifier.height(4.dp))
                Text(
                    notes,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(8.dp))
            // The safe call means that, with no download callback passed, the button still shows
            // but a click does nothing.
            Button(
                onClick = { onDownloadUpdate?.invoke(updateState.manifest) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Скачать") }
        }
        is UpdateState.Mandatory -> {
            // Mandatory uses the same manifest-passing click as UpdateAvailable but shows no
            // version name or release notes, only the warning.
            Text(
                "Для продолжения необходимо обновить приложение",
                style = MaterialTheme.typography.bodyMedium,
                color = ErrorRed,
            )
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { onDownloadUpdate?.invoke(updateState.manifest) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Обновить") }
        }
        is UpdateState.Error -> {
            // The check error text comes straight from the state, and the button starts a new
            // check.
            Text(
                updateState.message,
                style = MaterialTheme.typography.bodyMedium,
                color = ErrorRed,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onCheckUpdates, modifier = Modifier.fillMaxWidth()) {
                Text("Проверить снова")
            }
        }
    }
}

/**
 * Shows a label and, when progress is not null, a bar plus a percent caption. Progress is read as
 * a whole percentage: 42 becomes the fraction 0.42 for the bar and the caption "42%".
 */
@Composable
private fun UpdateProgress(label: String, progress: Int?) {
    Text(label, style = MaterialTheme.typography.bodyMedium)
    if (progress != null) {
        Spacer(Modifier.height(8.dp))
        LinearProgressIndicator(
            progress = { progress / 100f },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "$progress%",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun SettingRow(label: String, ok: Boolean) {
    // Each status row is a rounded surface with 4dp of vertical padding, so the rows stacked in
    // the screen column get a gap between them.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The weight on the label makes it take all the width the status text leaves, which
            // pushes the status to the right edge.
            Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            // A single flag sets both the text and the colour, so "Работает" is always green and
            // "Требуется настройка" always amber.
            Text(
                if (ok) "● Работает" else "Требуется настройка",
                color = if (ok) EmeraldPrimaryDark else WarningAmber,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
