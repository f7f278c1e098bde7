/*
 * Compose form for a connection code. The text lives in local state, and an error supplied by the
 * caller is shown under the field. The connect button is enabled only for non-blank input. The
 * back button calls onBack directly and leaves the typed code untouched.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Ввод кода подключения; [onSubmit] получает код без пробелов по краям. */
@Composable
fun EnterCodeScreen(
    errorMessage: String?,
    onSubmit: (String) -> Unit,
    onBack: () -> Unit,
) {
    // remember keeps the text across recompositions but not across configuration changes, since it
    // is not rememberSaveable.
    var code by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Код подключения", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsEnterCodeScreen.codeLabel as @Composable () -> Unit,
            singleLine = true,
        )
        // The caller supplies the error and it is not cleared when the user edits the code; it
        // stays until the caller passes null.
        if (errorMessage != null) {
            Spacer(Modifier.height(8.dp))
            Text(errorMessage, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = { onSubmit(code.trim()) },
            enabled = code.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsEnterCodeScreen.connectLabel,
        )
        TextButton(
            onClick = onBack,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsEnterCodeScreen.backLabel,
        )
    }
}
