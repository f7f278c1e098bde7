/*
 * Draws a full-screen incoming-call prompt with the caller's number and two round buttons, one
 * that invokes onReject and one that invokes onAnswer. The composable keeps no state of its own:
 * the caller supplies the number and both callbacks, and each tap goes straight to its callback.
 * Two weighted spacers share the leftover height, placing the number in the upper middle and the
 * buttons near the bottom.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ixdario.android.ui.theme.EmeraldPrimaryDark
import ru.ixdario.android.ui.theme.ErrorRed

@Composable
fun IncomingCallScreen(
    phoneNumber: String,
    onAnswer: () -> Unit,
    onReject: () -> Unit
) {
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(32.dp),
            Arrangement.Top,
            Alignment.CenterHorizontally
        ) {
            // This weight and the one below are both 1f, so the free height is split evenly
            // between the space above the title and the gap between the number and the buttons;
            // the fixed 24dp and 40dp spacers are not part of that split.
            Spacer(Modifier.weight(1f))
            Text(
                "Входящий звонок",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.size(24.dp))
            // isBlank is true for empty and whitespace-only strings, so a value such as "  " shows
            // a dash instead of an invisible headline.
            val displayNumber = if (phoneNumber.isBlank()) "—" else phoneNumber
            Text(
                displayNumber,
                style = MaterialTheme.typography.headlineLarge,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.weight(1f))
            // Two 76dp buttons with a 32dp gap give a row 184dp wide, which the column's
            // CenterHorizontally centres.
            Row(
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Declared first, so in a left-to-right layout the reject button sits on the left.
                Button(
                    onClick = onReject,
                    modifier = Modifier.size(76.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ErrorRed,
                        contentColor = Color.White
                    ),
                    content = ComposableSingletonsIncomingCallScreen.declineIcon
                )
                Button(
                    onClick = onAnswer,
                    modifier = Modifier.size(76.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = EmeraldPrimaryDark,
                        contentColor = Color.White
                    ),
                    content = ComposableSingletonsIncomingCallScreen.acceptIcon
                )
            }
            // Together with the column's 32dp padding, this leaves the buttons 72dp above the
            // surface's bottom edge.
            Spacer(Modifier.size(40.dp))
        }
    }
}
