/*
 * Tests the device heartbeat, revocation, full reset and ApiEndpointResolver URL rules against the
 * stub backend and a local HTTP server. Devices are enrolled directly through EnrollmentManager or
 * through the code screen. `resetThenOnboarding` checks that every reset path clears the same set
 * of data: the service, profile, flags, secrets and call history. The heartbeat manager is stopped
 * after each test.
 */
package ru.ixdario.android.device

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixdario.android.MainActivity
import ru.ixdario.android.TestSupport
import ru.ixdario.android.TestSupport.app
import ru.ixdario.android.TestSupport.waitFor
import ru.ixdario.android.core.SipForegroundService
import ru.ixdario.android.core.storage.SecretStore
import ru.ixdario.android.core.storage.SipConfigStore
import ru.ixdario.android.data.history.CallHistoryRepository
import ru.ixdario.android.universal.ApiEndpointResolver
import ru.ixdario.android.universal.ApiProfile
import ru.ixdario.android.universal.DeviceApiClient
import ru.ixdario.android.universal.EnrollmentManager
import ru.ixdario.android.universal.EnrollmentResult
import ru.ixdario.android.universal.HeartbeatResult
import ru.ixdario.android.universal.ProfileStore
import ru.ixdario.android.universal.WorkProfile
import ru.ixdario.stubs.host.Backend
import ru.ixdario.stubs.host.Host
import java.net.InetSocketAddress

/** Heartbeat, отзыв и сброс; правила ApiEndpointResolver. */
@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {
    /**
     * Order 0 so that fresh view models are in place before the activity rule creates
     * MainActivity.
     */
    @get:Rule(order = 0)
    val freshViewModels = TestSupport.freshViewModels

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Stops the heartbeat so it does not keep running into the next test.
     */
    @After
    fun stopHeartbeat() = app.heartbeatManager.stop()

    /**
     * Enrolls against the production base with a backend-issued code, passing any extra issue
     * options through. The cast throws if enrollment did not succeed, which fails the test.
     */
    private fun claim(vararg options: String): WorkProfile =
        (runBlocking { EnrollmentManager(app).enroll(ApiEndpointResolver.PRODUCTION_API_BASE, TestSupport.issueCode(*options)) }
            as EnrollmentResult.Success).profile

    private fun shown(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Precondition: the service is running and history has a row. After `press`, the onboarding
     * screen must show and everything must be cleared: service, profile, revoked and provisioned
     * flags, both secrets and history.
     */
    private fun resetThenOnboarding(press: () -> Unit) {
        Host.runServices()
        assertTrue(Host.isRunning(SipForegroundService::class.java))
        val history = CallHistoryRepository.get(app)
        app.callHistoryRecorder.onCallStarted("c1", "100", "100", "OUTGOING", "p")
        waitFor("строка истории") { runBlocking { history.observeHistory().first() }.isNotEmpty() }
        press()
        shown("Ввести код")
        // Runs services again so the stop request is processed before checking that the service is
        // down.
        Host.runServices()
        assertFalse(Host.isRunning(SipForegroundService::class.java))
        assertNull(ProfileStore.loadProfile(app))
        assertFalse(ProfileStore.isRevoked(app) || SipConfigStore.isProvisioned(app))
        // Joins both secrets, so the single comparison fails if either one still holds data.
        assertEquals("", String(SecretStore.loadSipPassword(app)) + String(SecretStore.loadDeviceCredential(app)))
        waitFor("история очищена") { runBlocking { history.observeHistory().first() }.isEmpty() }
    }

    @Test
    fun heartbeatStoresServerDialingCountry() {
        val profile = claim("--country", "KZ")
        // Clearing the stored country first means only the heartbeat response can put KZ back.
        ProfileStore.updateDialingCountryIso(app, null)
        app.registerProfile(profile)
        waitFor("страна из heartbeat") { ProfileStore.loadProfile(app)?.sip?.dialingCountryIso == "KZ" }
        assertFalse(app.revoked.value)
        // Updating the country while revoked must report success and leave the revoked flag set.
        // The flag is cleared at the end so later tests start unrevoked.
        ProfileStore.setRevoked(app, true)
        assertTrue(ProfileStore.updateDialingCountryIso(app, "RU"))
        assertTrue(ProfileStore.isRevoked(app))
        ProfileStore.setRevoked(app, false)
    }

    @Test
    fun revokedDeviceShowsRevokedScreenAndButtonResets() {
        val profile = claim()
        // Revoked on the backend before registering, so the first heartbeat after registration
        // reports revocation.
        Backend.admin("revoke", profile.deviceId)
        app.registerProfile(profile)
        shown("Доступ отозван")
        assertTrue(ProfileStore.isRevoked(app))
        resetThenOnboarding { rule.onNodeWithText("Ввести AccessKey заново").performClick() }
    }

    private fun enterCode(username: String) {
        rule.onNodeWithText("Ввести код").performClick()
        rule.onNode(hasSetTextAction() and hasText("Код")).performTextInput(TestSupport.issueCode("--username", username))
        rule.onNodeWithText("Подключить").performClick()
    }

    @Test
    fun settingsResetClearsEverythingThenNewCodeRegistersAndRings() {
        // Enrolls as 2401 from the UI, leaves the telephony setup screen and resets from Settings.
        // This checks the settings reset path against the same expectations as revocation.
        enterCode("2401")
        shown("Настройка телефонии")
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onNodeWithText("Настройки").performClick()
        resetThenOnboarding { rule.onNodeWithText("Сбросить данные подключения").performScrollTo().performClick() }

        // A new code after the reset must register as 2402. It must also receive a call, which
        // ends as MISSED when the caller hangs up.
        enterCode("2402")
        shown("Главная")
        Host.runServices()
        assertTrue(Host.isRunning(SipForegroundService::class.java))
        rule.onNodeWithText("Главная").performClick()
        shown("Подключено")
        assertTrue(TestSupport.engineStatus("aor").contains("2402"))
        assertEquals("ok", TestSupport.remote("incoming 5552402"))
        shown("Входящий звонок")
        TestSupport.remote("hangup")
        waitFor("пропущенный") {
            runBlocking { CallHistoryRepository.get(app).observeHistory().first() }.firstOrNull()?.status == "MISSED"
        }
    }

    @Test
    fun trustedHost401RevokesOtherHostAndMalformedBodyDoNot() {
        // Mutable so the handler's reply can change between requests without restarting the
        // server.
        var reply = 401 to ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = reply.second.toByteArray()
            // A length of -1 tells HttpServer there is no body, which is what an empty reply
            // needs. Otherwise the exact byte count is sent.
            ex.sendResponseHeaders(reply.first, body.size.toLong().takeIf { it > 0 } ?: -1)
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val beat = { url: String ->
            runBlocking {
                // The trusted flag comes from the URL itself. Every call sends the credential
                // "wrong", so the server always rejects it.
                DeviceApiClient().heartbeat(url, ApiEndpointResolver.isTrustedProductionUrl(url), "d", "wrong", false, null, "26.8.10", 1)
            }
        }
        try {
            // A 401 for the heartbeat URL built from `debugBase()` must come back as Revoked.
            assertEquals(HeartbeatResult.Revoked, beat(ApiEndpointResolver.heartbeatEndpoint(null, ApiEndpointResolver.debugBase())))
            val local = "http://127.0.0.1:${server.address.port}/api/v1/devices/heartbeat"
            // The same 401 from the local server must only give AuthFailed, not Revoked.
            assertTrue(beat(local) is HeartbeatResult.AuthFailed)
            // A 200 response whose body is HTML must be treated as ServerError.
            reply = 200 to "<html>ok</html>"
            assertTrue(beat(local) is HeartbeatResult.ServerError)
        } finally {
            // Stops without delay and frees the port whatever the assertions did.
            server.stop(0)
        }
    }

    @Test
    fun endpointResolverRules() {
        val base = ApiEndpointResolver.PRODUCTION_API_BASE
        val profile = claim()
        // Builds the heartbeat URL from a profile whose API path is `path`, with a debug base also
        // supplied.
        val hb = { path: String -> ApiEndpointResolver.heartbeatEndpoint(profile.copy(api = ApiProfile(path, "")), "https://dbg.example/") }
        assertEquals("https://dbg.example/api/v1/devices/heartbeat", ApiEndpointResolver.heartbeatEndpoint(null, "https://dbg.example/"))
        // Worked cases: a blank path falls back to the default path. A relative path is appended
        // to the production base. A full URL under the production base is kept. Another host, or
        // plain http, falls back to the default.
        assertEquals("$base/api/v1/devices/heartbeat", hb(" "))
        assertEquals("$base/custom/hb", hb("/custom/hb"))
        assertEquals("$base/x/hb", hb("$base/x/hb"))
        assertEquals("$base/api/v1/devices/heartbeat", hb("https://other.example/hb"))
        assertEquals("$base/api/v1/devices/heartbeat", hb("http://connect.voip-service.example/hb"))
        assertEquals("$base/api/v1/devices/config", ApiEndpointResolver.configEndpoint(profile, "https://dbg.example"))
        // Trust is refused for a host that only starts with the production host, for http, and for
        // a URL that cannot be parsed.
        assertFalse(ApiEndpointResolver.isTrustedProductionUrl("https://connect.voip-service.example.other.example/"))
        assertFalse(ApiEndpointResolver.isTrustedProductionUrl("http://connect.voip-service.example/"))
        assertFalse(ApiEndpointResolver.isTrustedProductionUrl("https://bad host/"))
        // The debug base is used for enrollment only when the flag is passed. Otherwise the
        // production base is used.
        assertEquals("https://dbg.example", ApiEndpointResolver.enrollmentBase("https://dbg.example", true))
        assertEquals(base, ApiEndpointResolver.enrollmentBase("https://dbg.example"))
    }
}
