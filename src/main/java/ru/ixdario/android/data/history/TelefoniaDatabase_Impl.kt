/*
 * Room database implementation for the single call_history table. Its open delegate creates, drops
 * and validates that table's schema at version 3. Change tracking for the table starts on each
 * open. It hands out one lazily built CallHistoryDao. No auto-migrations or auto-migration specs
 * are declared, and the only required type converters are those the DAO reports.
 */
package ru.ixdario.android.data.history

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.String
import kotlin.Suppress
import kotlin.collections.List
import kotlin.collections.Map
import kotlin.collections.MutableList
import kotlin.collections.MutableMap
import kotlin.collections.MutableSet
import kotlin.collections.Set
import kotlin.collections.mutableListOf
import kotlin.collections.mutableMapOf
import kotlin.collections.mutableSetOf
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TelefoniaDatabase_Impl : TelefoniaDatabase() {
  /**
   * Built on the first callHistoryDao() call and reused afterwards, so all callers share one DAO
   * bound to this database.
   */
  private val _callHistoryDao: Lazy<CallHistoryDao> = lazy {
    CallHistoryDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version is 3; the first hash string is the one createAllTables writes into
    // room_master_table, so the two must stay identical.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "5091c35f40bc7585e3ff0dfecd3bbaec", "58b2c6eab6c8e547743b70eab4e29377") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column types and nullability here must match the expectations in onValidateSchema, or
        // validation fails on open; answeredAt and endedAt are the only nullable columns, and id
        // autoincrements.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `call_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `callId` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, `displayNumber` TEXT NOT NULL, `direction` TEXT NOT NULL, `projectId` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `answeredAt` INTEGER, `endedAt` INTEGER, `durationSeconds` INTEGER NOT NULL, `status` TEXT NOT NULL, `dtmf` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one hash row, even if table creation runs
        // again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5091c35f40bc7585e3ff0dfecd3bbaec')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only call_history is dropped; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `call_history`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on each open, so observers of call_history get notified of
        // writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before migrations run; this schema itself
        // declares no FTS tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo from the column definitions and compares it with what the
      // database reports for call_history. Any difference in columns, types, nullability,
      // primary-key position, foreign keys or indices returns an invalid result that carries both
      // descriptions.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsCallHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the primary-key position: 1 for id and 0 for every other column,
        // which makes id the sole primary key.
        _columnsCallHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistory.put("callId", TableInfo.Column("callId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistory.put("phoneNumber", TableInfo.Column("phoneNumber", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistory.put("displayNumber", TableInfo.Column("displayNumber", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistory.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistory.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistory.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull is false only for answeredAt and endedAt, which matches the nullable columns in
        // createAllTables.
        _columnsCallHistory.put("answeredAt", TableInfo.Column("answeredAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistory.put("endedAt", TableInfo.Column("endedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistory.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistory.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistory.put("dtmf", TableInfo.Column("dtmf", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Both sets are empty: the expected table has no foreign keys and no indices, so an index
        // added in the database makes validation fail.
        val _foreignKeysCallHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCallHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCallHistory: TableInfo = TableInfo("call_history", _columnsCallHistory,
            _foreignKeysCallHistory, _indicesCallHistory)
        val _existingCallHistory: TableInfo = read(connection, "call_history")
        // On a mismatch, the message prints the expected and found table info one after the other,
        // so the differing column can be read off directly.
        if (!_infoCallHistory.equals(_existingCallHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |call_history(ru.ixdario.android.data.history.CallHistoryEntry).
              | Expected:
              |""".trimMargin() + _infoCallHistory + """
              |
              | Found:
              |""".trimMargin() + _existingCallHistory)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // There are no shadow tables or views; only call_history is tracked for invalidation.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "call_history")
  }

  public override fun clearAllTables() {
    // false is passed as the foreign-key flag because the schema declares no foreign keys.
    super.performClear(false, "call_history")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The map has one entry, keyed by CallHistoryDao, holding whatever converters that DAO
    // reports.
    _typeConvertersMap.put(CallHistoryDao::class, CallHistoryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    // Empty: no auto-migration specs are needed.
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // No automatic migration is produced for any version step.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the shared lazy instance and creates it on first use.
   */
  public override fun callHistoryDao(): CallHistoryDao = _callHistoryDao.value
}
