/*
 * Room access to sync items, found by type and name or by pending sync flag; saveSyncItem picks
 * insert or update from the row ID.
 */
package com.jalrafen.audiobible.data.sync

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface SyncItemDao {
    @Insert
    fun insertSyncItem(item: SyncItem): Long

    @Update
    fun updateSyncItem(item: SyncItem)

    @Query("SELECT * FROM sync_items WHERE type = :type AND name = :name")
    fun fetchSyncItem(type: String, name: String): SyncItem?

    @Query("SELECT * FROM sync_items WHERE type = :type AND sync_required = 1")
    fun fetchRequiredSyncItemListForType(type: String): List<SyncItem>?

    fun saveSyncItem(syncItem: SyncItem) {
        // An ID of zero or below means the row isn't stored yet; the generated ID is written back
        // so the next save updates.
        if (syncItem.ID <= 0) {
            syncItem.ID = insertSyncItem(syncItem)
        } else {
            updateSyncItem(syncItem)
        }
    }
}
