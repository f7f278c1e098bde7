/*
 * Exercises the whole calling flow under Robolectric, driving the Compose UI and controlling the
 * stub SIP engine through `remote` commands and `engineStatus` queries. Each test starts already
 * enrolled and registered: the order-0 rule finishes setup before the order-1 rule launches
 * MainActivity. The tests check outcomes in several places: connection state, notifications,
 * toasts, audio routing and call history rows. `awaitState` waits for the engine flow and the
 * state machine to agree. History checks ignore rows that started before this test instance was
 * created.
 */
package ru.ixdario.android.calls

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telecom.TelecomManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import ru.ixdario.android.MainActivity
import ru.ixdario.android.TestSupport
import ru.ixdario.android.TestSupport.app
import ru.ixdario.android.TestSupport.engineStatus
import ru.ixdario.android.TestSupport.enroll
import ru.ixdario.android.TestSupport.remote
import ru.ixdario.android.TestSupport.waitFor
import ru.ixdario.android.core.SipForegroundService
import ru.ixdario.android.core.model.ConnectionState
import ru.ixdario.android.core.model.ConnectionState.CALL_ACTIVE
import ru.ixdario.android.core.model.ConnectionState.CALL_RINGING
import ru.ixdario.android.core.model.ConnectionState.ERROR
import ru.ixdario.android.core.model.ConnectionState.REGISTERED
import ru.ixdario.android.data.history.CallHistoryEntry
import ru.ixdario.android.data.history.CallHistoryRepository
import ru.ixdario.android.dial.UiPersistStore
import ru.ixdario.android.universal.WorkProfile
import ru.ixdario.stubs.host.Host

/** Регистрация, исходящие и входящие звонки, управление звонком, смена сети. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CallsTest {
    /**
     * Assigned by the enrollment rule before any test body runs. The registration test
     * re-registers with this same profile after arming refusals.
     */
    private lateinit var profile: WorkProfile
    /**
     * Captured when JUnit creates the instance for a test, before the rule enrolls.
     * `awaitLastCall` rejects older rows, so a matching status left by an earlier test cannot
     * satisfy it.
     */
    private val since = System.currentTimeMillis()

    /**
     * Order 0 wraps the compose rule. The activity is therefore created only after this statement
     * has enrolled and registration is complete.
     */
    @get:Rule(order = 0)
    val enrolled = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                TestSupport.resetViewModelFactory()
                // A service left over from a previous test may still hold a call. Hanging it up
                // first lets the new test start from an idle, registered state.
                if (Host.isRunning(SipForegroundService::class.java)) remote("hangup")
                profile = enroll()
                // Set before `base.evaluate()`, which means before MainActivity is launched by the
                // inner rule.
                UiPersistStore.setSetupWizardAcknowledged(true)
                awaitState(REGISTERED)
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Requires both the engine's state flow and the state machine to report the same state. A test
     * therefore never continues while the two disagree.
     */
    private fun awaitState(state: ConnectionState) =
        waitFor("$state") { app.sipRuntime.engine.state.value == state && app.stateMachine.current() == state }

    /**
     * Takes one snapshot of the history flow and returns its first row, or null when history is
     * empty. The tests treat that first row as the latest call.
     */
    private fun lastCall(): CallHistoryEntry? =
        runBlocking { CallHistoryRepository.get(app).observeHistory().first() }.firstOrNull()

    /**
     * Matches only a head row with this status whose `startedAt` is not before `since`.
     */
    private fun awaitLastCall(status: String) =
        waitFor("звонок $status") { lastCall()?.let { it.status == status && it.startedAt >= since } == true }

    /**
     * Waits up to 5 seconds. Only the most recent toast is compared, so a toast replaced by a
     * newer one no longer matches.
     */
    private fun awaitToast(text: String) = rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Collects the `android.text` extra of every posted notification. If that extra is absent,
     * `toString()` on null yields the string "null" rather than throwing.
     */
    private fun notificationTexts() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getCharSequence("android.text").toString() }

    @Test
    fun registrationShowsOnHomeAndNotificationAndFallsBackOnlyOnTransportRefusal() {
        // Registration must show in three places: the home screen label, the engine's `registered`
        // flag and the foreground notification text.
        rule.onNodeWithText("Подключено").assertExists()
        assertEquals("1", engineStatus("registered"))
        waitFor("уведомление службы") { "Подключено — готово к приёму звонков" in notificationTexts() }

        // A transport-level refusal ("connection refused") must make the app retry on the fallback
        // host at port 443 and still reach REGISTERED.
        remote("refuse-register connection refused")
        app.registerProfile(profile)
        waitFor("регистрация на 443") { engineStatus("aor").endsWith("@sip443.voiceprovider.example:443") }
        awaitState(REGISTERED)

        // A SIP 403 is not a transport refusal, so no fallback may follow: the state goes to ERROR
        // and the AOR stays on the primary host at 5061.
        remote("refuse-register 403 Forbidden")
        app.registerProfile(profile)
        awaitState(ERROR)
        // Waiting 300 ms and checking ERROR again shows the state stays in ERROR. It does not move
        // on to a later fallback attempt.
        Thread.sleep(300)
        awaitState(ERROR)
        assertTrue(engineStatus("aor").endsWith("@sip.voiceprovider.example:5061"))
        rule.onNodeWithText("Ошибка подключения").assertExists()

        // Dialing while in ERROR must fail at once. History records FAILED and the user sees a
        // toast.
        rule.onNodeWithText("Набор").performClick()
        "89991234567".forEach { rule.onNodeWithText("$it").performClick() }
        rule.onNodeWithContentDescription("Позвонить").performClick()
        awaitLastCall("FAILED")
        awaitToast("Не удалось начать вызов")
    }

    @Test
    fun outgoingCallFromDialerWithInCallControls() {
        // Two communication devices are offered, earpiece and speaker. Choosing the speaker later
        // must route audio to this exact device object.
        val audio = app.getSystemService(AudioManager::class.java)!!
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        shadowOf(audio).setAvailableCommunicationDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), speaker))
        rule.onNodeWithText("Набор").performClick()
        "89991234567".forEach { rule.onNodeWithText("$it").performClick() }
        rule.onNodeWithContentDescription("Позвонить").performClick()
        // The local-format number is normalized before dialing. For example, 89991234567 becomes
        // sip:+79991234567 at the provider host on port 5061.
        waitFor("набор") { engineStatus("dialed") == "sip:+79991234567@sip.voiceprovider.example:5061" }
        awaitLastCall("RINGING")
        assertEquals("OUTGOING", lastCall()!!.direction)
        // The remote side answers. Only then does the state reach CALL_ACTIVE and the in-call
        // screen show the normalized number.
        remote("answer")
        awaitState(CALL_ACTIVE)
        rule.onNodeWithText("+79991234567").assertExists()

        rule.onNodeWithContentDescription("Микрофон").performClick()
        rule.onNodeWithContentDescription("Клавиатура").performClick()
        // More than one node shows "5" at this point, so the last one is chosen.
        rule.onAllNodesWithText("5").onLast().performClick()
        rule.onNodeWithContentDescription("Телефон").performClick()
        rule.onNodeWithText("Динамик").performClick()
        // All three controls are checked together through engine status: mute flag, sent DTMF
        // digits and selected device id.
        waitFor("микрофон, DTMF, динамик") {
            engineStatus("muted") == "1" && engineStatus("digits") == "5" && engineStatus("device") == "${speaker.id}"
        }
        // `device()` sets each id equal to its type, so the expected id is known.
        assertEquals(speaker, audio.communicationDevice)
        val headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        // Adding a wired headset and broadcasting a plug event must move routing from the speaker
        // to the headset.
        shadowOf(audio).addAvailableCommunicationDevice(headset, true)
        Host.broadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1))
        waitFor("гарнитура") { engineStatus("device") == "${headset.id}" }
        assertEquals(headset, audio.communicationDevice)

        // A second outgoing call during an active one must be refused with a toast and leave the
        // current call alone.
        app.startOutgoingCall("+79990000000")
        awaitToast("Уже идёт звонок — завершите его перед новым вызовом")
        // Keeps the call up for a second so the completed row records a positive
        // `durationSeconds`.
        Thread.sleep(1000)
        rule.onNodeWithContentDescription("Завершить").performClick()
        awaitLastCall("COMPLETED")
        assertTrue(lastCall()!!.durationSeconds > 0)
        awaitState(REGISTERED)

        // Telecom отказал в звонке (PhoneAccount снят системой): набор идёт без него.
        val telecom = app.getSystemService(TelecomManager::class.java)!!
        // Removing every registered PhoneAccount makes the Telecom path unavailable. The call must
        // still be dialed directly through the engine.
        shadowOf(telecom).allPhoneAccountHandles.forEach(telecom::unregisterPhoneAccount)
        app.startOutgoingCall("+79990000000")
        waitFor("набор без Telecom") { engineStatus("dialed") == "sip:+79990000000@sip.voiceprovider.example:5061" }
        remote("hangup")
        awaitState(REGISTERED)
    }

    /**
     * Builds an AudioDeviceInfo and uses reflection to write its type into the port handle's
     * `mId`. This gives each type a distinct, known id. Two devices of the same type would share
     * an id.
     */
    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(it, "mPort"), "mHandle"), "mId", type)
    }

    @Test
    fun incomingCallRingsAndEndsCompletedRejectedOrMissed() {
        // The remote side sends an incoming call. The test then waits for the ringing screen text
        // and for a notification carrying the caller's number.
        remote("incoming +79991234567")
        rule.waitUntil(5_000) { "Входящий звонок" in Host.texts(rule) }
        waitFor("уведомление о звонке") { "+79991234567" in notificationTexts() }
        awaitState(CALL_RINGING)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one notification may carry a full-screen intent. `single` fails the test if
        // there are none or several.
        val fullScreen = notifications.single { it.fullScreenIntent != null }.fullScreenIntent
        // Уведомление службы перестраивается при каждой смене состояния: его PendingIntent не должен
        // совпадать с полноэкранным, иначе id звонка из него пропадает.
        assertTrue(notifications.none { it.contentIntent === fullScreen })
        // The full-screen intent must carry the current call id as `incoming_call_id`.
        assertEquals(app.activeCallId, shadowOf(fullScreen).savedIntent.getStringExtra("incoming_call_id"))
        rule.onNodeWithContentDescription("Принять").performClick()
        awaitState(CALL_ACTIVE)
        rule.onNodeWithContentDescription("Завершить").performClick()
        awaitLastCall("COMPLETED")
        assertEquals("INCOMING", lastCall()!!.direction)

        // Declining a ringing call is recorded as REJECTED.
        remote("incoming +79991234567")
        awaitState(CALL_RINGING)
        rule.onNodeWithContentDescription("Отклонить").performClick()
        awaitLastCall("REJECTED")

        // When the caller hangs up before anyone answers, the call is recorded as MISSED.
        remote("incoming +79991234567")
        awaitState(CALL_RINGING)
        remote("hangup")
        awaitLastCall("MISSED")
    }

    @Test
    fun networkTypeChangeReregisters() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Replaces the active network's capabilities with a single transport plus INTERNET. This
        // simulates a change of network type.
        fun switchTo(transport: Int) = shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(transport)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            },
        )
        switchTo(NetworkCapabilities.TRANSPORT_WIFI)
        // The network monitor must report `wifi`, and registration must still hold afterwards.
        waitFor("wifi") { app.networkMonitor.networkType.value == "wifi" }
        awaitState(REGISTERED)
        // With refusals armed, the switch to cellular leads to ERROR. That only happens if the
        // network change triggered a fresh registration.
        remote("refuse-register 403 Forbidden")
        switchTo(NetworkCapabilities.TRANSPORT_CELLULAR)
        awaitState(ERROR)
    }
}
