/*
 * Records call lifecycle events into persistent history without blocking the caller. Each public
 * method enqueues a suspend operation on an unlimited channel, and one IO coroutine drains it in
 * order, so a call's start row is written before its answer and end updates. Start times are also
 * kept in memory by call id, so the end event can compute the duration itself. An operation that
 * throws is swallowed, and the queue moves on to the next one.
 */
package ru.ixdario.android.data.history

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class CallHistoryRecorder(context: Context) {
    private val repository = CallHistoryRepository.get(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Записи истории выполняются по очереди, в порядке вызовов (старт, ответ, завершение).
    private val ops = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    /**
     * Start times of calls that have not yet ended, keyed by call id. Entries are added on start
     * and read and removed on end.
     */
    private val activeStartedAt = ConcurrentHashMap<String, Long>()

    init {
        // The single consumer is what enforces the ordering. runCatching stops one failing write
        // from ending the loop and dropping every later event.
        scope.launch { for (op in ops) runCatching { op() } }
    }

    fun onCallStarted(
        callId: String,
        phoneNumber: String,
        displayNumber: String,
        direction: String,
        projectId: String,
        startedAt: Long = System.currentTimeMillis(),
    ) {
        // putIfAbsent keeps the first start time if a start is reported twice for the same id.
        activeStartedAt.putIfAbsent(callId, startedAt)
        ops.trySend {
            repository.addCallIfAbsent(
                CallHistoryEntry(
                    callId = callId,
                    phoneNumber = phoneNumber,
                    displayNumber = displayNumber,
                    direction = direction,
                    projectId = projectId,
                    startedAt = startedAt,
                    answeredAt = null,
                    endedAt = null,
                    durationSeconds = 0,
                    status = "RINGING",
                ),
            )
        }
    }

    fun onCallAnswered(callId: String, answeredAt: Long = System.currentTimeMillis()) {
        ops.trySend {
            repository.markAnswered(callId, answeredAt)
        }
    }

    fun onCallEnded(
        callId: String,
        explicitStatus: String? = null,
        endedAt: Long = System.currentTimeMillis(),
    ) {
        val startedAt = activeStartedAt[callId]
        // Integer division truncates: a start at 10000 ms and an end at 15999 ms give 5 seconds.
        // An end before the start is clamped to 0, and so is a call id that was never started.
        val durationSeconds = if (startedAt != null) {
            ((endedAt - startedAt) / 1000L).toInt().coerceAtLeast(0)
        } else {
            0
        }
        activeStartedAt.remove(callId)
        ops.trySend {
            repository.finalizeCall(
                callId = callId,
                endedAt = endedAt,
                duration = durationSeconds,
                explicitStatus = explicitStatus,
            )
        }
    }

    fun clearAll() {
        ops.trySend {
            repository.clearAll()
        }
    }
}
