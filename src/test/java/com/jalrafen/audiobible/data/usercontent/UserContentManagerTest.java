/*
 * Exercises UserContentManager over real directories in the app's files directory. restart()
 * builds a fresh manager over the same paths, which shows what was written to disk. The tests
 * cover persistence of notes, bookmarks, highlights, tags and playlists, list ordering, highlight
 * removal by colour 0, tag removal, replacing a playlist by UUID, playlist broadcasts, hidden
 * playlists, file naming and the recognition of import intents.
 */
package com.jalrafen.audiobible.data.usercontent;

import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.bookmark;
import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.highlight;
import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.note;
import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.MainLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserContentManagerTest {
    private File _userContentDir;
    private File _playlistsDir;
    private UserContentManager _manager;

    @Before
    public void setUp() {
        File root = RuntimeEnvironment.getApplication().getFilesDir();
        _userContentDir = new File(root, "user_content");
        _playlistsDir = new File(root, "playlists");
        _manager = restart();
    }

    private UserContentManager restart() {
        // initialize must follow construction before the manager is used; restart does both.
        UserContentManager manager = new UserContentManager(_userContentDir.getPath(), _playlistsDir.getPath());
        manager.initialize();
        return manager;
    }

    private static Playlist playlist(String name) {
        Playlist playlist = new Playlist();
        playlist.setName(name);
        PlaylistSectionEntry entry = new PlaylistSectionEntry();
        entry.setText("0.0.0-0.0.2");
        playlist.addSection("Day 1").addEntry(entry);
        return playlist;
    }

    @Test
    public void contentAndTagsSurviveARestart() {
        _manager.setBookmark(bookmark(position(0, 1, 2), "Rest"), false);
        _manager.setUserNote(note(position(0, 0, 0), "Beginning"), false);
        _manager.setHighlight(highlight(position(0, 0, 3), 4), false);
        Playlist playlist = playlist("Week one");
        _manager.addPlaylist(playlist);
        // The tags are attached to the note as fetched back from the manager, and a tag name may
        // contain a colon.
        _manager.setUserContentTags(Arrays.asList(new Tag("Creation"), new Tag("Study:Genesis")), _manager.getUserNote(position(0, 0, 0)), false);

        UserContentManager reloaded = restart();

        assertEquals("Rest", reloaded.getBookmark(position(0, 1, 2)).text);
        assertEquals("Beginning", reloaded.getUserNote(position(0, 0, 0)).text);
        assertEquals(4, reloaded.getHighlight(position(0, 0, 3)).color);
        assertEquals(Arrays.asList(new Tag("Creation"), new Tag("Study:Genesis")), reloaded.getUserContentTags(reloaded.getUserNote(position(0, 0, 0))));
        Playlist loaded = reloaded.getPlaylist(playlist.getUUID());
        assertEquals("Week one", loaded.getName());
        // The reloaded playlist keeps the same file name rather than getting a new one.
        assertEquals(playlist.getFilename(), loaded.getFilename());
        // The single entry "0.0.0-0.0.2" expands to three positions.
        assertEquals(3, loaded.getSection(0).getBiblePositions().size());
    }

    @Test
    public void listsComeNewestFirstOrOldestFirstAndAPositionIsKeptOnce() {
        _manager.setUserNote(note(position(0, 0, 5), "first"), false);
        _manager.setUserNote(note(position(0, 0, 1), "second"), false);
        // A note at a position that already has one replaces it, so the list stays at two.
        _manager.setUserNote(note(position(0, 0, 5), "first, edited"), false);

        List<UserNote> newest = _manager.getUserNotes();
        List<UserNote> oldest = _manager.getUserNotes(UserContentManager.SORT_OLDEST_FIRST);

        assertEquals(2, newest.size());
        // The edit keeps the first note's place in the order: newest-first puts "second" ahead,
        // and oldest-first puts the edited note first.
        assertEquals("second", newest.get(0).text);
        assertEquals("first, edited", oldest.get(0).text);
        // Clearing the returned list leaves the manager's notes untouched.
        newest.clear();
        assertEquals(2, _manager.getUserNotes().size());
    }

    @Test
    public void highlightColourZeroRemovesTheHighlight() {
        _manager.setHighlight(highlight(position(2, 3, 4), 2), false);

        // Colour 0 removes the highlight instead of storing it.
        _manager.setHighlight(highlight(position(2, 3, 4), 0), false);

        assertNull(_manager.getHighlight(position(2, 3, 4)));
        assertTrue(_manager.getHighlights().isEmpty());
    }

    @Test
    public void removingATagTakesItOffItsContent() {
        Bookmark bookmark = bookmark(position(0, 0, 0), "");
        _manager.setBookmark(bookmark, false);
        _manager.setUserContentTags(Arrays.asList(new Tag("A"), new Tag("B")), bookmark, false);

        _manager.removeTag(_manager.getTag("A"));

        assertNull(_manager.getTag("A"));
        assertEquals(Collections.singletonList(new Tag("B")), _manager.getUserContentTags(bookmark));
        // The removal is also on disk, since a restarted manager sees only B.
        assertEquals(Collections.singletonList(new Tag("B")), restart().getUserContentTags(bookmark));
    }

    @Test
    public void addingAPlaylistReplacesOneWithItsUUIDOnlyWhenAsked() {
        Playlist playlist = playlist("Original");
        _manager.addPlaylist(playlist);
        Playlist sameUUID = playlist("Other");
        sameUUID.setUUID(playlist.getUUID());

        // Without asking for replacement, a clashing UUID is refused with false and the original
        // is kept.
        assertFalse(_manager.addPlaylist(sameUUID));
        assertEquals("Original", _manager.getPlaylist(playlist.getUUID()).getName());

        // With replacement, the new playlist takes over the old one's file name, so only one file
        // is left in the directory.
        assertTrue(_manager.addPlaylist(sameUUID, true, false));
        assertEquals("Other", _manager.getPlaylist(playlist.getUUID()).getName());
        assertEquals(playlist.getFilename(), sameUUID.getFilename());
        assertEquals(1, _playlistsDir.list().length);
    }

    @Test
    public void playlistChangesAreBroadcastWithTheirUUID() {
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction() + " " + intent.getStringExtra("playlistUUID"));
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, new IntentFilter("playlistsUpdated"));
        broadcasts.registerReceiver(receiver, new IntentFilter("playlistRemoved"));
        Playlist playlist = playlist("Week");

        _manager.addPlaylist(playlist);
        _manager.removePlaylist(playlist, false);
        // Broadcasts wait on the main looper, so idle delivers them in order: the update first,
        // then the removal.
        MainLooper.idle();

        assertEquals(Arrays.asList("playlistsUpdated " + playlist.getUUID(), "playlistRemoved " + playlist.getUUID()), received);
        assertNull(_manager.getPlaylist(playlist.getUUID()));
        // Removing the playlist also deletes its file.
        assertEquals(0, _playlistsDir.list().length);
    }

    @Test
    public void hiddenPlaylistsAreKeptButNotListed() {
        Playlist sermon = playlist("Sermon");
        sermon.setHidden(true);
        _manager.addPlaylist(sermon);

        // getPlaylists leaves hidden playlists out, while getAllPlaylists and a lookup by UUID
        // still find them.
        assertTrue(_manager.getPlaylists().isEmpty());
        assertEquals(1, _manager.getAllPlaylists().size());
        assertNotNull(_manager.getPlaylist(sermon.getUUID()));
    }

    @Test
    public void playlistFileNamesComeFromTheNameAndAreNumberedWhenTaken() {
        _manager.addPlaylist(playlist("Week 1/2"));

        // "/" becomes "_", and because "Week 1_2" is taken by the playlist just added, "_1" is
        // appended before ".pl2".
        assertEquals("Week 1_2_1.pl2", _manager.generatePlaylistFilename("Week 1/2"));
        // A null name falls back to "playlist.pl2".
        assertEquals("playlist.pl2", _manager.generatePlaylistFilename(null));
    }

    @Test
    public void onlyAViewOfAPlaylistTypeOrFileIsAnImport() {
        Intent byType = new Intent(Intent.ACTION_VIEW);
        byType.setDataAndType(Uri.parse("content://mail/attachment/7"), "application/vnd.fs-playlist2");
        Intent byName = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/plan.plf"));
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/plan.txt"));
        Intent send = new Intent(Intent.ACTION_SEND);

        // A VIEW intent counts as an import when it has the playlist MIME type or a ".plf" file
        // name; other extensions and SEND intents do not.
        assertTrue(_manager.isPlaylistImportIntent(byType));
        assertTrue(_manager.isPlaylistImportIntent(byName));
        assertFalse(_manager.isPlaylistImportIntent(other));
        assertFalse(_manager.isPlaylistImportIntent(send));
    }
}
