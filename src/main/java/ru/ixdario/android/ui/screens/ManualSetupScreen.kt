/*
 * Collects SIP connection settings in local Compose state and passes them to onConnect as a
 * SipProfile plus the password, which is kept outside the profile. On every recomposition the
 * parsed port and the ready flag are derived again from the current text, and that flag alone
 * enables the connect button. Going back is left to onBack.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ru.ixdario.android.universal.SipProfile

/**
 * Ручная настройка SIP: сервер, порт, транспорт, логин и пароль.
 * [onConnect] получает [SipProfile] и пароль.
 */
@Composable
fun ManualSetupScreen(
    onConnect: (SipProfile, String) -> Unit,
    onBack: () -> Unit,
) {
    // Fields live in remember state, so they survive recompositions of this call but start over
    // when the screen leaves composition.
    var server by remember { mutableStateOf("") }
    // The port is kept as raw text with 5060 as the default, so partial input such as an empty
    // field can be edited freely.
    var port by remember { mutableStateOf("5060") }
    // Holds one of the chip values udp, tcp or tls, and starts at udp.
    var transport by remember { mutableStateOf("udp") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Parsing trims spaces and keeps only 1..65535. For example, " 5061 " gives 5061, while "0",
    // "70000" or "50a" give null.
    val portNumber = port.trim().toIntOrNull()?.takeIf { it in 1..65535 }
    // The password is not part of the check, so an empty password still enables connecting.
    val ready = server.isNotBlank() && username.isNotBlank() && portNumber != null

    // verticalScroll keeps the lower fields reachable when the screen height is too small for the
    // whole column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Ручная настройка", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = server,
            onValueChange = { server = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Сервер") },
            singleLine = true,
        )
        // The Number keyboard only suggests digits, so any text can still reach port, and
        // portNumber alone decides whether it is valid.
        OutlinedTextField(
            value = port,
            onValueChange = { port = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Порт") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chip labels are shown in upper case, but the lowercase value is what goes into
            // SipProfile.
            for (option in listOf("udp", "tcp", "tls")) {
                FilterChip(
                    selected = transport == option,
                    onClick = { transport = option },
                    label = { Text(option.uppercase()) },
                )
            }
        }
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Логин") },
            singleLine = true,
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Пароль") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Spacer(Modifier.height(16.dp))
        // Server and username are trimmed, while the password is sent as typed, and tls is true
        // only for the tls transport. The elvis return makes the click do nothing when portNumber
        // is null, a case that enabled = ready already blocks.
        Button(
            onClick = {
                val sip = SipProfile(
                    server = server.trim(),
                    port = portNumber ?: return@Button,
                    transport = transport,
                    username = username.trim(),
                    tls = transport == "tls",
                )
                onConnect(sip, password)
            },
            enabled = ready,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Подключить") }
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Назад") }
    }
}
