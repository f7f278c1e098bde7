/*
 * End-to-end update tests against the shared test backend. launchSettings enrolls the device and
 * waits until the start-up check reports UpToDate and the backend has recorded a heartbeat, then
 * opens Settings. checkWith publishes a release, presses the recheck button and waits for a state
 * other than UpToDate or Checking. After each test, unpublish removes the release so the next test
 * sees the current build as the latest. The tests cover an optional release that downloads but
 * fails verification, a mandatory release that hides the app except during a call, a refused
 * download URL, and a heartbeat that starts a new check.
 */
package ru.ixdario.android.update

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixdario.android.MainActivity
import ru.ixdario.android.TestSupport
import ru.ixdario.android.TestSupport.app
import ru.ixdario.android.TestSupport.enroll
import ru.ixdario.android.TestSupport.remote
import ru.ixdario.android.TestSupport.waitFor
import ru.ixdario.android.core.model.ConnectionState
import ru.ixdario.android.dial.UiPersistStore
import ru.ixdario.stubs.host.Backend
import java.io.File
import java.util.Collections

/** Проверка при старте и по сигналу heartbeat, Настройки, обязательное обновление, скачивание и отказ проверки. */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * This APK is both published as the release and verified directly in the optional-release
     * test.
     */
    private val apk = File("target/backend/release.apk").absolutePath
    /**
     * The neutral message shown both for a failed check and for a refused download.
     */
    private val neutral = "Не удалось проверить обновление. Попробуйте позже."

    /** Вход (heartbeat и проверка при старте прошли с текущим выпуском), мастер настройки уже подтверждён, вкладка Настройки. */
    private fun launchSettings() {
        val id = enroll().deviceId
        waitFor("heartbeat и проверка при старте") {
            // Parses the backend's admin dump and requires a non-null last_heartbeat for this
            // device id.
            app.appUpdateManager.state.value == UpdateState.UpToDate &&
                !JSONObject(Backend.admin("show")).getJSONObject("devices").getJSONObject(id).isNull("last_heartbeat")
        }
        // The wizard is acknowledged and the factory reset before launch, so the activity opens
        // straight to the tabs with fresh view models.
        UiPersistStore.setSetupWizardAcknowledged(true)
        TestSupport.resetViewModelFactory()
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Настройки").performClick()
    }

    /** Публикует выпуск на общем бэкенде и проверяет обновления кнопкой Настроек. */
    private fun checkWith(vararg release: String) {
        Backend.admin("publish", apk, *release)
        rule.onNodeWithText("Проверить ещё раз").performScrollTo().performClick()
        // Waits for any settled outcome, not a particular one; the caller asserts which state it
        // got.
        waitFor("проверка") { app.appUpdateManager.state.value.let { it != UpdateState.UpToDate && it != UpdateState.Checking } }
    }

    @After
    fun unpublish() {
        Backend.admin("unpublish")
    }

    @Test
    fun settingsShowUpToDate() {
        launchSettings()
        rule.onNodeWithText("У вас актуальная версия — обновлений не требуется").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun optionalReleaseDownloadsThenVerificationRefusesIt() {
        launchSettings()
        checkWith("--version-code", "110", "--version-name", "26.9.0", "--notes", "Исправлены звонки")
        rule.onNodeWithText("Доступна версия 26.9.0").assertIsDisplayed()
        rule.onNodeWithText("Исправлены звонки").assertIsDisplayed()
        val manifest = (app.appUpdateManager.state.value as UpdateState.UpdateAvailable).manifest
        val seen = Collections.synchronizedList(mutableListOf<UpdateDownloadState>())
        val recorder = CoroutineScope(Dispatchers.Unconfined).launch { app.appUpdateManager.downloadState.collect { seen += it } }
        rule.onNodeWithText("Скачать").performScrollTo().performClick()
        waitFor("отказ проверки") { app.appUpdateManager.downloadState.value is UpdateDownloadState.Error }
        recorder.cancel()
        Backend.admin("unpublish")
        rule.onNodeWithText(neutral).assertIsDisplayed()
        // The download reached 100% immediately before verification started. No update file is
        // left in the cache, and verifying the same APK directly gives SIGNING_MISMATCH.
        assertEquals(UpdateDownloadState.Downloading(100), seen[seen.indexOf(UpdateDownloadState.Verifying) - 1])
        assertFalse(File(app.cacheDir, "update-110.apk").exists())
        val verdict = runBlocking { ApkVerifier.verify(app, File(apk), manifest, 109, app.packageName) }
        assertEquals(ApkVerificationResult.Invalid(ApkVerificationResult.Reason.SIGNING_MISMATCH), verdict)
    }

    @Test
    fun mandatoryReleaseBlocksUiExceptDuringCall() {
        launchSettings()
        checkWith("--version-code", "110", "--version-name", "26.9.0", "--mandatory")
        // Unpublishing right after the check leaves the mandatory state the app already holds
        // unchanged.
        Backend.admin("unpublish")
        rule.onNodeWithText("Требуется обновление").assertIsDisplayed()
        assertTrue(rule.onAllNodesWithText("Настройки").fetchSemanticsNodes().isEmpty())
        waitFor("регистрация") { app.stateMachine.current() == ConnectionState.REGISTERED }
        assertEquals("ok", remote("incoming 79001234567"))
        waitFor("входящий") { app.stateMachine.current() == ConnectionState.CALL_RINGING }
        // While the call rings the mandatory screen gives way, and after hangup it returns.
        waitFor("экран звонка") { rule.onAllNodesWithText("Требуется обновление").fetchSemanticsNodes().isEmpty() }
        assertEquals("ok", remote("hangup"))
        waitFor("снова обязательное") { rule.onAllNodesWithText("Требуется обновление").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun untrustedApkUrlRefusedBeforeDownload() {
        val seen = Collections.synchronizedList(mutableListOf<UpdateDownloadState>())
        val recorder = CoroutineScope(Dispatchers.Unconfined).launch { app.appUpdateManager.downloadState.collect { seen += it } }
        // This host is not accepted, so the download state goes straight from Idle to Error
        // without Downloading, and no file is written.
        app.startAppUpdate(AppVersionManifest(latestVersionCode = 110, apkUrl = "https://connect.voip-service.example/t.apk"))
        waitFor("отказ") { app.appUpdateManager.downloadState.value is UpdateDownloadState.Error }
        recorder.cancel()
        assertEquals(listOf(UpdateDownloadState.Idle, UpdateDownloadState.Error(neutral)), seen)
        assertFalse(File(app.cacheDir, "update-110.apk").exists())
    }

    @Test
    fun heartbeatWithNewerBuildStartsCheck() {
        // The release is published after the start-up check. Enrolling again then makes the
        // heartbeat path, with no button press, reach UpdateAvailable.
        waitFor("проверка при старте") { app.appUpdateManager.state.value == UpdateState.UpToDate }
        Backend.admin("publish", apk, "--version-code", "110", "--version-name", "26.9.0")
        enroll()
        waitFor("проверка по сигналу") { app.appUpdateManager.state.value is UpdateState.UpdateAvailable }
    }
}
