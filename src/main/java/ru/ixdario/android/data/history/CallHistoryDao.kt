/*
 * Room data access for call history rows keyed by callId. insert creates a row, the update queries
 * fill in answer, end and DTMF data later, and observeAll streams every row, newest start first.
 */
package ru.ixdario.android.data.history

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CallHistoryDao {
    /**
     * On a primary-key or unique conflict the old row is replaced, and the returned Long is the
     * new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: CallHistoryEntry): Long

    @Query("SELECT * FROM call_history ORDER BY startedAt DESC")
    fun observeAll(): Flow<List<CallHistoryEntry>>

    /**
     * Updates match callId; an unknown id changes nothing, and every matching row changes.
     */
    @Query("UPDATE call_history SET answeredAt = :answeredAt, status = :status WHERE callId = :callId")
    suspend fun updateAnswered(callId: String, answeredAt: Long, status: String)

    @Query("UPDATE call_history SET endedAt = :endedAt, durationSeconds = :duration, status = :status WHERE callId = :callId")
    suspend fun updateEnded(callId: String, endedAt: Long, duration: Int, status: String)

    @Query("UPDATE call_history SET dtmf = :dtmf WHERE callId = :callId")
    suspend fun updateDtmf(callId: String, dtmf: String)

    /**
     * LIMIT 1 gives a single row if callId repeats, and null when none matches.
     */
    @Query("SELECT * FROM call_history WHERE callId = :callId LIMIT 1")
    suspend fun findByCallId(callId: String): CallHistoryEntry?

    @Query("DELETE FROM call_history")
    suspend fun clearAll()
}
