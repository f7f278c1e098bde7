/*
 * Robolectric UI tests of the home screen, settings and setup check for an enrolled device. The
 * rule chain runs setup before the compose rule starts MainActivity. Setup resets the view model
 * factory, clears call history and enrolls the device, disabling outgoing and callback for tests
 * whose name contains FlagsOff. Unless the name contains setupCheck, it also marks the setup
 * wizard acknowledged so the wizard does not open on its own. Helpers find and await nodes by
 * exact text, read the text next to a label in the flattened screen text list, and create a missed
 * call so a history row exists.
 */
package ru.ixdario.android.screens

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixdario.android.MainActivity
import ru.ixdario.android.TestSupport
import ru.ixdario.android.TestSupport.app
import ru.ixdario.android.data.history.CallHistoryRepository
import ru.ixdario.android.dial.UiPersistStore
import ru.ixdario.android.ui.navigation.AppTab
import ru.ixdario.android.update.AppVersionManifest
import ru.ixdario.android.update.UpdateState
import ru.ixdario.stubs.host.Host

/** Главная, настройки и проверка настройки у зарегистрированного устройства. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, d ->
        object : Statement() {
            override fun evaluate() {
                TestSupport.resetViewModelFactory()
                runBlocking { CallHistoryRepository.get(app).clearAll() }
                if ("FlagsOff" in d.methodName) TestSupport.enroll("--disable", "outgoing,callback") else TestSupport.enroll()
                if ("setupCheck" !in d.methodName) UiPersistStore.setSetupWizardAcknowledged(true)
                base.evaluate()
            }
        }
    }).around(rule)

    private fun text(s: String) = rule.onNodeWithText(s)
    private fun shown(s: String) = rule.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 10 s until at least one node has exactly this text.
     */
    private fun await(s: String) = rule.waitUntil(10_000) { shown(s) }

    /**
     * Starts an incoming call through the remote control and waits until the app tracks it. It
     * hangs up without answering, then waits for the number to appear on screen.
     */
    private fun missedCall(number: String) {
        TestSupport.remote("incoming $number")
        TestSupport.waitFor("входящий") { app.activeCallNumber.value != null }
        TestSupport.remote("hangup")
        await(number)
    }

    @Test
    fun homeShowsStateSwitchesTabsAndCallsBack() {
        await("Подключено")
        text("Позвонить").performClick()
        await("Введите номер")
        text("Главная").performClick()
        text("История").performClick()
        await("История пуста")
        // The selected tab is persisted, and the recreate below checks that the Calls tab is still
        // shown afterwards.
        assertEquals(AppTab.CALLS, UiPersistStore.loadTab())
        rule.activityRule.scenario.recreate()
        await("История пуста")

        text("Главная").performClick()
        missedCall("5551234")
        // History was cleared before the test, so the first call-back button belongs to the missed
        // call just made.
        rule.onAllNodesWithContentDescription("Перезвонить")[0].performClick()
        TestSupport.waitFor("исходящий") { TestSupport.engineStatus("state") == "outgoing" }
        TestSupport.remote("hangup")
    }

    @Test
    fun homeWithFlagsOffDisablesCallAndCallBack() {
        await("Подключено")
        // With outgoing and callback disabled, the call button is disabled, no call-back button is
        // rendered and the history row itself is not enabled.
        text("Позвонить").assertIsNotEnabled()
        missedCall("5559876")
        assertTrue(rule.onAllNodesWithContentDescription("Перезвонить").fetchSemanticsNodes().isEmpty())
        text("5559876").assertIsNotEnabled()
    }

    @Test
    fun settingsShowsVersionAndUpdateStates() {
        await("Подключено")
        text("Настройки").performClick()
        text("26.8.10 (109)").assertExists()
        // near(label, 1) reads the text that follows each label, here the status shown for
        // connection and internet.
        assertEquals(listOf("● Работает", "● Работает"), listOf(near("Подключение", 1), near("Интернет", 1)))
        await("Проверить ещё раз")
        text("У вас актуальная версия — обновлений не требуется").assertExists()
        val seen = mutableListOf<UpdateState>()
        // Collects on an unconfined scope so each emission is recorded as it happens. The state
        // flow first replays the current UpToDate, so three entries mean Checking and a new
        // UpToDate have followed.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { app.appUpdateManager.state.collect { seen += it } }
        text("Проверить ещё раз").performScrollTo().performClick()
        TestSupport.waitFor("повторная проверка") { seen.size == 3 }
        job.cancel()
        assertEquals(listOf(UpdateState.UpToDate, UpdateState.Checking, UpdateState.UpToDate), seen)

        // Starting an update from this manifest ends in the neutral error text and a Проверить
        // обновления button; pressing it re-checks and returns to the up-to-date view.
        app.startAppUpdate(AppVersionManifest(latestVersionCode = 110, apkUrl = "https://updates.example/none.apk"))
        await("Проверить обновления")
        text("Не удалось проверить обновление. Попробуйте позже.").assertExists()
        text("Проверить обновления").performScrollTo().performClick()
        await("Проверить ещё раз")
    }

    @Test
    fun setupCheckFollowsCheckerShowsOnceAndOpensSettings() {
        await("Настройка телефонии")
        // near(label, -1) reads the text before the label, which is the ✗ or ✓ mark of that setup
        // step.
        assertEquals("✗", near("Микрофон", -1))
        // After the grant, Обновить re-runs the check, and the test waits for the mark to turn ✓.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        text("Обновить").performScrollTo().performClick()
        rule.waitUntil(10_000) { near("Микрофон", -1) == "✓" }
        assertEquals("✗", near("Работа в фоне", -1))
        // In screen order, the three Разрешить buttons open settings for this package: app
        // details, the battery optimization exemption and full-screen intent access.
        listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).forEachIndexed { i, action ->
            rule.onAllNodesWithText("Разрешить")[i].performScrollTo().performClick()
            val intent = shadowOf(rule.activity).nextStartedActivity
            assertEquals(action to "package:${app.packageName}", intent.action to intent.dataString)
        }
        // Готово stays disabled while steps are pending. Leaving with Назад still stores the
        // acknowledgement, so after recreate the wizard does not open by itself but can be
        // reopened from Настройки.
        text("Готово").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Назад").performScrollTo().performClick()
        assertTrue(UiPersistStore.isSetupWizardAcknowledged())
        rule.activityRule.scenario.recreate()
        await("Главная")
        assertFalse(shown("Настройка телефонии"))
        text("Настройки").performClick()
        text("Проверить настройки").performScrollTo().performClick()
        await("Настройка телефонии")
    }

    /**
     * Returns the text that lies step positions after the first occurrence of label in the
     * screen's text list, or before it when step is negative.
     */
    private fun near(label: String, step: Int) = Host.texts(rule).let { it[it.indexOf(label) + step] }
}
