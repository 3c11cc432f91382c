package com.jalrafen.audiobible.data.sync

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A named value kept in the sync database, such as the last sync time.
 */
@Entity(tableName = "sync_properties")
class SyncProperty(
    @PrimaryKey(autoGenerate = true)
    @JvmField var id: Long,
    @JvmField var name: String,
    @JvmField var value: String
)
