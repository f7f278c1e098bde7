/*
 * Wraps the history DAO from TelefoniaDatabase in call-level operations and is shared as one
 * lazily created instance per process. Inserts are deduplicated by call id by looking the row up
 * first. Finalization never overwrites a call that already has a terminal status, so a repeated
 * end event leaves the first outcome in place.
 */
package ru.ixdario.android.data.history

import android.content.Context
import kotlinx.coroutines.flow.Flow

class CallHistoryRepository private constructor(
    context: Context,
) {
    private val dao = TelefoniaDatabase.get(context).callHistoryDao()

    fun observeHistory(): Flow<List<CallHistoryEntry>> = dao.observeAll()

    suspend fun addCall(entry: CallHistoryEntry): Long {
        return dao.insert(entry)
    }

    /**
     * Returns the id of the existing row when the call is already stored, otherwise the id of the
     * new row.
     */
    suspend fun addCallIfAbsent(entry: CallHistoryEntry): Long {
        val existing = dao.findByCallId(entry.callId)
        if (existing != null) return existing.id
        return dao.insert(entry)
    }

    suspend fun markAnswered(callId: String, answeredAt: Long) {
        dao.updateAnswered(callId, answeredAt, "ACTIVE")
    }

    suspend fun markEnded(callId: String, endedAt: Long, duration: Int, status: String) {
        dao.updateEnded(callId, endedAt, duration, status)
    }

    suspend fun finalizeCall(
        callId: String,
        endedAt: Long,
        duration: Int,
        explicitStatus: String? = null,
    ) {
        // Ending an unknown call id does nothing.
        val existing = dao.findByCallId(callId) ?: return
        if (existing.status == "COMPLETED" ||
            existing.status == "MISSED" ||
            existing.status == "REJECTED" ||
            existing.status == "FAILED"
        ) {
            return
        }
        // The final status is chosen from whether the call was ever answered and from the explicit
        // status passed in.
        val status = CallFinalStatus.resolve(existing.answeredAt, explicitStatus)
        dao.updateEnded(callId, endedAt, duration, status)
    }

    suspend fun setDtmf(callId: String, dtmf: String) {
        dao.updateDtmf(callId, dtmf)
    }

    suspend fun clearAll() {
        dao.clearAll()
    }

    companion object {
        @Volatile
        private var INSTANCE: CallHistoryRepository? = null

        fun get(context: Context): CallHistoryRepository {
            // Double-checked locking on a @Volatile field makes concurrent callers share one
            // instance. Only the application context is passed on.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: CallHistoryRepository(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
