package ru.ixdario.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import ru.ixdario.android.core.SipForegroundService
import ru.ixdario.android.core.model.AudioRoute
import ru.ixdario.android.core.model.ConnectionState
import ru.ixdario.android.ui.MainViewModel
import ru.ixdario.android.ui.screens.MainScreen
import ru.ixdario.android.ui.screens.MandatoryUpdateScreen
import ru.ixdario.android.ui.screens.RevokedScreen
import ru.ixdario.android.ui.theme.TelefoniaTheme
import ru.ixdario.android.universal.ProfileStore
import ru.ixdario.android.update.UpdateState

class MainActivity : ComponentActivity() {
  private val viewModel: MainViewModel by viewModels()
  private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
    Log.i("MainActivity", "permissions result: $result")
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    setShowWhenLocked(true)
    setTurnScreenOn(true)
    requestRequiredPermissions()

    val app = application as TelefoniaApp
    runCatching { SipForegroundService.start(this) }
      .onFailure { Log.w("MainActivity", "FGS start deferred", it) }

    setContent {
      val callHistory by viewModel.callHistory.collectAsState()
      val activeCallNumber by app.activeCallNumber.collectAsState()
      val callDirection by app.callDirection.collectAsState()
      val needsOnboarding by viewModel.needsOnboarding.collectAsState()
      val enrollMessage by viewModel.enrollMessage.collectAsState()
      val revoked by app.revoked.collectAsState()
      val currentEndpoint by app.telecomController.currentEndpoint.collectAsState()
      val availableEndpoints by app.telecomController.availableEndpoints.collectAsState()
      val appUpdateState by app.appUpdateManager.state.collectAsState()
      val downloadState by app.appUpdateManager.downloadState.collectAsState()
      val state by app.stateMachine.state.collectAsState()
      val callErrorMessageState = app.callErrorMessage.collectAsState()
      val callErrorToast by callErrorMessageState

      LaunchedEffect(callErrorToast, MainActivityOnCreateClosure3x1x1(callErrorMessageState, this@MainActivity, app))
      val inCall = state == ConnectionState.CALL_RINGING || state == ConnectionState.CALL_ACTIVE
      val mandatory = appUpdateState as? UpdateState.Mandatory

      TelefoniaTheme {
        when {
          mandatory != null && !inCall -> MandatoryUpdateScreen(
            manifest = mandatory.manifest,
            onUpgrade = { app.startAppUpdate(mandatory.manifest) },
          )
          revoked -> RevokedScreen(
            onLogin = {
              app.resetProfileAndRevoke()
              viewModel.refreshOnboarding()
            },
          )
          needsOnboarding -> OnboardingFlow(
            error = enrollMessage,
            onEnroll = { baseUrl, code ->
              viewModel.enroll(baseUrl, code) { profile -> app.registerProfile(profile) }
            },
            onManual = { sip, password ->
              viewModel.setupManual(sip, password) { profile -> app.registerProfile(profile) }
            },
          )
          else -> {
            val profile = ProfileStore.loadProfile(this)
            val outgoingEnabled = profile?.features?.outgoingEnabled ?: true
            val callbackEnabled = profile?.features?.callbackEnabled ?: true
            val dtmfEnabled = profile?.features?.dtmfEnabled ?: true
            MainScreen(
              deviceId = app.deviceId,
              stateMachine = app.stateMachine,
              callHistory = callHistory,
              activeCallNumber = activeCallNumber,
              callDirection = callDirection,
              onDial = { target -> app.startOutgoingCall(target) },
              onAccept = {
                app.stopIncomingRingtone()
                MainScope().launch(block = MainActivityOnCreateClosure3x2x6x1x1(app))
              },
              onReject = { app.rejectIncomingCall() },
              onHangup = {
                app.stopIncomingRingtone()
                app.terminateCall()
              },
              onToggleMute = { muted -> MainScope().launch(block = MainActivityOnCreateClosure3x2x9x1x1(app, muted)) },
              onDtmf = { digit -> MainScope().launch(block = MainActivityOnCreateClosure3x2x10x1x1(app, digit)) },
              onToggleSpeaker = { endpointName ->
                val route = when (endpointName) {
                  "SPEAKER" -> AudioRoute.SPEAKER
                  "BLUETOOTH" -> AudioRoute.BLUETOOTH
                  "WIRED_HEADSET" -> AudioRoute.WIRED_HEADSET
                  else -> AudioRoute.EARPIECE
                }
                MainScope().launch(block = MainActivityOnCreateClosure3x2x11x1x1(app, route))
              },
              currentAudioEndpoint = currentEndpoint,
              availableAudioEndpoints = availableEndpoints,
              appVersionName = "26.8.10",
              appVersionCode = 109,
              updateState = appUpdateState,
              onReconnect = { MainScope().launch(block = MainActivityOnCreateClosure3x2x12x1x1(app)) },
              onStartAppUpdate = { m -> app.startAppUpdate(m) },
              downloadState = downloadState,
              onOpenInstallSettings = {
                runCatching { startActivity(app.appUpdateManager.unknownSourcesSettingsIntent()) }
              },
              onInstallUpdate = { runCatching { app.appUpdateManager.launchInstaller() } },
              onReturnFromSettings = { app.appUpdateManager.resumeAfterPermissionGrant() },
              outgoingEnabled = outgoingEnabled,
              callbackEnabled = callbackEnabled,
              dtmfEnabled = dtmfEnabled,
              onLogout = {
                app.resetProfileAndRevoke()
                viewModel.refreshOnboarding()
              },
            )
          }
        }
      }
    }
  }

  override fun onResume() {
    super.onResume()
    (application as? TelefoniaApp)?.let { runCatching { it.appUpdateManager.onResume() } }
  }

  private fun requestRequiredPermissions() {
    val perms = buildList {
      if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        add(Manifest.permission.RECORD_AUDIO)
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        add(Manifest.permission.POST_NOTIFICATIONS)
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
        add(Manifest.permission.BLUETOOTH_CONNECT)
      }
      if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        add(Manifest.permission.CAMERA)
      }
    }
    if (perms.isNotEmpty()) permissionLauncher.launch(perms.toTypedArray())
  }
}
