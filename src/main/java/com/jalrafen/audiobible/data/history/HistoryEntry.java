package com.jalrafen.audiobible.data.history;

import com.jalrafen.audiobible.data.bible.BiblePosition;

/**
 * One place the player showed: the verse, and when it was read in a playlist (reading plan), the
 * playlist's UUID with the section and the item within it.
 */
public class HistoryEntry
{
	public BiblePosition position;
	public String playlist;
	public int playlistSection;
	public int playlistVerse;

	boolean samePlace(HistoryEntry other)
	{
		return other != null && position != null && position.equals(other.position)
				&& (playlist == null ? other.playlist == null : playlist.equals(other.playlist))
				&& playlistSection == other.playlistSection && playlistVerse == other.playlistVerse;
	}
}
