/*
 * Drives the onboarding screens of MainActivity to enroll in three ways: a backend-issued code, a
 * scanned QR link, or manual server settings. The scanner is not run for real. `scan` captures the
 * intent it would start, and `scanned` feeds a chosen result back to the activity. `enrolled` then
 * checks the stored profile and secret, and that SIP registration has started.
 */
package ru.ixdario.android.enrollment

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixdario.android.MainActivity
import ru.ixdario.android.QrScannerActivity
import ru.ixdario.android.TestSupport
import ru.ixdario.android.TestSupport.app
import ru.ixdario.android.core.model.ConnectionState
import ru.ixdario.android.core.storage.SecretStore
import ru.ixdario.android.universal.ProfileStore
import ru.ixdario.android.universal.WorkProfile
import ru.ixdario.stubs.host.Backend
import ru.ixdario.stubs.host.Host

/** Вход по коду, по QR и ручная настройка через экраны MainActivity. */
@RunWith(RobolectricTestRunner::class)
class EnrollmentTest {
    /**
     * Order 0 so that fresh view models are in place before the activity rule creates
     * MainActivity.
     */
    @get:Rule(order = 0)
    val freshViewModels = TestSupport.freshViewModels

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Finds the editable node that shows the given label.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * Waits up to 30 seconds for the main screen. It then checks the stored username and password,
     * and that the engine is registering or registered with that username in its AOR.
     */
    private fun enrolled(username: String, password: String): WorkProfile {
        Host.runServices()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Главная").fetchSemanticsNodes().isNotEmpty() }
        val profile = ProfileStore.loadProfile(app)!!
        assertEquals(username, profile.sip.username)
        assertEquals(password, String(SecretStore.loadSipPassword(app)))
        TestSupport.waitFor("регистрация SIP") {
            app.stateMachine.state.value in setOf(ConnectionState.REGISTERING, ConnectionState.REGISTERED)
        }
        assertTrue(TestSupport.engineStatus("aor").contains(username))
        return profile
    }

    /**
     * Presses the scan button and returns the intent that the activity started for a result.
     */
    private fun scan(): Intent {
        rule.onNodeWithText("Сканировать QR-код").performClick()
        return shadowOf(rule.activity).nextStartedActivityForResult.intent
    }

    private fun scanned(intent: Intent, resultCode: Int, data: Intent?) {
        shadowOf(rule.activity).receiveResult(intent, resultCode, data)
        rule.waitForIdle()
    }

    @Test
    fun codeFromBackendLeadsToMainScreen() {
        // Spaces around the entered code must be ignored. Success must store a device credential
        // and lead the backend to record a heartbeat and an inventory upload.
        val code = TestSupport.issueCode("--username", "2101", "--secret", "s2101")
        rule.onNodeWithText("Ввести код").performClick()
        field("Код").performTextInput(" $code ")
        rule.onNodeWithText("Подключить").performClick()
        val profile = enrolled("2101", "s2101")
        assertTrue(String(SecretStore.loadDeviceCredential(app)).isNotEmpty())
        TestSupport.waitFor("heartbeat и inventory") {
            val device = JSONObject(Backend.admin("show")).getJSONObject("devices").getJSONObject(profile.deviceId)
            !device.isNull("last_heartbeat") && device.getInt("inventory_count") > 0
        }
    }

    @Test
    fun blankCodeIsNotSentAndWrongCodeShowsMappedMessage() {
        rule.onNodeWithText("Ввести код").performClick()
        rule.onNodeWithText("Подключить").assertIsNotEnabled()
        field("Код").performTextInput("   ")
        rule.onNodeWithText("Подключить").assertIsNotEnabled()
        field("Код").performTextInput("NOSUCHCODE")
        rule.onNodeWithText("Подключить").performClick()
        rule.waitUntil(15_000) {
            rule.onAllNodesWithText("Код не принят. Проверьте код или запросите новый").fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("Код подключения").assertIsDisplayed()
        assertNull(ProfileStore.loadProfile(app))
    }

    @Test
    fun scannedQrEnrollsAndMalformedQrKeepsOnboarding() {
        val code = TestSupport.issueCode("--username", "2102", "--secret", "s2102")
        val qr = { link: String -> Intent().putExtra(QrScannerActivity.EXTRA_VALUE, link) }
        // A plain-http link is rejected: onboarding stays on screen and no profile is stored. The
        // same link over https then enrolls.
        scanned(scan(), Activity.RESULT_OK, qr("http://connect.voip-service.example/e?token=$code"))
        rule.onNodeWithText("Сканировать QR-код").assertIsDisplayed()
        assertNull(ProfileStore.loadProfile(app))
        scanned(scan(), Activity.RESULT_OK, qr("https://connect.voip-service.example/e?token=$code"))
        enrolled("2102", "s2102")
    }

    @Test
    fun scannerEnterCodeOpensCodeScreen() {
        // Runs the real scanner with the captured intent. Its enter-code button must finish it,
        // and its result fed back to MainActivity must open the code screen.
        val intent = scan()
        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java, intent).setup().get()
        val buttons = ArrayList<View>()
        scanner.window.decorView.findViewsWithText(buttons, "Ввести код", View.FIND_VIEWS_WITH_TEXT)
        buttons.single().performClick()
        assertTrue(scanner.isFinishing)
        scanned(intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        rule.onNodeWithText("Код подключения").assertIsDisplayed()
    }

    @Test
    fun manualSetupStoresLocalProfileAndRegisters() {
        rule.onNodeWithText("Ручная настройка").performClick()
        field("Сервер").performTextInput("sip.local.example")
        field("Логин").performTextInput("2103")
        field("Пароль").performTextInput("s2103")
        rule.onNodeWithText("Подключить").performClick()
        assertEquals("manual", enrolled("2103", "s2103").localProfileId)
    }
}
