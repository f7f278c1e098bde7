/*
 * Full-screen blocking notice built from an update manifest: a title, the target version, optional
 * release notes and a single upgrade button. It offers no back or dismiss action, so it stays
 * until the caller stops showing it.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.ixdario.android.update.AppVersionManifest

/**
 * Показывается вместо всего интерфейса, пока не установлено обязательное обновление;
 * единственное действие — [onUpgrade].
 */
@Composable
fun MandatoryUpdateScreen(manifest: AppVersionManifest, onUpgrade: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Требуется обновление", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // A null latestVersionName becomes an empty string, and the sentence then ends without a
        // version number.
        Text(
            "Для продолжения необходимо обновить приложение до версии ${manifest.latestVersionName.orEmpty()}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center
        )
        // The release notes and their spacer appear only when the notes are non-null and not
        // blank, so whitespace-only notes add no gap.
        manifest.releaseNotes?.takeIf { it.isNotBlank() }?.let { notes ->
            Spacer(Modifier.height(8.dp))
            Text(notes, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(24.dp))
        // onUpgrade is passed straight through, and the button is always enabled.
        Button(
            onClick = onUpgrade,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsMandatoryUpdateScreen.updateLabel
        )
    }
}
