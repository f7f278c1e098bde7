/*
 * Renders the in-call screen: the number, a running call timer, mute, audio-route and keypad
 * controls, an optional DTMF keypad and a hang-up button. The screen keeps only view state (keypad
 * visibility, typed digits, elapsed seconds); mute state and the current and available audio
 * routes come from the caller. User actions leave through callbacks, and keypad digits also go to
 * DialDraftHolder. ActiveCallScreen builds everything from the private helpers, with endpointLabel
 * and endpointIcon mapping route names and formatDuration turning the second count into a timer
 * string.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Dialpad
import androidx.compose.material.icons.outlined.Earbuds
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.ixdario.android.dial.DialDraftHolder
import ru.ixdario.android.ui.theme.EmeraldPrimary
import ru.ixdario.android.ui.theme.ErrorRed

/**
 * The caller owns muted and the route values and must recompose with new ones after a callback
 * fires; nothing here changes them locally.
 */
@Composable
fun ActiveCallScreen(
    phoneNumber: String,
    durationSeconds: Int,
    muted: Boolean,
    onToggleMute: (Boolean) -> Unit,
    onSelectEndpoint: (String) -> Unit = {},
    currentEndpoint: String? = null,
    availableEndpoints: List<String> = emptyList(),
    onSendDigit: (Char) -> Unit = {},
    onHangup: () -> Unit,
) {
    // Held at screen level, so digits typed earlier are still shown when the keypad is closed and
    // reopened.
    var showDialpad by remember { mutableStateOf(false) }
    var digits by remember { mutableStateOf("") }
    // Seeded from durationSeconds only on first composition; later changes to the parameter are
    // ignored because remember has no key, and the value then advances only through the loop
    // below.
    var elapsed by remember { mutableStateOf(durationSeconds) }

    // Keyed on Unit, so it starts once and ticks every second until the screen leaves composition,
    // when the coroutine and its delay are cancelled.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            elapsed++
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF0F3D2E), EmeraldPrimary),
                ),
            ),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // This weighted spacer and the one after the timer share the free height equally,
            // which centres the number and timer block above the controls.
            Spacer(Modifier.weight(1f))
            // A blank or whitespace-only number shows a dash so the headline never renders empty.
            Text(
                phoneNumber.ifBlank { "—" },
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineLarge,
            )
            Spacer(Modifier.size(12.dp))
            Text(
                formatDuration(elapsed),
                color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.titleMedium,
            )

            Spacer(Modifier.weight(1f))

            // Secondary call controls
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Passes the requested new state (!muted) rather than toggling anything here. The
                // button is highlighted while the microphone is live, so active is the inverse of
                // muted.
                ControlButton(
                    icon = if (muted) Icons.Outlined.MicOff else Icons.Outlined.Mic,
                    label = "Микрофон",
                    active = !muted,
                    onClick = { onToggleMute(!muted) },
                )
                EndpointPickerButton(
                    currentEndpoint = currentEndpoint,
                    availableEndpoints = availableEndpoints,
                    onSelectEndpoint = onSelectEndpoint,
                )
                ControlButton(
                    icon = Icons.Outlined.Dialpad,
                    label = "Клавиатура",
                    active = showDialpad,
                    onClick = { showDialpad = !showDialpad },
                )
            }

            Spacer(Modifier.size(28.dp))

            // Shown only while the keypad toggle is on, between the control row and the hang-up
            // button.
            if (showDialpad) {
                // An empty buffer renders as a single space so the digit line keeps its height and
                // the pad does not shift on the first press.
                Text(
                    digits.ifBlank { " " },
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Each press is echoed locally first, then appended to DialDraftHolder, then sent
                // to onSendDigit, in that order.
                DtmfPad(
                    onDigit = { c ->
                        digits += c
                        DialDraftHolder.append(c)
                        onSendDigit(c)
                    },
                )
            }

            Button(
                onClick = onHangup,
                modifier = Modifier.size(80.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = ErrorRed,
                    contentColor = Color.White,
                ),
                content = ComposableSingletonsActiveCallScreen.endCallIcon,
            )

            Spacer(Modifier.size(40.dp))
        }
    }
}

/**
 * Shows the current audio route as a round icon with a label below it; tapping opens a menu of
 * routes, and the choice goes to onSelectEndpoint.
 */
@Composable
private fun EndpointPickerButton(
    currentEndpoint: String?,
    availableEndpoints: List<String>,
    onSelectEndpoint: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    val label = endpointLabel(currentEndpoint)
    val icon = endpointIcon(currentEndpoint)
    // If the caller supplies no routes, a fixed list of earpiece, speaker and Bluetooth is offered
    // instead of an empty menu.
    val items = availableEndpoints.ifEmpty { listOf("EARPIECE", "SPEAKER", "BLUETOOTH") }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The menu is anchored to this box, so it drops down from the route button rather than
        // from the whole column.
        Box(contentAlignment = Alignment.TopStart) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(Color.White.copy(alpha = 0.18f), CircleShape)
                    .clickable { expanded = true },
                contentAlignment = Alignment.Center,
            ) {
                Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(26.dp))
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                items.forEach { type ->
                    DropdownMenuItem(
                        text = { Text(endpointLabel(type), color = Color.Black) },
                        onClick = {
                            onSelectEndpoint(type)
                            expanded = false
                        },
                        trailingIcon = {
                            if (type == currentEndpoint) {
                                Text("✓", color = EmeraldPrimary)
                            }
                        },
                    )
                }
            }
        }
        Spacer(Modifier.size(6.dp))
        Text(
            label,
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 12.sp,
        )
    }
}

/**
 * Any value not listed, including null, gets the generic audio label.
 */
private fun endpointLabel(type: String?): String = when (type) {
    "SPEAKER" -> "Динамик"
    "BLUETOOTH" -> "Bluetooth"
    "WIRED_HEADSET" -> "Гарнитура"
    "EARPIECE" -> "Телефон"
    else -> "Аудио"
}

/**
 * EARPIECE has no case here, so it shares the default call icon with null and unknown routes.
 */
private fun endpointIcon(type: String?) = when (type) {
    "SPEAKER" -> Icons.Outlined.VolumeUp
    "BLUETOOTH" -> Icons.Outlined.Bluetooth
    "WIRED_HEADSET" -> Icons.Outlined.Earbuds
    else -> Icons.Outlined.Call
}

/**
 * Active buttons are solid white with emerald content; inactive ones are translucent white with
 * white content.
 */
@Composable
private fun ControlButton(
    icon: ImageVector,
    label: String,
    active: Boolean,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Button(
            onClick = onClick,
            modifier = Modifier.size(64.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (active) Color.White else Color.White.copy(alpha = 0.18f),
                contentColor = if (active) EmeraldPrimary else Color.White,
            ),
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(26.dp),
            )
        }
        Spacer(Modifier.size(6.dp))
        Text(
            label,
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 12.sp,
        )
    }
}

/**
 * Fixed three-by-four layout including star and hash; each button passes its own character to
 * onDigit.
 */
@Composable
private fun DtmfPad(onDigit: (Char) -> Unit) {
    val rows = listOf(
        listOf('1', '2', '3'),
        listOf('4', '5', '6'),
        listOf('7', '8', '9'),
        listOf('*', '0', '#'),
    )
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        rows.forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { c ->
                    Button(
                        onClick = { onDigit(c) },
                        modifier = Modifier.size(64.dp),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White.copy(alpha = 0.18f),
                            contentColor = Color.White,
                        ),
                    ) {
                        Text(
                            c.toString(),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // Added after every row, including the last, so the keypad leaves a gap before the
            // hang-up button.
            Spacer(Modifier.size(10.dp))
        }
    }
}

/**
 * Minutes are not wrapped into hours: 3725 seconds gives m = 62 and s = 5, shown as "62:05".
 */
private fun formatDuration(sec: Int): String {
    val m = sec / 60
    val s = sec % 60
    return "%02d:%02d".format(m, s)
}
