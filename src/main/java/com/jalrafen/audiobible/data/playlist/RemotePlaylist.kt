/*
 * An immutable catalogue entry that can travel in a Parcel. writeToParcel and createFromParcel use
 * the same field order: title, sections, description, the three image URLs, then fileURL.
 */
package com.jalrafen.audiobible.data.playlist

import android.os.Parcel
import android.os.Parcelable

/**
 * A reading plan offered in the remote catalogue: what the grid and the details screen show, and
 * the URL of its playlist file.
 */
class RemotePlaylist(
    val title: String,
    val sections: Int,
    val description: String,
    val thumbnailURL: String,
    val thumbnailDarkURL: String,
    val bannerURL: String,
    val fileURL: String
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeInt(sections)
        dest.writeString(description)
        dest.writeString(thumbnailURL)
        dest.writeString(thumbnailDarkURL)
        dest.writeString(bannerURL)
        dest.writeString(fileURL)
    }

    /**
     * Because the companion object is named CREATOR, Android finds it as the class's static
     * CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<RemotePlaylist> {
        override fun createFromParcel(source: Parcel): RemotePlaylist {
            // The properties are non-null, so no null is written; the ?: "" only satisfies
            // readString's nullable return type.
            return RemotePlaylist(
                source.readString() ?: "",
                source.readInt(),
                source.readString() ?: "",
                source.readString() ?: "",
                source.readString() ?: "",
                source.readString() ?: "",
                source.readString() ?: ""
            )
        }

        override fun newArray(size: Int): Array<RemotePlaylist?> = arrayOfNulls(size)
    }
}
