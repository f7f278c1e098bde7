package ru.ixdario.android

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import ru.ixdario.android.ui.screens.EnterCodeScreen
import ru.ixdario.android.ui.screens.ManualSetupScreen
import ru.ixdario.android.ui.screens.OnboardingScreen
import ru.ixdario.android.universal.ApiEndpointResolver
import ru.ixdario.android.universal.QrEnrollment
import ru.ixdario.android.universal.SipProfile

/**
 * Сценарий onboarding: сканирование QR, ввод кода или ручная настройка SIP.
 */
@Composable
private fun OnboardingFlow(
    enrollMessage: String?,
    onEnroll: (String, String) -> Unit,
    onManualSetup: (SipProfile, String) -> Unit,
) {
    var showEnterCode by remember { mutableStateOf(false) }
    var showManualSetup by remember { mutableStateOf(false) }
    val context = LocalContext.current

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                val value = result.data?.getStringExtra(QrScannerActivity.EXTRA_VALUE) ?: return@rememberLauncherForActivityResult
                when (val parsed = QrEnrollment.parse(value)) {
                    is QrEnrollment.Result.Success -> onEnroll(parsed.url, parsed.token)
                    is QrEnrollment.Result.Error -> Log.w("MainActivity", "QR parse: ${parsed.reason}")
                }
            }
            QrScannerActivity.RESULT_ENTER_CODE -> showEnterCode = true
        }
    }

    // Кнопка «назад» на экранах кода и ручной настройки возвращает на стартовый экран, а не сворачивает приложение.
    BackHandler(enabled = showEnterCode || showManualSetup) {
        showEnterCode = false
        showManualSetup = false
    }

    if (showManualSetup) {
        ManualSetupScreen(
            onConnect = onManualSetup,
            onBack = { showManualSetup = false },
        )
    } else if (!showEnterCode) {
        OnboardingScreen(
            onScanQr = { launcher.launch(Intent(context, QrScannerActivity::class.java)) },
            onEnterCode = { showEnterCode = true },
            onManualSetup = { showManualSetup = true },
        )
    } else {
        EnterCodeScreen(
            errorMessage = enrollMessage,
            onSubmit = { code ->
                val base = ApiEndpointResolver.enrollmentBase(ApiEndpointResolver.debugBase())
                onEnroll(base, code)
            },
            onBack = { showEnterCode = false },
        )
    }
}
