/*
 * Draws the start screen: a title, a subtitle and three full-width buttons in a centered column.
 * Each button passes its click straight to one callback, and the screen keeps no state of its own.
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Стартовый экран без профиля: QR-код, код подключения или ручная настройка SIP. */
@Composable
fun OnboardingScreen(
    onScanQr: () -> Unit,
    onEnterCode: () -> Unit,
    onManualSetup: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // StartTest finds the button labels below by exact text, so changing them breaks that
        // test.
        Text("Телефония", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "Подключите рабочий профиль",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(32.dp))
        // The buttons go from filled to outlined to text style, so QR scanning stands out most and
        // manual setup least.
        Button(onClick = onScanQr, modifier = Modifier.fillMaxWidth()) { Text("Сканировать QR-код") }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onEnterCode, modifier = Modifier.fillMaxWidth()) { Text("Ввести код") }
        Spacer(Modifier.height(12.dp))
        TextButton(onClick = onManualSetup, modifier = Modifier.fillMaxWidth()) { Text("Ручная настройка") }
    }
}
