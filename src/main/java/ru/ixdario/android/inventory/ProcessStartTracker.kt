/*
 * Captures the process start lazily, on the first call to either accessor, by reading wall-clock
 * and monotonic time together under a lock. Start time and uptime are then reported from that
 * snapshot. resetForTest swaps the clock and clears the snapshot, so the next accessor call
 * captures a new one.
 */
package ru.ixdario.android.inventory

import android.os.SystemClock

/**
 * Хранит момент старта процесса, фиксируемый при первом обращении.
 *
 * Аптайм считается по монотонным часам. Инициализация ленивая.
 */
object ProcessStartTracker {

    interface Clock {
        fun wallClockMillis(): Long
        fun monotonicMillis(): Long
    }

    private val realClock = object : Clock {
        override fun wallClockMillis(): Long = System.currentTimeMillis()

        override fun monotonicMillis(): Long = SystemClock.elapsedRealtime()
    }

    @Volatile
    private var startedAtEpochMs: Long = 0L
    @Volatile
    private var startedElapsedRealtimeMs: Long = 0L
    @Volatile
    private var clock: Clock = realClock

    /** Для тестов: сброс состояния. */
    @Synchronized
    fun resetForTest(testClock: Clock? = null) {
        clock = testClock ?: realClock
        startedAtEpochMs = 0L
        startedElapsedRealtimeMs = 0L
    }

    private fun ensureInitialized() {
        // A zero startedAtEpochMs means nothing has been captured yet. The second check inside the
        // lock stops a thread that lost the race from overwriting the first capture.
        if (startedAtEpochMs == 0L) {
            synchronized(this) {
                if (startedAtEpochMs == 0L) {
                    startedAtEpochMs = clock.wallClockMillis()
                    startedElapsedRealtimeMs = clock.monotonicMillis()
                }
            }
        }
    }

    fun appStartedAtEpochMs(): Long {
        ensureInitialized()
        return startedAtEpochMs
    }

    fun appUptimeMs(): Long {
        ensureInitialized()
        // Uptime uses only monotonic time, so changes to the wall clock do not affect it. For
        // example, if the start was captured at 5000 and the clock now reads 8000, the result is
        // 3000 ms.
        return clock.monotonicMillis() - startedElapsedRealtimeMs
    }
}
