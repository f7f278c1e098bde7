/*
 * Renders one call-history entry as a rounded, clickable card in Jetpack Compose. CallHistoryItem
 * first maps the entry's direction and status strings to a label, icon and tint. It then lays out
 * an icon tile, the number with its label and start time, an optional duration and an optional
 * callback button. The card and the button call the same onCallback lambda, and callbackEnabled
 * controls both. The private helpers displayNumber and formatDuration supply the number and
 * duration text.
 */
package ru.ixdario.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.CallMade
import androidx.compose.material.icons.automirrored.outlined.CallMissed
import androidx.compose.material.icons.automirrored.outlined.CallReceived
import androidx.compose.material.icons.outlined.Call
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
import ru.ixdario.android.data.history.CallHistoryEntry
import ru.ixdario.android.ui.theme.EmeraldPrimary
import ru.ixdario.android.ui.theme.ErrorRed
import ru.ixdario.android.ui.theme.TealAccent
import ru.ixdario.android.util.TimeUtil

/**
 * Renders a single record. The modifier is applied to the outer Surface before fillMaxWidth, so
 * callers can add spacing or constraints. When callbackEnabled is false, the card ignores taps and
 * the call button is not drawn.
 */
@Composable
fun CallHistoryItem(
    record: CallHistoryEntry,
    onCallback: () -> Unit,
    modifier: Modifier = Modifier,
    callbackEnabled: Boolean = true
) {
    // Branches are checked in order and the first match wins. Comparisons are exact and
    // case-sensitive, so any combination not matched here, including an unknown direction, falls
    // through to the incoming style.
    val (directionText, directionIcon, directionTint) = when {
        // An incoming call with status REJECTED reads "Отклонённый", and one with status MISSED
        // reads "Пропущенный". Both use the missed-call icon and the red tint.
        record.direction == "INCOMING" && (record.status == "MISSED" || record.status == "REJECTED") -> Triple(
            if (record.status == "REJECTED") "Отклонённый" else "Пропущенный",
            Icons.AutoMirrored.Outlined.CallMissed,
            ErrorRed
        )
        record.direction == "OUTGOING" && record.status != "FAILED" -> Triple(
            "Исходящий",
            Icons.AutoMirrored.Outlined.CallMade,
            TealAccent
        )
        // This branch is reached only for OUTGOING with FAILED, because the branch above takes
        // every other outgoing status. The icon stays the same; only the label and tint change.
        record.direction == "OUTGOING" && record.status == "FAILED" -> Triple(
            "Исходящий (не удался)",
            Icons.AutoMirrored.Outlined.CallMade,
            ErrorRed
        )
        else -> Triple(
            "Входящий",
            Icons.AutoMirrored.Outlined.CallReceived,
            EmeraldPrimary
        )
    }
    Surface(modifier = modifier.fillMaxWidth().clickable(enabled = callbackEnabled, onClick = onCallback), shape = RoundedCornerShape(18.dp), tonalElevation = 1.dp) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The tile background reuses the direction tint at 14% alpha, so the tile colour
            // follows the branch chosen above.
            Box(modifier = Modifier.size(40.dp).background(directionTint.copy(alpha = 0.14f), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                Icon(imageVector = directionIcon, contentDescription = directionText, tint = directionTint)
            }
            Column(modifier = Modifier.padding(start = 14.dp).weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = displayNumber(record.phoneNumber), style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.size(2.dp))
                // The label and time share one line, for example "Исходящий · " followed by the
                // result of TimeUtil.formatTimeOnly for startedAt.
                Text(text = "$directionText · ${TimeUtil.formatTimeOnly(record.startedAt)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // The duration is shown only when it is present and above zero. A null or 0 value
            // leaves the slot out entirely.
            record.durationSeconds?.takeIf { it > 0 }?.let { seconds ->
                Text(text = formatDuration(seconds), modifier = Modifier.padding(end = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (callbackEnabled) {
                // The button has its own clickable, which calls the same onCallback as the card.
                Box(modifier = Modifier.size(40.dp).background(EmeraldPrimary, CircleShape).clickable(onClick = onCallback), contentAlignment = Alignment.Center) {
                    Icon(imageVector = Icons.Outlined.Call, contentDescription = "Перезвонить", modifier = Modifier.size(20.dp), tint = Color.White)
                }
            }
        }
    }
}

/**
 * A blank or whitespace-only number is shown as a dash instead of empty text.
 */
private fun displayNumber(raw: String): String = raw.ifBlank { "—" }

/**
 * Splits seconds into whole minutes and a remainder: 125 gives m = 2 and s = 5, so "2 мин 5 с",
 * while 45 gives m = 0 and just "45 с". Seconds are not zero-padded.
 */
private fun formatDuration(seconds: Int): String {
    val m = seconds / 60
    val s = seconds % 60
    return if (m > 0) "$m мин $s с" else "$s с"
}
