/*
 * Checks how a call's final status is chosen and how the history repository closes out rows. The
 * first test calls CallFinalStatus.resolve directly. The second seeds a cleared repository with
 * rows in mixed states and finalizes each one. It then reads the history flow once and compares
 * status, end time and duration. Last, it sends the recorder's start and end events for a call
 * rejected at once and checks that a REJECTED row results.
 */
package ru.ixdario.android.history

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixdario.android.TestSupport.app
import ru.ixdario.android.TestSupport.waitFor
import ru.ixdario.android.data.history.CallFinalStatus
import ru.ixdario.android.data.history.CallHistoryEntry
import ru.ixdario.android.data.history.CallHistoryRepository

/** Итоговый статус звонка: правило CallFinalStatus и завершение записи истории. */
@RunWith(RobolectricTestRunner::class)
class CallFinalStatusTest {
    @Test
    fun explicitStatusWinsElseAnswerTimeDecides() {
        // An answer time of zero still counts as answered; only null gives MISSED. An explicit
        // status is returned even when an answer time is present.
        assertEquals("COMPLETED", CallFinalStatus.resolve(0L, null))
        assertEquals("MISSED", CallFinalStatus.resolve(null, null))
        assertEquals("REJECTED", CallFinalStatus.resolve(5L, "REJECTED"))
        assertEquals("FAILED", CallFinalStatus.resolve(null, "FAILED"))
    }

    @Test
    fun finalizeKeepsTerminalRowsAndResolvesOthers() = runBlocking {
        val repository = CallHistoryRepository.get(app)
        repository.clearAll()
        // Each entry pairs the seeded row (call id, starting status, answer time) with the status
        // passed to finalizeCall and the status expected afterwards. The done and missed rows show
        // that a row already in a terminal state keeps it even when another status is passed.
        val rows = listOf(
            Triple("answered", "ACTIVE", 2_000L) to (null to "COMPLETED"),
            Triple("unanswered", "RINGING", null) to (null to "MISSED"),
            Triple("failed-dial", "ACTIVE", 2_000L) to ("FAILED" to "FAILED"),
            Triple("done", "COMPLETED", 2_000L) to ("FAILED" to "COMPLETED"),
            Triple("missed", "MISSED", null) to ("COMPLETED" to "MISSED"),
            Triple("rejected", "REJECTED", null) to (null to "REJECTED"),
            Triple("failed", "FAILED", null) to ("COMPLETED" to "FAILED"),
        )
        for ((row, _) in rows) {
            repository.addCall(CallHistoryEntry(callId = row.first, phoneNumber = "+79161234567", direction = "INCOMING",
                startedAt = 1_000L, answeredAt = row.third, endedAt = null, durationSeconds = 0, status = row.second))
        }
        for ((row, outcome) in rows) repository.finalizeCall(row.first, 9_000L, 8, outcome.first)
        // Finalizing an id that has no row must not create one, since the size check below counts
        // only the seeded rows.
        repository.finalizeCall("unknown", 9_000L, 8, "COMPLETED")

        val stored = repository.observeHistory().first().associateBy { it.callId }
        assertEquals(rows.size, stored.size)
        for ((row, outcome) in rows) {
            val entry = stored.getValue(row.first)
            // Only rows that started in a non-terminal state get end time 9000 and duration 8.
            // Terminal rows keep the null end time and zero duration they were inserted with.
            val changed = row.second !in setOf("COMPLETED", "MISSED", "REJECTED", "FAILED")
            assertEquals(row.first, outcome.second, entry.status)
            assertEquals(row.first, if (changed) 9_000L else null, entry.endedAt)
            assertEquals(row.first, if (changed) 8 else 0, entry.durationSeconds)
        }
        // Вставка с тем же id заменяет строку (REPLACE).
        repository.addCall(stored.getValue("done").copy(phoneNumber = "+79160000000"))
        assertEquals("+79160000000", repository.observeHistory().first().single { it.callId == "done" }.phoneNumber)

        // Звонок, отклонённый сразу после начала: завершение не обгоняет вставку.
        app.callHistoryRecorder.onCallStarted("quick", "+79161234567", "+79161234567", "INCOMING", "p")
        app.callHistoryRecorder.onCallEnded("quick", "REJECTED")
        // The end event follows the start at once, so waitFor polls until a REJECTED row for quick
        // exists instead of reading once.
        waitFor("быстрый звонок") { runBlocking { repository.observeHistory().first() }.any { it.callId == "quick" && it.status == "REJECTED" } }
    }
}
