/*
 * Robolectric test of a first launch with no profile. It checks that the three onboarding buttons
 * are shown and that the SIP foreground service is running. It then waits up to ten seconds for
 * the app's update check to leave Idle and Checking.
 */
package ru.ixdario.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixdario.android.core.SipForegroundService
import ru.ixdario.android.update.UpdateState
import ru.ixdario.stubs.host.Host

/** Запуск без профиля. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * order = 0 resets the view model factory before the rule at order = 1 launches MainActivity.
     */
    @get:Rule(order = 0)
    val freshViewModels = TestSupport.freshViewModels

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun withoutProfileShowsOnboardingStartsServiceAndChecksUpdates() {
        rule.onNodeWithText("Сканировать QR-код").assertIsDisplayed()
        rule.onNodeWithText("Ввести код").assertIsDisplayed()
        rule.onNodeWithText("Ручная настройка").assertIsDisplayed()

        Host.runServices()
        assertTrue(Host.isRunning(SipForegroundService::class.java))

        val app = ApplicationProvider.getApplicationContext<TelefoniaApp>()
        // Any later state, including Error, passes, because the test only checks that Idle and
        // Checking are left.
        rule.waitUntil(10_000) { app.appUpdateManager.state.value.let { it != UpdateState.Idle && it != UpdateState.Checking } }
    }
}
