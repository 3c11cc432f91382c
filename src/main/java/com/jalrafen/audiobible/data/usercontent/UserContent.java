package com.jalrafen.audiobible.data.usercontent;

/**
 * The user's own content: bookmarks, highlights, notes and playlists. UserContentManager keeps
 * each item's tags.
 */
public abstract class UserContent {
}
