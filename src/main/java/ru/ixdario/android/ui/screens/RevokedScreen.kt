/*
 * Draws a full-screen notice, centred in a single column, telling the user that access was revoked
 * and that they should contact an administrator. One button hands its click straight to the
 * caller's onResetProfile callback.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.ixdario.android.ui.theme.ErrorRed

@Composable
fun RevokedScreen(onResetProfile: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // contentDescription is null, so accessibility services treat the icon as decorative and
        // the heading text below carries the meaning.
        Icon(
            imageVector = Icons.Outlined.Block,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = ErrorRed
        )
        // The spacers set the vertical rhythm: 16 dp after the icon, 8 dp between the heading and
        // the hint, and 24 dp before the button.
        Spacer(Modifier.height(16.dp))
        Text("Доступ отозван", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Обратитесь к администратору", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(24.dp))
        // The screen holds no state of its own, so what resetting the profile means is decided
        // entirely by the callback.
        OutlinedButton(onClick = onResetProfile) { Text("Ввести AccessKey заново") }
    }
}
