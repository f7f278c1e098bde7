/*
 * Hosts the app's whole Compose UI and picks which screen to show from flows held by the
 * application object and the view model. onCreate lets the window show over the lock screen, asks
 * for missing runtime permissions, tries to start the SIP foreground service, then collects every
 * flow into Compose state. The screen choice is fixed by the when block: a mandatory update
 * (unless a call is ringing or active), then revocation, then onboarding, then the main phone
 * screen. OnboardingFlow moves between its start, code-entry and manual-setup screens with local
 * flags and passes each profile it produces back to the app through registerProfile.
 */
package ru.ixdario.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import ru.ixdario.android.core.SipForegroundService
import ru.ixdario.android.core.model.AudioRoute
import ru.ixdario.android.core.model.ConnectionState
import ru.ixdario.android.ui.MainViewModel
import ru.ixdario.android.ui.screens.EnterCodeScreen
import ru.ixdario.android.ui.screens.MainScreen
import ru.ixdario.android.ui.screens.MandatoryUpdateScreen
import ru.ixdario.android.ui.screens.ManualSetupScreen
import ru.ixdario.android.ui.screens.OnboardingScreen
import ru.ixdario.android.ui.screens.RevokedScreen
import ru.ixdario.android.ui.theme.TelefoniaTheme
import ru.ixdario.android.universal.ApiEndpointResolver
import ru.ixdario.android.universal.ProfileStore
import ru.ixdario.android.universal.QrEnrollment
import ru.ixdario.android.universal.SipProfile
import ru.ixdario.android.update.UpdateState

class MainActivity : ComponentActivity() {
  /**
   * Obtained through the viewModels delegate, so the same view model instance survives
   * configuration changes such as rotation.
   */
  private val viewModel: MainViewModel by viewModels()
  /**
   * The launcher has to be registered while the activity is being constructed, before it starts.
   * The result is only logged, so denied permissions never block the UI.
   */
  private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
    Log.i("MainActivity", "permissions result: $result")
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    // Together with setTurnScreenOn, this lets a call screen appear over the keyguard and wake the
    // display.
    setShowWhenLocked(true)
    setTurnScreenOn(true)
    // Permissions are requested before any call or enrollment UI exists, so the dialog can show on
    // first launch.
    requestRequiredPermissions()

    val app = application as TelefoniaApp
    // Any exception from starting the service is logged and dropped, so the UI still comes up.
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
      // The State object is kept as well as its delegated value: the value is the effect's restart
      // key, while the effect reads the State for the current message.
      val callErrorMessageState = app.callErrorMessage.collectAsState()
      val callErrorToast by callErrorMessageState

      // The effect restarts each time the error message changes, including when it changes back to
      // a different text.
      LaunchedEffect(callErrorToast, CallErrorToastEffect(callErrorMessageState, this@MainActivity, app))
      // A mandatory update is held back while this is true, so an update never replaces a ringing
      // or active call.
      val inCall = state == ConnectionState.CALL_RINGING || state == ConnectionState.CALL_ACTIVE
      val mandatory = appUpdateState as? UpdateState.Mandatory

      TelefoniaTheme {
        // Branch order is the priority. For example, a revoked device that also needs onboarding
        // shows RevokedScreen, because revoked is tested first.
        when {
          mandatory != null && !inCall -> MandatoryUpdateScreen(
            manifest = mandatory.manifest,
            onUpgrade = { app.startAppUpdate(mandatory.manifest) },
          )
          // Resetting clears the profile and then refreshes onboarding, so the next composition
          // can fall through to OnboardingFlow.
          revoked -> RevokedScreen(
            onResetProfile = {
              app.resetProfileAndRevoke()
              viewModel.refreshOnboarding()
            },
          )
          needsOnboarding -> OnboardingFlow(
            enrollMessage = enrollMessage,
            onEnroll = { baseUrl, code ->
              viewModel.enroll(baseUrl, code) { profile -> app.registerProfile(profile) }
            },
            onManualSetup = { sip, password ->
              viewModel.setupManual(sip, password) { profile -> app.registerProfile(profile) }
            },
          )
          else -> {
            // The profile is read from ProfileStore each time this branch recomposes. A missing
            // profile or a missing features block leaves outgoing calls, callback and DTMF all
            // enabled.
            val profile = ProfileStore.loadProfile(this)
            val outgoingEnabled = profile?.features?.outgoingEnabled ?: true
            val callbackEnabled = profile?.features?.callbackEnabled ?: true
            val dtmfEnabled = profile?.features?.dtmfEnabled ?: true
            // Answering and hanging up both stop the ringtone before touching the call. Endpoint
            // names other than SPEAKER, BLUETOOTH and WIRED_HEADSET map to the earpiece.
            MainScreen(
              deviceId = app.deviceId,
              stateMachine = app.stateMachine,
              callHistory = callHistory,
              activeCallNumber = activeCallNumber,
              callDirection = callDirection,
              onDial = { target -> app.startOutgoingCall(target) },
              onAnswer = {
                app.stopIncomingRingtone()
                MainScope().launch(block = AnswerCallBlock(app))
              },
              onReject = { app.rejectIncomingCall() },
              onHangup = {
                app.stopIncomingRingtone()
                app.terminateCall()
              },
              onToggleMute = { muted -> MainScope().launch(block = SetMutedBlock(app, muted)) },
              onSendDigit = { digit -> MainScope().launch(block = SendDigitBlock(app, digit)) },
              onSelectEndpoint = { endpointName ->
                val route = when (endpointName) {
                  "SPEAKER" -> AudioRoute.SPEAKER
                  "BLUETOOTH" -> AudioRoute.BLUETOOTH
                  "WIRED_HEADSET" -> AudioRoute.WIRED_HEADSET
                  else -> AudioRoute.EARPIECE
                }
                MainScope().launch(block = SetAudioRouteBlock(app, route))
              },
              currentEndpoint = currentEndpoint,
              availableEndpoints = availableEndpoints,
              versionName = "26.8.10",
              versionCode = 109,
              updateState = appUpdateState,
              onCheckUpdates = { MainScope().launch(block = ForceUpdateCheckBlock(app)) },
              onDownloadUpdate = { m -> app.startAppUpdate(m) },
              downloadState = downloadState,
              onInstallPrompt = {
                runCatching { startActivity(app.appUpdateManager.unknownSourcesSettingsIntent()) }
              },
              onInstall = { runCatching { app.appUpdateManager.launchInstaller() } },
              onResumeAfterPermission = { app.appUpdateManager.resumeAfterPermissionGrant() },
              outgoingEnabled = outgoingEnabled,
              callbackEnabled = callbackEnabled,
              dtmfEnabled = dtmfEnabled,
              onResetProfile = {
                app.resetProfileAndRevoke()
                viewModel.refreshOnboarding()
              },
            )
          }
        }
      }
    }
  }

  /**
   * Every resume is forwarded to the update manager, and any exception it throws is caught and
   * dropped.
   */
  override fun onResume() {
    super.onResume()
    (application as? TelefoniaApp)?.let { runCatching { it.appUpdateManager.onResume() } }
  }

  /**
   * Builds a list of only the permissions not yet granted. POST_NOTIFICATIONS is checked only on
   * API 33 and later, and BLUETOOTH_CONNECT only on API 31 and later, because older releases do
   * not treat them as runtime permissions.
   */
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
    // When everything is already granted, no dialog is launched.
    if (perms.isNotEmpty()) permissionLauncher.launch(perms.toTypedArray())
  }
}

/**
 * Сценарий onboarding: сканирование QR, ввод кода или ручная настройка SIP.
 */
@Composable
private fun OnboardingFlow(
  enrollMessage: String?,
  onEnroll: (String, String) -> Unit,
  onManualSetup: (SipProfile, String) -> Unit,
) {
  // These flags are local to the composition. When both are false, the start screen shows; the
  // back handler resets both.
  var showEnterCode by remember { mutableStateOf(false) }
  var showManualSetup by remember { mutableStateOf(false) }
  val context = LocalContext.current

  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    when (result.resultCode) {
      Activity.RESULT_OK -> {
        // A successful scan that returns no string extra ends the callback without any feedback.
        val value = result.data?.getStringExtra(QrScannerActivity.EXTRA_VALUE) ?: return@rememberLauncherForActivityResult
        // A parse error is only logged, so the user stays on the start screen. A success starts
        // enrollment with the URL and token taken from the QR code.
        when (val parsed = QrEnrollment.parse(value)) {
          is QrEnrollment.Result.Success -> onEnroll(parsed.url, parsed.token)
          is QrEnrollment.Result.Error -> Log.w("MainActivity", "QR parse: ${parsed.reason}")
        }
      }
      // The scanner can return its own result code that switches to manual code entry instead of
      // scanning.
      QrScannerActivity.RESULT_ENTER_CODE -> showEnterCode = true
    }
  }

  // Кнопка «назад» на экранах кода и ручной настройки возвращает на стартовый экран, а не сворачивает приложение.
  BackHandler(enabled = showEnterCode || showManualSetup) {
    showEnterCode = false
    showManualSetup = false
  }

  // Manual setup wins when both flags are set, since it is tested first.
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
    // A typed code is always enrolled against a base URL built by enrollmentBase from
    // ApiEndpointResolver.debugBase(). Errors come back through enrollMessage and are shown on
    // this screen.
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
