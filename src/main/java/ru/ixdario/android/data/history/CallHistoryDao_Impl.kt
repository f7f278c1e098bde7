/*
 * Maps CallHistoryEntry objects to and from the call_history table and runs every query on the
 * RoomDatabase passed to the constructor. Writes (insert, the three updates and clearAll) go
 * through performSuspending as write transactions, findByCallId runs as a read-only call, and
 * observeAll uses createFlow so it re-queries whenever call_history changes. Each query written
 * out here prepares its statement on the connection it is given and closes it in a finally block,
 * so a failing bind or read still frees the statement. The update methods match rows by callId, so
 * a row with that callId must already exist for them to change anything.
 */
package ru.ixdario.android.data.history

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CallHistoryDao_Impl(
  __db: RoomDatabase,
) : CallHistoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCallHistoryEntry: EntityInsertAdapter<CallHistoryEntry>
  init {
    this.__db = __db
    // The adapter holds the insert SQL and the binding of one entry's twelve fields; insert reuses
    // this single instance on every call.
    this.__insertAdapterOfCallHistoryEntry = object : EntityInsertAdapter<CallHistoryEntry>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new row id, while any other
      // id replaces the existing row with that id because of OR REPLACE; for example id 0 adds a
      // fresh row and id 5 overwrites row 5.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `call_history` (`id`,`callId`,`phoneNumber`,`displayNumber`,`direction`,`projectId`,`startedAt`,`answeredAt`,`endedAt`,`durationSeconds`,`status`,`dtmf`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CallHistoryEntry) {
        // Placeholder indexes follow the column order of the INSERT list, so adding or reordering
        // a column means changing both the list and these indexes.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.callId)
        statement.bindText(3, entity.phoneNumber)
        statement.bindText(4, entity.displayNumber)
        statement.bindText(5, entity.direction)
        statement.bindText(6, entity.projectId)
        statement.bindLong(7, entity.startedAt)
        // Absent timestamps are bound as SQL NULL, so a call not yet answered or ended keeps NULL
        // in these columns.
        val _tmpAnsweredAt: Long? = entity.answeredAt
        if (_tmpAnsweredAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpAnsweredAt)
        }
        val _tmpEndedAt: Long? = entity.endedAt
        if (_tmpEndedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpEndedAt)
        }
        // The Int duration is widened to Long for binding and narrowed back with toInt on reads,
        // so any Int written here reads back unchanged.
        statement.bindLong(10, entity.durationSeconds.toLong())
        statement.bindText(11, entity.status)
        statement.bindText(12, entity.dtmf)
      }
    }
  }

  /**
   * Runs as a writable transaction (not read-only, in a transaction) and returns the row id SQLite
   * assigned or reused for the entry.
   */
  public override suspend fun insert(entry: CallHistoryEntry): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfCallHistoryEntry.insertAndReturnId(_connection, entry)
  }

  /**
   * Read-only lookup outside a transaction; returns null when no row has this callId.
   */
  public override suspend fun findByCallId(callId: String): CallHistoryEntry? {
    // With no ORDER BY, LIMIT 1 returns whichever matching row SQLite reads first when several
    // rows share a callId.
    val _sql: String = "SELECT * FROM call_history WHERE callId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, callId)
        // Column positions are resolved by name once per query, and the call throws if the result
        // lacks any of these columns.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfDisplayNumber: Int = getColumnIndexOrThrow(_stmt, "displayNumber")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfAnsweredAt: Int = getColumnIndexOrThrow(_stmt, "answeredAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDtmf: Int = getColumnIndexOrThrow(_stmt, "dtmf")
        val _result: CallHistoryEntry?
        if (_stmt.step()) {
          // Text columns are read with getText directly; only answeredAt and endedAt are checked
          // with isNull, matching the entry's two nullable fields.
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCallId: String
          _tmpCallId = _stmt.getText(_columnIndexOfCallId)
          val _tmpPhoneNumber: String
          _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          val _tmpDisplayNumber: String
          _tmpDisplayNumber = _stmt.getText(_columnIndexOfDisplayNumber)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpAnsweredAt: Long?
          if (_stmt.isNull(_columnIndexOfAnsweredAt)) {
            _tmpAnsweredAt = null
          } else {
            _tmpAnsweredAt = _stmt.getLong(_columnIndexOfAnsweredAt)
          }
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpDurationSeconds: Int
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDtmf: String
          _tmpDtmf = _stmt.getText(_columnIndexOfDtmf)
          _result = CallHistoryEntry(_tmpId,_tmpCallId,_tmpPhoneNumber,_tmpDisplayNumber,_tmpDirection,_tmpProjectId,_tmpStartedAt,_tmpAnsweredAt,_tmpEndedAt,_tmpDurationSeconds,_tmpStatus,_tmpDtmf)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally frees the statement whether a row was read, none matched, or an
        // exception was thrown.
        _stmt.close()
      }
    }
  }

  /**
   * Not a suspend function: the returned Flow runs the query when collected and again after each
   * change to call_history, emitting a new list each time.
   */
  public override fun observeAll(): Flow<List<CallHistoryEntry>> {
    // Newest calls come first by startedAt; rows with equal startedAt come in no fixed order.
    val _sql: String = "SELECT * FROM call_history ORDER BY startedAt DESC"
    return createFlow(__db, false, arrayOf("call_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfDisplayNumber: Int = getColumnIndexOrThrow(_stmt, "displayNumber")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfAnsweredAt: Int = getColumnIndexOrThrow(_stmt, "answeredAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDtmf: Int = getColumnIndexOrThrow(_stmt, "dtmf")
        // An empty table yields an empty list, not null.
        val _result: MutableList<CallHistoryEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallHistoryEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCallId: String
          _tmpCallId = _stmt.getText(_columnIndexOfCallId)
          val _tmpPhoneNumber: String
          _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          val _tmpDisplayNumber: String
          _tmpDisplayNumber = _stmt.getText(_columnIndexOfDisplayNumber)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpAnsweredAt: Long?
          if (_stmt.isNull(_columnIndexOfAnsweredAt)) {
            _tmpAnsweredAt = null
          } else {
            _tmpAnsweredAt = _stmt.getLong(_columnIndexOfAnsweredAt)
          }
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpDurationSeconds: Int
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDtmf: String
          _tmpDtmf = _stmt.getText(_columnIndexOfDtmf)
          _item = CallHistoryEntry(_tmpId,_tmpCallId,_tmpPhoneNumber,_tmpDisplayNumber,_tmpDirection,_tmpProjectId,_tmpStartedAt,_tmpAnsweredAt,_tmpEndedAt,_tmpDurationSeconds,_tmpStatus,_tmpDtmf)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the end time, duration and final status on every row with this callId in one write
   * transaction; if no row matches, nothing changes and no error is raised.
   */
  public override suspend fun updateEnded(
    callId: String,
    endedAt: Long,
    duration: Int,
    status: String,
  ): Unit {
    val _sql: String =
        "UPDATE call_history SET endedAt = ?, durationSeconds = ?, status = ? WHERE callId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, endedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, duration.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, status)
        _argIndex = 4
        _stmt.bindText(_argIndex, callId)
        // A single step runs the UPDATE; the number of changed rows is not returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Touches only answeredAt and status, leaving endedAt and durationSeconds as they were.
   */
  public override suspend fun updateAnswered(
    callId: String,
    answeredAt: Long,
    status: String,
  ): Unit {
    val _sql: String = "UPDATE call_history SET answeredAt = ?, status = ? WHERE callId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, answeredAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        _argIndex = 3
        _stmt.bindText(_argIndex, callId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces the whole dtmf value for the matching rows rather than appending to it, so keeping
   * earlier digits means including them in the value passed.
   */
  public override suspend fun updateDtmf(callId: String, dtmf: String): Unit {
    val _sql: String = "UPDATE call_history SET dtmf = ? WHERE callId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, dtmf)
        _argIndex = 2
        _stmt.bindText(_argIndex, callId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row in one write transaction, after which observeAll collectors receive an empty
   * list.
   */
  public override suspend fun clearAll(): Unit {
    val _sql: String = "DELETE FROM call_history"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The empty list means this class needs no type converters, since every column it binds or
     * reads is a Long, Int or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
