/*
 * Declares the Room database holding the call_history table at schema version 3 and hands out one
 * shared instance. A database file at an older version is upgraded step by step through the two
 * migrations. Each migration adds text columns with an empty default, so existing rows satisfy NOT
 * NULL.
 */
package ru.ixdario.android.data.history

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [CallHistoryEntry::class], version = 3, exportSchema = false)
abstract class TelefoniaDatabase : RoomDatabase() {
    abstract fun callHistoryDao(): CallHistoryDao

    companion object {
        @Volatile
        private var INSTANCE: TelefoniaDatabase? = null

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE call_history ADD COLUMN dtmf TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * A version 1 database runs MIGRATION_1_2 first and then this one, ending with all three
         * added columns.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE call_history ADD COLUMN projectId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE call_history ADD COLUMN displayNumber TEXT NOT NULL DEFAULT ''")
            }
        }

        fun get(context: Context): TelefoniaDatabase {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads from each building a
                // database on the same file.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    TelefoniaDatabase::class.java,
                    "telefonia.db",
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
