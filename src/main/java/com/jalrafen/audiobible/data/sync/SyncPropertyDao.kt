/*
 * Room access to named sync properties; setProperty stores a value under a name, reusing the
 * existing row or creating one with ID 0.
 */
package com.jalrafen.audiobible.data.sync

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface SyncPropertyDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertProperty(property: SyncProperty): Long

    @Update
    fun updateProperty(property: SyncProperty)

    @Delete
    fun deleteProperty(property: SyncProperty)

    @Query("SELECT * FROM sync_properties WHERE name = :name")
    fun getProperty(name: String?): SyncProperty?

    fun setProperty(name: String, value: String) {
        var property = getProperty(name)
        if (property == null) {
            property = SyncProperty(0, name, value)
        }
        property.value = value

        // If an error occurred on insert, try an update
        if (insertProperty(property) <= 0) {
            updateProperty(property)
        }
    }
}
