package com.jalrafen.audiobible.data.sync

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One piece of user content (or a player setting) as the sync database tracks it: its server ID
 * and timestamp, its data and whether it still has to be sent to the server.
 */
@Entity(tableName = "sync_items")
class SyncItem {
    @PrimaryKey(autoGenerate = true)
    @JvmField var ID: Long = 0

    @ColumnInfo(name = "type")
    @JvmField var itemType: String = ""

    @JvmField var name: String = ""

    @ColumnInfo(name = "sync_required")
    @JvmField var requiresSync: Boolean = false

    @ColumnInfo(name = "item_id")
    @JvmField var itemID: String? = null

    @JvmField var timestamp: String? = null

    @JvmField var data: String? = null

    @ColumnInfo(name = "is_gone")
    @JvmField var isGone: Boolean? = null

    @JvmField var file: Boolean? = null

    @ColumnInfo(name = "local_filename")
    @JvmField var localFilename: String? = null

    @JvmField var tags: String? = null
}

/**
 * A new, not yet stored item (ID 0) of the given type and name.
 */
fun createSyncItem(type: String, name: String): SyncItem {
    return SyncItem().apply {
        itemType = type
        this.name = name
    }
}
