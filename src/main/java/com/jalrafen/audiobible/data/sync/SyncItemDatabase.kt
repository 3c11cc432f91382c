/*
 * Room database holding sync items and sync properties at schema version 2, with one shared
 * instance per process. Callers get it through getSyncItemDatabase, then use the two DAO
 * accessors. destroyDatabase drops the shared reference, so the next call builds a fresh instance.
 */
package com.jalrafen.audiobible.data.sync

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [SyncItem::class, SyncProperty::class], version = 2)
abstract class SyncItemDatabase : RoomDatabase() {
    abstract fun syncItemDao(): SyncItemDao

    abstract fun syncPropertyDao(): SyncPropertyDao

    /**
     * Reads the version stored in the SQLite file itself, opening the database if needed.
     */
    fun getVersion(): String {
        return openHelper.readableDatabase.version.toString()
    }

    companion object {
        /**
         * Lets a version 1 file open at version 2 with no table changes, so Room doesn't reject
         * the upgrade.
         */
        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Nothing to migrate
            }
        }
        @Volatile
        var INSTANCE: SyncItemDatabase? = null

        fun getSyncItemDatabase(context: Context): SyncItemDatabase? {
            if (INSTANCE == null) {
                synchronized(SyncItemDatabase::class) {
                    // Checked again inside the lock so two threads that both saw null build only
                    // one instance; the application context keeps no activity alive.
                    if (INSTANCE == null) INSTANCE = Room.databaseBuilder(
                        context.getApplicationContext(),
                        SyncItemDatabase::class.java, "SyncDatabase.db"
                    )
                        .addMigrations(MIGRATION_1_2)
                        .build()
                }
            }
            return INSTANCE
        }

        fun destroyDatabase() {
            INSTANCE = null
        }
    }
}
