/*
 * Renders a phone keypad screen that builds a number string from key presses and hands it to the
 * caller's onDial callback. The typed number lives in saveable local state and is copied into
 * DialDraftHolder on every edit through update, so the two stay in step. DialKey draws each key
 * and reports short and long presses. The erase button removes the last character. The round call
 * button fires onDial only when the number is non-blank and the screen is enabled.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.ixdario.android.dial.DialDraftHolder
import ru.ixdario.android.ui.theme.EmeraldPrimaryDark

/**
 * The enabled flag gates only the call button; the keypad and the erase button stay usable while
 * it is false.
 */
@Composable
fun DialerScreen(onDial: (String) -> Unit, enabled: Boolean = true) {
    // The draft held by DialDraftHolder seeds the field on first composition. After a
    // configuration change, rememberSaveable restores its own saved value and does not read the
    // holder again.
    var number by rememberSaveable { mutableStateOf(DialDraftHolder.draft.value) }

    // Every edit must go through here so the on-screen value and the holder's draft never drift
    // apart.
    fun update(s: String) {
        number = s
        DialDraftHolder.set(s)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Набор", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(16.dp))
        // Стабильная зона под номер: без смены высоты от длины введённой строки
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp),
            contentAlignment = Alignment.Center
        ) {
            // A blank number shows a placeholder in a lighter, smaller style; otherwise the digits
            // are shown bold on a single line.
            Text(
                text = if (number.isBlank()) "Введите номер" else number,
                fontSize = 30.sp,
                maxLines = 1,
                style = if (number.isBlank()) {
                    MaterialTheme.typography.titleMedium.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold)
                }
            )
        }
        Spacer(Modifier.height(16.dp))
        // Four rows of three keys give the usual telephone layout, rendered row by row below.
        val rows = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("*", "0", "#")
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            rows.forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { key ->
                        val plusHint = key == "0"
                        // Input is capped at 20 characters: with 19 typed, one more press makes 20
                        // and further presses are ignored. Only the "0" key has a long-press
                        // action, and it appends "+" instead of "0". Long presses on the other
                        // keys do nothing.
                        DialKey(
                            key = key,
                            plusHint = plusHint,
                            onPress = {
                                if (number.length < 20) update(number + key)
                            },
                            onLongPress = {
                                if (plusHint && number.length < 20) update(number + "+")
                            }
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Removes the last character. The button is disabled while the number is empty, and
            // the check inside the lambda repeats that guard.
            IconButton(
                onClick = { if (number.isNotEmpty()) update(number.dropLast(1)) },
                modifier = Modifier.size(56.dp),
                enabled = number.isNotEmpty(),
                content = ComposableSingletonsDialerScreen.eraseIcon as @Composable () -> Unit
            )
            Spacer(Modifier.size(24.dp))
            // Unless a number is present and the caller allows calling, the call button is drawn
            // at 40% alpha and ignores clicks.
            val canCall = number.isNotBlank() && enabled
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .background(
                        if (canCall) EmeraldPrimaryDark else EmeraldPrimaryDark.copy(alpha = 0.4f),
                        CircleShape
                    )
                    .clickable(enabled = canCall) {
                        // The number is passed to onDial before the holder's draft is cleared.
                        if (number.isNotBlank()) {
                            onDial(number)
                            DialDraftHolder.clear()
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Outlined.Call,
                    contentDescription = "Позвонить",
                    modifier = Modifier.size(32.dp),
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * Draws one round key with its bold label and forwards taps and long presses to the given
 * callbacks. The combinedClickable modifier requires the ExperimentalFoundationApi opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DialKey(
    key: String,
    plusHint: Boolean,
    onPress: () -> Unit,
    onLongPress: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape)
                .combinedClickable(onClick = onPress, onLongClick = onLongPress),
            contentAlignment = Alignment.Center
        ) {
            Text(key, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        }
        // The small "+" under the key advertises that a long press inserts a plus sign.
        if (plusHint) {
            Text(
                "+",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
