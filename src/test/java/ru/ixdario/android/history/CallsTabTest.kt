/*
 * UI tests for the Calls tab of an enrolled device, run in a tall window so the whole list fits on
 * screen. The outer rule resets the view model factory, enrolls the device and clears history
 * before the inner compose rule launches MainActivity, so each test starts with an empty list.
 * openCallsTab presses Назад and then the clickable Звонки tab. One test inserts five rows spread
 * over today, yesterday and three days ago, then checks grouping, labels, durations and the
 * call-back button. The other checks the empty placeholder.
 */
package ru.ixdario.android.history

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.ixdario.android.MainActivity
import ru.ixdario.android.TestSupport
import ru.ixdario.android.TestSupport.app
import ru.ixdario.android.data.history.CallHistoryEntry
import ru.ixdario.android.data.history.CallHistoryRepository
import ru.ixdario.stubs.host.Host
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Вкладка «Звонки» у подключённого устройства. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class CallsTabTest {
    /**
     * Declared as a getter, so the repository is fetched from app on each access rather than when
     * the test instance is built.
     */
    private val repository get() = CallHistoryRepository.get(app)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            TestSupport.resetViewModelFactory()
            TestSupport.enroll()
            runBlocking { repository.clearAll() }
        }
    }).around(compose)

    private fun openCallsTab() {
        // Waits up to 15 s for a node described as Назад before clicking it; the Calls tab is
        // reached from the screen that button leads to.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Назад")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Назад")).performClick()
        // Text alone is not enough, because Звонки is also rendered as a non-clickable title, as
        // the expected text list below shows.
        compose.onNode(hasText("Звонки") and hasClickAction()).performClick()
    }

    @Test
    fun rowsGroupedWithLabelsDurationAndCallBack() {
        val zone = ZoneId.systemDefault()
        // Builds an epoch-millisecond timestamp at minute 5 of the given hour, a given number of
        // days back in the system zone. For example, day(1, 11) is yesterday at 11:05, shown under
        // Вчера as 11:05.
        val day = { daysAgo: Long, hour: Int -> LocalDate.now(zone).minusDays(daysAgo).atTime(hour, 5).atZone(zone).toInstant().toEpochMilli() }
        val rows = listOf(
            Triple("+79161110001", "OUTGOING" to "COMPLETED", day(0, 9) to 125),
            Triple("+79161110002", "INCOMING" to "MISSED", day(0, 8) to 0),
            Triple("+79161110003", "INCOMING" to "COMPLETED", day(1, 11) to 42),
            Triple("+79161110004", "INCOMING" to "REJECTED", day(1, 10) to 0),
            Triple("+79161110005", "OUTGOING" to "FAILED", day(3, 12) to 0),
        )
        runBlocking {
            // The end time is start plus durationSeconds times 1000. The expected texts show 125 s
            // rendered as 2 мин 5 с and 42 s as 42 с, while the zero-length rows show no duration
            // line.
            for ((number, kind, time) in rows) repository.addCall(
                CallHistoryEntry(callId = "h$number", phoneNumber = number, direction = kind.first, startedAt = time.first,
                    answeredAt = null, endedAt = time.first + time.second * 1000L, durationSeconds = time.second, status = kind.second),
            )
        }
        openCallsTab()
        // Waits for the number of the oldest row, which is listed last, before taking a snapshot
        // of the texts.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("+79161110005")).fetchSemanticsNodes().isNotEmpty() }
        // Rows older than yesterday are grouped under a dd.MM.yyyy date header instead of a word.
        val older = LocalDate.now(zone).minusDays(3).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        val texts = Host.texts(compose)
        assertEquals(
            listOf("Звонки", "Сегодня", "+79161110001", "Исходящий · 09:05", "2 мин 5 с", "+79161110002", "Пропущенный · 08:05",
                "Вчера", "+79161110003", "Входящий · 11:05", "42 с", "+79161110004", "Отклонённый · 10:05",
                older, "+79161110005", "Исходящий (не удался) · 12:05"),
            texts.subList(texts.indexOf("Сегодня") - 1, texts.indexOf("Исходящий (не удался) · 12:05") + 1),
        )

        // Clicks the call-back button inside the row for that number. The test then waits until
        // the engine reports that number as dialed and hangs up, so no call stays active.
        compose.onNode(hasContentDescription("Перезвонить") and hasAnyAncestor(hasText("+79161110003"))).performClick()
        TestSupport.waitFor("набор номера из истории") { TestSupport.engineStatus("dialed").contains("+79161110003") }
        TestSupport.remote("hangup")
        TestSupport.waitFor("звонок завершён") { app.activeCallNumber.value == null }
    }

    @Test
    fun emptyHistoryShowsPlaceholder() {
        openCallsTab()
        compose.onNodeWithText("История пуста").assertExists()
    }
}
