/*
 * Defines one row of the call_history table: a call's ids, numbers, direction, project,
 * timestamps, duration, status and dtmf text, with answeredAt and endedAt null until set.
 */
package ru.ixdario.android.data.history

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "call_history")
public data class CallHistoryEntry(
  @PrimaryKey(autoGenerate = true)
  public val id: Long = 0,
  public val callId: String,
  public val phoneNumber: String,
  public val displayNumber: String = "",
  public val direction: String,
  public val projectId: String = "",
  public val startedAt: Long,
  public val answeredAt: Long?,
  public val endedAt: Long?,
  public val durationSeconds: Int,
  public val status: String,
  public val dtmf: String = "",
)
