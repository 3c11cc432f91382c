/*
 * Bookmark, highlight and note changes all take the same path: the in-memory list is updated, the
 * whole JSON file is rewritten, SyncManager gets the change unless it came from sync, and a local
 * broadcast names the list that changed. A playlist change writes only that playlist's XML file,
 * apart from the tag entry that removePlaylist drops. Tags are kept apart from the items, in a map
 * keyed by the item's type and its dot-string position or playlist UUID, so removing an item must
 * also drop its entry there. Methods that read or change the lists and maps are synchronized on
 * the manager, and the list getters return new lists. initialize must run first: it creates the
 * folders and loads both stores, replacing anything already held.
 */
package com.jalrafen.audiobible.data.usercontent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the user's bookmarks, highlights, notes, tags and playlists on the device, records each
 * local change for SyncManager, and tells listeners about changes through local broadcasts.
 * <p>
 * Bookmarks, highlights, notes and tags live in one JSON file in the user content folder, each
 * list in the order the items were added. Each playlist is an XML file in the playlists folder.
 * A "fromSync" argument marks a change that came from the server, which is not recorded again.
 */
public class UserContentManager implements IManager {
    /**
     * Orders for the list getters. Oldest first is the stored insertion order, and newest first is
     * that order reversed.
     */
    public static final int SORT_OLDEST_FIRST = 0;
    public static final int SORT_NEWEST_FIRST = 1;

    /**
     * Actions of the local broadcasts. Only the two playlist broadcasts carry an extra, the
     * playlist's UUID under PLAYLIST_UUID; the others carry just the action.
     */
    public static final String ACTION_BOOKMARKS_UPDATED = "bookmarksUpdated";
    public static final String ACTION_HIGHLIGHTS_UPDATED = "highlightsUpdated";
    public static final String ACTION_USER_NOTES_UPDATED = "userNotesUpdated";
    public static final String ACTION_PLAYLISTS_UPDATED = "playlistsUpdated";
    public static final String ACTION_PLAYLIST_REMOVED = "playlistRemoved";
    public static final String PLAYLIST_UUID = "playlistUUID";

    /**
     * Both types count as playlist imports in isPlaylistImportIntent, alongside paths with either
     * playlist extension.
     */
    public static final String PLAYLIST_MIME_TYPE = "application/vnd.fs-playlist2";
    public static final String PLAYLIST_MIME_TYPE_1 = "application/vnd.fs-playlist";

    /**
     * The single file in the user content folder that holds bookmarks, highlights, notes, tags and
     * the content-tag map.
     */
    private static final String USER_CONTENT_FILE = "usercontent.json";

    private final Logger _logger = LoggerFactory.getLogger(UserContentManager.class);

    private final String _userContentPath;
    private final String _playlistsPath;

    /**
     * Each list stays in the order its items were added. The setters replace an item at a position
     * already present instead of adding a second one.
     */
    private final ArrayList<Bookmark> _bookmarks = new ArrayList<>();
    private final ArrayList<Highlight> _highlights = new ArrayList<>();
    private final ArrayList<UserNote> _userNotes = new ArrayList<>();
    /**
     * setTag adds only names not yet present.
     */
    private final ArrayList<Tag> _tags = new ArrayList<>();
    /** Tag names by content key ("bookmark:0.1.2", "playlist:<uuid>"...). */
    private final HashMap<String, List<String>> _contentTags = new HashMap<>();
    /**
     * Keyed by playlist UUID. The linked map keeps the order of loading or first adding, and
     * replacing a playlist under the same UUID keeps its place.
     */
    private final LinkedHashMap<String, Playlist> _playlists = new LinkedHashMap<>();

    /**
     * Set only after both stores have loaded. shutdown clears it but leaves the data in memory.
     */
    private boolean _initialized;

    public UserContentManager(String userContentPath, String playlistsPath) {
        _userContentPath = userContentPath;
        _playlistsPath = playlistsPath;
    }

    /**
     * Looks the manager up in the Managers registry by class.
     */
    public static UserContentManager manager() {
        return Managers.get(UserContentManager.class);
    }

    /* ******************************** IManager ******************************** */

    @Override
    public synchronized void initialize() {
        // mkdirs has no effect when a folder exists, so this can run on every initialize and
        // leaves later file writes with their folder.
        new File(_userContentPath).mkdirs();
        new File(_playlistsPath).mkdirs();

        // Both loaders clear what is held before reading, so a second initialize rereads the files
        // rather than adding to the lists.
        loadUserContent();
        loadPlaylists();

        _initialized = true;
    }

    @Override
    public void postInitialize() {
    }

    @Override
    public void doUpdate() {
    }

    @Override
    public boolean isInitialized() {
        return _initialized;
    }

    @Override
    public synchronized void shutdown() {
        _initialized = false;
    }

    /* ******************************** Bookmarks ******************************** */

    public List<Bookmark> getBookmarks() {
        return getBookmarks(SORT_NEWEST_FIRST);
    }

    public synchronized List<Bookmark> getBookmarks(int sortOrder) {
        // A new list, so callers can reorder it without touching the manager's own list; the items
        // in it are the stored objects.
        return ordered(_bookmarks, sortOrder);
    }

    public synchronized Bookmark getBookmark(BiblePosition position) {
        // Matches by BiblePosition.equals, so the position must name the verse exactly as stored.
        return find(_bookmarks, position);
    }

    public synchronized boolean setBookmark(Bookmark bookmark, boolean fromSync) {
        // An edited bookmark saved again replaces the old one in place, keeping its place in the
        // order. Its tags stay too, since the tag key depends only on the position.
        put(_bookmarks, bookmark, bookmark.position);
        // The file is rewritten before the change is handed to sync.
        save();
        if (!fromSync) {
            // Changes that came from the server are not sent back. Otherwise the bookmark goes to
            // sync with its current tag string.
            SyncManager.INSTANCE.addBookmark(bookmark, getTagString(bookmark));
        }
        notify(ACTION_BOOKMARKS_UPDATED);
        return true;
    }

    public synchronized void removeBookmark(BiblePosition position, boolean fromSync) {
        // With no bookmark at the position, nothing changes and no broadcast is sent.
        Bookmark bookmark = getBookmark(position);
        if (bookmark != null) {
            _bookmarks.remove(bookmark);
            // Dropping the tag entry stops a later bookmark at the same verse from inheriting
            // these tags, because the key is built only from the position.
            _contentTags.remove(getContentKey(bookmark));
            save();
            if (!fromSync) {
                SyncManager.INSTANCE.removeBookmark(bookmark);
            }
            notify(ACTION_BOOKMARKS_UPDATED);
        }
    }

    /* ******************************** Highlights ******************************** */

    public List<Highlight> getHighlights() {
        return getHighlights(SORT_NEWEST_FIRST);
    }

    public synchronized List<Highlight> getHighlights(int sortOrder) {
        return ordered(_highlights, sortOrder);
    }

    public synchronized Highlight getHighlight(BiblePosition position) {
        return find(_highlights, position);
    }

    /**
     * Colour 0 removes the highlight at the position.
     */
    public synchronized boolean setHighlight(Highlight highlight, boolean fromSync) {
        // Colour 0 is the no-highlight code, so it becomes a removal rather than a stored item. If
        // no highlight is there, nothing changes and no broadcast goes out, yet the call still
        // returns true.
        if (highlight.color == 0) {
            removeHighlight(highlight.position, fromSync);
            return true;
        }

        put(_highlights, highlight, highlight.position);
        save();
        if (!fromSync) {
            SyncManager.INSTANCE.addHighlight(highlight, getTagString(highlight));
        }
        notify(ACTION_HIGHLIGHTS_UPDATED);
        return true;
    }

    public synchronized void removeHighlight(BiblePosition position, boolean fromSync) {
        // The stored object is looked up so that the list removes that exact item and sync
        // receives the stored data, not just a position.
        Highlight highlight = getHighlight(position);
        if (highlight != null) {
            _highlights.remove(highlight);
            _contentTags.remove(getContentKey(highlight));
            save();
            if (!fromSync) {
                SyncManager.INSTANCE.removeHighlight(highlight);
            }
            notify(ACTION_HIGHLIGHTS_UPDATED);
        }
    }

    /* ******************************** Notes ******************************** */

    public List<UserNote> getUserNotes() {
        return getUserNotes(SORT_NEWEST_FIRST);
    }

    public synchronized List<UserNote> getUserNotes(int sortOrder) {
        return ordered(_userNotes, sortOrder);
    }

    public synchronized UserNote getUserNote(BiblePosition position) {
        return find(_userNotes, position);
    }

    public synchronized boolean setUserNote(UserNote note, boolean fromSync) {
        put(_userNotes, note, note.position);
        save();
        if (!fromSync) {
            SyncManager.INSTANCE.addNote(note, getTagString(note));
        }
        notify(ACTION_USER_NOTES_UPDATED);
        return true;
    }

    /**
     * Used for removals made on this device, so the change is always recorded for sync.
     */
    public void removeUserNote(UserNote note) {
        removeUserNote(note.position, false);
    }

    public synchronized void removeUserNote(BiblePosition position, boolean fromSync) {
        UserNote note = getUserNote(position);
        if (note != null) {
            _userNotes.remove(note);
            _contentTags.remove(getContentKey(note));
            save();
            if (!fromSync) {
                SyncManager.INSTANCE.removeNote(note);
            }
            notify(ACTION_USER_NOTES_UPDATED);
        }
    }

    /* ******************************** Tags ******************************** */

    /**
     * All tags, ordered by name.
     */
    public synchronized List<Tag> getTags() {
        // A copy is sorted without regard to case, so "Psalm" and "psalm" sort next to each other.
        // They stay separate tags, because getTag compares names exactly.
        ArrayList<Tag> tags = new ArrayList<>(_tags);
        Collections.sort(tags, (tag1, tag2) -> tag1.name.compareToIgnoreCase(tag2.name));
        return tags;
    }

    public synchronized Tag getTag(String name) {
        for (Tag tag : _tags) {
            // Exact, case-sensitive match; a null argument finds nothing.
            if (tag.name.equals(name)) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Adds the tag unless one of that name exists.
     */
    public synchronized void setTag(Tag tag) {
        // Null or empty names are ignored. When the name already exists, the stored Tag object is
        // kept and the caller's object is not added.
        if (!TextUtils.isEmpty(tag.name) && getTag(tag.name) == null) {
            _tags.add(tag);
            // The file is saved only when a tag was added. Tag changes send no broadcast.
            save();
        }
    }

    /**
     * Removes the tag and takes it off every item that carries it.
     */
    public synchronized void removeTag(Tag tag) {
        // Tag.equals compares names, so this removes the stored tag with this name even when tag
        // is a different object.
        _tags.remove(tag);
        // Each item that carried the tag is sent to sync again with its shorter tag string. An
        // entry left with no names stays in the map as an empty list, which getTagString turns
        // into an empty string.
        for (Map.Entry<String, List<String>> entry : new ArrayList<>(_contentTags.entrySet())) {
            if (entry.getValue().remove(tag.name)) {
                // The item is found again from its key, so a key whose item no longer exists is
                // skipped rather than recorded.
                UserContent content = findContent(entry.getKey());
                if (content != null) {
                    recordChange(content);
                }
            }
        }
        save();
    }

    public synchronized List<Tag> getUserContentTags(UserContent content) {
        ArrayList<Tag> tags = new ArrayList<>();
        List<String> names = _contentTags.get(getContentKey(content));
        if (names != null) {
            for (String name : names) {
                Tag tag = getTag(name);
                // A name with no matching Tag still comes back, as a new Tag, so the item shows
                // every name stored for it.
                tags.add(tag != null ? tag : new Tag(name));
            }
        }
        return tags;
    }

    /**
     * Replaces the item's tags, adding any tag not known yet.
     */
    public synchronized void setUserContentTags(List<Tag> tags, UserContent content, boolean fromSync) {
        // Names keep the given order with duplicates dropped; for example, tags A, B, A give [A,
        // B].
        ArrayList<String> names = new ArrayList<>();
        for (Tag tag : tags) {
            // Each tag is registered first, with a save for every new one, so getTags lists it as
            // well.
            setTag(tag);
            if (!names.contains(tag.name)) {
                names.add(tag.name);
            }
        }

        String key = getContentKey(content);
        // An empty list removes the entry, so the item's tag string becomes empty.
        if (names.isEmpty()) {
            _contentTags.remove(key);
        } else {
            _contentTags.put(key, names);
        }
        save();

        // Tags that came from sync are stored but not recorded again. Otherwise the item goes to
        // sync with its new tag string.
        if (!fromSync) {
            recordChange(content);
        }
    }

    /* ******************************** Playlists ******************************** */

    public String getPlaylistsPath() {
        return _playlistsPath;
    }

    /**
     * The playlists the user sees (hidden ones, such as downloaded sermons, are left out), in a
     * new list the caller may sort.
     */
    public synchronized List<Playlist> getPlaylists() {
        ArrayList<Playlist> playlists = new ArrayList<>();
        for (Playlist playlist : _playlists.values()) {
            if (!playlist.isHidden()) {
                playlists.add(playlist);
            }
        }
        return playlists;
    }

    public synchronized List<Playlist> getAllPlaylists() {
        // Includes hidden playlists, in map order.
        return new ArrayList<>(_playlists.values());
    }

    public synchronized Playlist getPlaylist(String uuid) {
        // A null UUID gives null without a lookup.
        return uuid != null ? _playlists.get(uuid) : null;
    }

    /**
     * Adds a playlist that doesn't exist yet.
     */
    public boolean addPlaylist(Playlist playlist) {
        return addPlaylist(playlist, false, false);
    }

    /**
     * Saves the playlist to its file and keeps it. A playlist with the UUID of one already kept
     * replaces it only when replace is set, and takes over its file.
     */
    public synchronized boolean addPlaylist(Playlist playlist, boolean replace, boolean fromSync) {
        String xml;
        try {
            // Serializing first means a playlist that cannot be written changes nothing: no file,
            // no map entry and no sync record.
            xml = playlist.serialize();
        } catch (Exception e) {
            _logger.error("Unable to serialize playlist " + playlist.getName(), e);
            return false;
        }

        Playlist existing = _playlists.get(playlist.getUUID());
        // Without replace, a UUID already present fails the call before any file is touched.
        if (existing != null && !replace) {
            return false;
        }

        // The file name is chosen in this order: the playlist's own name passed through
        // FileUtils.getFilename, then the file of the playlist it replaces, then a new name
        // generated from its title.
        String filename = playlist.getFilename();
        if (!TextUtils.isEmpty(filename)) {
            filename = FileUtils.getFilename(filename);
        } else if (existing != null && !TextUtils.isEmpty(existing.getFilename())) {
            filename = existing.getFilename();
        } else {
            filename = generatePlaylistFilename(playlist.getName());
        }
        playlist.setFilename(filename);

        try {
            // On a write failure the call returns false and the map is unchanged, although the
            // playlist object already holds the chosen file name.
            FileUtils.write(xml, FileUtils.combine(_playlistsPath, filename));
        } catch (IOException e) {
            _logger.error("Unable to save playlist " + playlist.getName(), e);
            return false;
        }

        // The old file is deleted only after the new one is written, and only when the names
        // differ, so replacing under the same name never deletes the new file.
        if (existing != null && !filename.equals(existing.getFilename())) {
            new File(FileUtils.combine(_playlistsPath, existing.getFilename())).delete();
        }
        // Putting an existing UUID keeps that playlist's place in the linked map.
        _playlists.put(playlist.getUUID(), playlist);

        // The tag key is the UUID, so a replacement carries the old playlist's tags to sync.
        if (!fromSync) {
            SyncManager.INSTANCE.addPlaylist(playlist, getTagString(playlist));
        }

        Intent intent = new Intent(ACTION_PLAYLISTS_UPDATED);
        intent.putExtra(PLAYLIST_UUID, playlist.getUUID());
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);
        return true;
    }

    public synchronized boolean removePlaylist(Playlist playlist, boolean fromSync) {
        // Removal goes by UUID, and the file to delete comes from the stored playlist, not from
        // the one passed in.
        Playlist existing = _playlists.remove(playlist.getUUID());
        if (existing == null) {
            return false;
        }

        new File(FileUtils.combine(_playlistsPath, existing.getFilename())).delete();
        _contentTags.remove(getContentKey(existing));
        // The JSON file is saved because the playlist's tag entry was dropped. The playlist's own
        // data was in the deleted file.
        save();

        if (!fromSync) {
            SyncManager.INSTANCE.removePlaylist(existing);
        }

        Intent intent = new Intent(ACTION_PLAYLIST_REMOVED);
        intent.putExtra(PLAYLIST_UUID, existing.getUUID());
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);
        return true;
    }

    /**
     * A file name in the playlists folder made from the playlist name, numbered when the name is
     * taken.
     */
    public synchronized String generatePlaylistFilename(String name) {
        // Letters, digits, spaces, '_' and '-' (in any script) are kept, every other character
        // becomes '_', and then the result is trimmed. For example, "Psalms: Morning" becomes
        // "Psalms_ Morning". A null name, or one that trims to nothing, gives "playlist".
        String base = name != null ? name.replaceAll("[^\\p{L}\\p{N} _-]", "_").trim() : "";
        if (base.isEmpty()) {
            base = "playlist";
        }

        String filename = base + "." + Playlist.PLAYLIST_FILE_EXT_2;
        // The counter starts at 1 and rises until no file on disk and no kept playlist uses the
        // name; with base "Psalms" taken, it tries "Psalms_1", then "Psalms_2", each with the
        // second playlist extension. Locale.US keeps the number in ASCII digits whatever the
        // device locale.
        for (int number = 1; isPlaylistFilenameTaken(filename); number++) {
            filename = String.format(Locale.US, "%s_%d.%s", base, number, Playlist.PLAYLIST_FILE_EXT_2);
        }
        return filename;
    }

    /**
     * True for an intent that opens a playlist file: a view of a playlist type or of a file with
     * a playlist extension.
     */
    public boolean isPlaylistImportIntent(Intent intent) {
        // Only ACTION_VIEW intents that carry data can count.
        if (intent == null || intent.getData() == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }

        String type = intent.getType();
        // A matching declared type is enough. Otherwise the extension of the data path decides.
        if (PLAYLIST_MIME_TYPE.equals(type) || PLAYLIST_MIME_TYPE_1.equals(type)) {
            return true;
        }

        String path = intent.getData().getPath();
        return path != null && (path.endsWith("." + Playlist.PLAYLIST_FILE_EXT_2) || path.endsWith("." + Playlist.PLAYLIST_FILE_EXT));
    }

    /**
     * Adds the playlist in the XML, replacing one with the same UUID. Given an activity, a dialog
     * tells the outcome and closes the activity.
     */
    public boolean importPlaylist(Context context, String xml) {
        Playlist playlist = null;
        try {
            // A parse failure is logged and leaves playlist null. The import then counts as
            // failed, but the dialog is still shown.
            playlist = new Playlist(xml);
        } catch (Exception e) {
            _logger.error("Invalid playlist: " + e.getMessage());
        }

        // An import always replaces a playlist with the same UUID and is recorded for sync.
        boolean imported = playlist != null && addPlaylist(playlist, true, false);

        // Any other context, including null, gets no dialog, and only the result is returned.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            String message = imported
                    ? activity.getString(R.string.playlist_imported_message_format, playlist.getName())
                    : activity.getString(R.string.playlist_import_failed_message);
            // Dismissing the dialog, by OK or otherwise, finishes the activity, so the import
            // screen closes once the user has read the outcome.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.import_playlist_activity_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .setOnDismissListener(dialog -> activity.finish())
                    .show();
        }
        return imported;
    }

    /* ******************************** Helpers ******************************** */

    private void notify(String action) {
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(new Intent(action));
    }

    private static <T> List<T> ordered(List<T> items, int sortOrder) {
        ArrayList<T> list = new ArrayList<>(items);
        // Any other value, including SORT_OLDEST_FIRST, leaves insertion order.
        if (sortOrder == SORT_NEWEST_FIRST) {
            Collections.reverse(list);
        }
        return list;
    }

    private static int indexOf(List<? extends UserContent> items, BiblePosition position) {
        for (int i = 0; i < items.size(); i++) {
            // Linear search in which the first match wins. Each stored item needs a non-null
            // position for this comparison.
            if (getPosition(items.get(i)).equals(position)) {
                return i;
            }
        }
        return -1;
    }

    private static <T extends UserContent> T find(List<T> items, BiblePosition position) {
        int index = indexOf(items, position);
        return index != -1 ? items.get(index) : null;
    }

    /**
     * Replaces the item at the same position, keeping its place in the list, or appends it.
     */
    private static <T extends UserContent> void put(List<T> items, T item, BiblePosition position) {
        int index = indexOf(items, position);
        if (index != -1) {
            items.set(index, item);
        } else {
            items.add(item);
        }
    }

    private static BiblePosition getPosition(UserContent content) {
        // Anything that is not a bookmark or highlight is cast to a note, so only content with a
        // position may be passed here; a playlist would fail the cast.
        if (content instanceof Bookmark) {
            return ((Bookmark) content).position;
        } else if (content instanceof Highlight) {
            return ((Highlight) content).position;
        } else {
            return ((UserNote) content).position;
        }
    }

    private static String getContentKey(UserContent content) {
        // Playlist is checked first because it has no position. For example, a highlight at book
        // 2, chapter 0, verse 5 gets "highlight:2.0.5".
        if (content instanceof Playlist) {
            return "playlist:" + ((Playlist) content).getUUID();
        } else if (content instanceof Bookmark) {
            return "bookmark:" + getPosition(content).toDotString();
        } else if (content instanceof Highlight) {
            return "highlight:" + getPosition(content).toDotString();
        } else {
            return "note:" + getPosition(content).toDotString();
        }
    }

    private UserContent findContent(String key) {
        // Splits at the first colon only, so the rest of the key is kept whole. The position is
        // parsed for every key but is used only for the verse-based types.
        String[] parts = key.split(":", 2);
        BiblePosition position = BiblePosition.fromDotString(parts[1]);
        switch (parts[0]) {
            case "playlist":
                return getPlaylist(parts[1]);
            case "bookmark":
                return getBookmark(position);
            case "highlight":
                return getHighlight(position);
            default:
                return getUserNote(position);
        }
    }

    /**
     * The item's tag names joined with ';', as SyncManager stores them.
     */
    private String getTagString(UserContent content) {
        List<String> names = _contentTags.get(getContentKey(content));
        // Tags A and B give "A;B", and an item without tags gives an empty string.
        return names != null ? TextUtils.join(";", names) : "";
    }

    /**
     * Sends the item's current state to sync as an add, the same record its own setter makes.
     * Content of any other type is ignored.
     */
    private void recordChange(UserContent content) {
        String tags = getTagString(content);
        if (content instanceof Playlist) {
            SyncManager.INSTANCE.addPlaylist((Playlist) content, tags);
        } else if (content instanceof Bookmark) {
            SyncManager.INSTANCE.addBookmark((Bookmark) content, tags);
        } else if (content instanceof Highlight) {
            SyncManager.INSTANCE.addHighlight((Highlight) content, tags);
        } else if (content instanceof UserNote) {
            SyncManager.INSTANCE.addNote((UserNote) content, tags);
        }
    }

    private boolean isPlaylistFilenameTaken(String filename) {
        // A name is taken when a file with that name exists or a kept playlist already claims it.
        if (new File(_playlistsPath, filename).exists()) {
            return true;
        }
        for (Playlist playlist : _playlists.values()) {
            if (filename.equals(playlist.getFilename())) {
                return true;
            }
        }
        return false;
    }

    private void loadPlaylists() {
        // Starting from an empty map drops playlists whose files are gone when the folder is
        // reloaded.
        _playlists.clear();
        File[] files = new File(_playlistsPath).listFiles();
        // listFiles returns null when the folder cannot be listed, and then no playlists are
        // loaded.
        if (files == null) {
            return;
        }

        for (File file : files) {
            String name = file.getName();
            if (name.endsWith("." + Playlist.PLAYLIST_FILE_EXT_2) || name.endsWith("." + Playlist.PLAYLIST_FILE_EXT)) {
                // A bad file is logged and skipped, so one broken playlist does not stop the
                // others from loading.
                try {
                    Playlist playlist = new Playlist(FileUtils.read(file));
                    // The name comes from disk, so a later addPlaylist writes back to this same
                    // file.
                    playlist.setFilename(name);
                    // When two files share a UUID, the one listed later wins.
                    _playlists.put(playlist.getUUID(), playlist);
                } catch (Exception e) {
                    _logger.error("Unable to load playlist " + name + ": " + e.getMessage());
                }
            }
        }
    }

    private void loadUserContent() {
        _bookmarks.clear();
        _highlights.clear();
        _userNotes.clear();
        _tags.clear();
        _contentTags.clear();

        File file = new File(_userContentPath, USER_CONTENT_FILE);
        // With no file, as on a first run, everything stays empty.
        if (!file.exists()) {
            return;
        }

        // A read or parse error ends loading at that point, and the items already read stay in the
        // lists.
        try {
            JSONObject json = new JSONObject(FileUtils.read(file));

            JSONArray items = json.optJSONArray("bookmarks");
            for (int i = 0; items != null && i < items.length(); i++) {
                Bookmark bookmark = new Bookmark();
                // optString and optInt give an empty string or 0 for a missing field instead of
                // throwing.
                bookmark.position = BiblePosition.fromDotString(items.getJSONObject(i).optString("position"));
                bookmark.text = items.getJSONObject(i).optString("text");
                _bookmarks.add(bookmark);
            }

            items = json.optJSONArray("highlights");
            for (int i = 0; items != null && i < items.length(); i++) {
                Highlight highlight = new Highlight();
                highlight.position = BiblePosition.fromDotString(items.getJSONObject(i).optString("position"));
                // A missing colour reads as 0, the no-highlight code.
                highlight.color = items.getJSONObject(i).optInt("color");
                _highlights.add(highlight);
            }

            items = json.optJSONArray("notes");
            for (int i = 0; items != null && i < items.length(); i++) {
                UserNote note = new UserNote();
                note.position = BiblePosition.fromDotString(items.getJSONObject(i).optString("position"));
                note.text = items.getJSONObject(i).optString("text");
                _userNotes.add(note);
            }

            items = json.optJSONArray("tags");
            for (int i = 0; items != null && i < items.length(); i++) {
                _tags.add(new Tag(items.getString(i)));
            }

            // Each key maps to an array of tag names. A value that is not an array throws, which
            // ends loading here.
            JSONObject contentTags = json.optJSONObject("contentTags");
            if (contentTags != null) {
                JSONArray keys = contentTags.names();
                for (int i = 0; keys != null && i < keys.length(); i++) {
                    JSONArray names = contentTags.getJSONArray(keys.getString(i));
                    ArrayList<String> list = new ArrayList<>();
                    for (int j = 0; j < names.length(); j++) {
                        list.add(names.getString(j));
                    }
                    _contentTags.put(keys.getString(i), list);
                }
            }
        } catch (IOException | JSONException e) {
            _logger.error("Unable to load user content: " + e.getMessage());
        }
    }

    /**
     * Writes every list and map in full on each call. The field names must match the ones
     * loadUserContent reads, so a rename has to be made in both places.
     */
    private void save() {
        try {
            JSONObject json = new JSONObject();

            JSONArray items = new JSONArray();
            for (Bookmark bookmark : _bookmarks) {
                // Items are written in list order, so the order they were added survives a
                // restart.
                items.put(new JSONObject().put("position", bookmark.position.toDotString()).put("text", bookmark.text));
            }
            json.put("bookmarks", items);

            items = new JSONArray();
            for (Highlight highlight : _highlights) {
                items.put(new JSONObject().put("position", highlight.position.toDotString()).put("color", highlight.color));
            }
            json.put("highlights", items);

            items = new JSONArray();
            for (UserNote note : _userNotes) {
                items.put(new JSONObject().put("position", note.position.toDotString()).put("text", note.text));
            }
            json.put("notes", items);

            items = new JSONArray();
            for (Tag tag : _tags) {
                items.put(tag.name);
            }
            json.put("tags", items);

            JSONObject contentTags = new JSONObject();
            // The map's iteration order is not kept, which does not matter because entries are
            // looked up by key.
            for (Map.Entry<String, List<String>> entry : _contentTags.entrySet()) {
                contentTags.put(entry.getKey(), new JSONArray(entry.getValue()));
            }
            json.put("contentTags", contentTags);

            // A write error is logged, and the in-memory data keeps the change that was made.
            FileUtils.write(json.toString(), FileUtils.combine(_userContentPath, USER_CONTENT_FILE));
        } catch (IOException | JSONException e) {
            _logger.error("Unable to save user content: " + e.getMessage());
        }
    }
}
