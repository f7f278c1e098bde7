package ru.ixdario.android.data.history

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class CallHistoryRecorder(context: Context) {
    private val repository = CallHistoryRepository.get(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val activeStartedAt = ConcurrentHashMap<String, Long>()

    fun onCallStarted(
        callId: String,
        phoneNumber: String,
        displayNumber: String,
        direction: String,
        projectId: String,
        startedAt: Long = System.currentTimeMillis(),
    ) {
        activeStartedAt.putIfAbsent(callId, startedAt)
        scope.launch {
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
                    duration = 0,
                    status = "RINGING",
                ),
            )
        }
    }

    fun onCallAnswered(callId: String, answeredAt: Long = System.currentTimeMillis()) {
        scope.launch {
            repository.markAnswered(callId, answeredAt)
        }
    }

    fun onCallEnded(
        callId: String,
        explicitStatus: String? = null,
        endedAt: Long = System.currentTimeMillis(),
    ) {
        val startedAt = activeStartedAt[callId]
        val durationSeconds = if (startedAt != null) {
            ((endedAt - startedAt) / 1000L).toInt().coerceAtLeast(0)
        } else {
            0
        }
        activeStartedAt.remove(callId)
        scope.launch {
            repository.finalizeCall(
                callId = callId,
                endedAt = endedAt,
                duration = durationSeconds,
                explicitStatus = explicitStatus,
            )
        }
    }

    fun clearAll() {
        scope.launch {
            repository.clearAll()
        }
    }
}
