/*
 * Drives SyncManager from end to end. Each test launches the app, logs in, and then turns on every
 * content-sync switch. It makes local changes through UserContentManager or server-side changes
 * through LoginManager, then runs a sync and waits until isSyncing turns false. What was sent is
 * checked by scanning the requests that StubServerRule recorded for PutUserContentItemEx calls.
 * What is stored is checked by reading the sync item database and the manager. Items are keyed by
 * a type and a dotted name made from a position's three numbers.
 */
package com.jalrafen.audiobible.data.sync;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.bookmark;
import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.note;
import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.UserSettingsActivity;
import com.jalrafen.audiobible.activity.UserSettingsActivityTest;
import com.jalrafen.audiobible.fragment.UserSettingsFragment;
import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.data.usercontent.UserContentTestApp;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.UserContentItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    /** The stand-in server's seeded playlist for reader@example.com. */
    private static final String SERVER_PLAYLIST = "9c4d2a10-7b3e-4f5a-8c21-6e7f8a9b0c11";

    private UserContentManager _manager;
    private SyncItemDao _items;

    @Before
    public void setUp() throws Exception {
        // The app is launched first so that UserContentManager.manager() returns the running
        // manager.
        AppStart.launch(AppStart.launcherIntent());
        _manager = UserContentManager.manager();
        UserSettings.setBoolean("contentSyncEnabled", false);
        UserContentTestApp.login();
        // All six switches are turned on after login; one test turns reading-position sync off
        // again and back on through the settings screen.
        for (String key : new String[]{"contentSyncEnabled", "contentSyncPlaylists", "contentSyncBookmarks", "contentSyncHighlights", "contentSyncNotes", "contentSyncReadingPosition"}) {
            UserSettings.setBoolean(key, true);
        }
        _items = SyncItemDatabase.Companion.getSyncItemDatabase(RuntimeEnvironment.getApplication()).syncItemDao();
    }

    @After
    public void tearDown() {
        AppStart.stop();
    }

    /** The sync database's record, read off the main thread as Room requires. */
    private SyncItem item(String type, String name) throws Exception {
        // A one-element array lets the lambda hand back its result, and join makes the write
        // visible before it is read.
        SyncItem[] item = new SyncItem[1];
        Thread reader = new Thread(() -> item[0] = _items.fetchSyncItem(type, name));
        reader.start();
        reader.join();
        return item[0];
    }

    private boolean recorded(String type, String name) {
        try {
            return item(type, name) != null;
        } catch (Exception e) {
            // The checked exception is wrapped so that this can be called from a waitFor lambda,
            // which cannot throw it.
            throw new AssertionError(e);
        }
    }

    /** True when one item sent to the server held all the texts. */
    private static boolean pushed(String... texts) throws Exception {
        // All texts must appear in the same request. For example, pushed("\"0.0.9\"",
        // "\"tags\":[]") passes only when one PutUserContentItemEx body holds both.
        for (Map<String, String> request : StubServerRule.requests()) {
            if (request.get("path").endsWith("PutUserContentItemEx")) {
                boolean all = true;
                for (String text : texts) {
                    all &= request.get("part:UserContentItem").contains(text);
                }
                if (all) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void synchronize() {
        SyncManager.INSTANCE.synchronize();
        // synchronize only starts the work, so the test waits until SyncManager reports that it is
        // no longer syncing.
        waitFor(() -> !SyncManager.INSTANCE.isSyncing());
    }

    @Test
    public void localChangeIsPushedAndServerContentIsPulled() throws Exception {
        _manager.setUserNote(note(position(0, 0, 12), "Kept before syncing"), true);
        _manager.setBookmark(bookmark(position(0, 0, 9), "Stars"), false);
        // The sync record is written asynchronously, so the sync waits until the bookmark has one;
        // otherwise there would be nothing to push.
        waitFor(() -> recorded("bookmark", "0.0.9"));

        synchronize();

        // The bookmark has no tags: it is sent with none.
        assertTrue(pushed("\"0.0.9\"", "\"tags\":[]"));
        assertTrue(pushed("Kept before syncing"));
        // A pushed item no longer needs a sync.
        assertFalse(item("bookmark", "0.0.9").requiresSync);

        // These items were not made locally, so they show that server content was pulled into the
        // manager, including the bookmark's tag.
        assertEquals("In the beginning", _manager.getBookmark(position(0, 0, 0)).text);
        assertEquals(Collections.singletonList(new Tag("Creation")), _manager.getUserContentTags(_manager.getBookmark(position(0, 0, 0))));
        assertEquals(1, _manager.getHighlight(position(0, 0, 2)).color);
        assertEquals("Made in his image.", _manager.getUserNote(position(0, 0, 26)).text);
        // The server playlist is waited for separately rather than read at once.
        waitFor(() -> _manager.getPlaylist(SERVER_PLAYLIST) != null);
        assertEquals("Evening reading", _manager.getPlaylist(SERVER_PLAYLIST).getName());
    }

    @Test
    public void laterChangesOnEitherSideMeetOnTheNextSync() throws Exception {
        _manager.setBookmark(bookmark(position(0, 0, 11), "Seasons"), false);
        waitFor(() -> recorded("bookmark", "0.0.11"));
        synchronize();

        UserContentItem elsewhere = new UserContentItem();
        elsewhere.itemType = "note";
        elsewhere.name = "0.0.20";
        elsewhere.data = "Written on another device";
        // A change is made on the server while a local removal is pending, so the next sync has
        // work to do in both directions.
        LoginManager.manager().updateUserContent(elsewhere);
        _manager.removeBookmark(position(0, 0, 11), false);
        waitFor(() -> {
            try {
                SyncItem removed = item("bookmark", "0.0.11");
                // A removal keeps its record marked gone and still needing a sync. isGone is a
                // boxed Boolean, so Boolean.TRUE.equals also copes with null.
                return Boolean.TRUE.equals(removed.isGone) && removed.requiresSync;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        synchronize();

        assertEquals("Written on another device", _manager.getUserNote(position(0, 0, 20)).text);
        assertNull(_manager.getBookmark(position(0, 0, 11)));
        // The removal is sent as a deleted item, not dropped quietly.
        assertTrue(pushed("\"0.0.11\"", "\"isDeleted\":true"));
    }

    @Test
    public void aVerseRangeIsSyncedOnceTheSettingsRowTurnsReadingPositionSyncOn() throws Exception {
        UserSettings.setBoolean("contentSyncReadingPosition", false);
        Application app = RuntimeEnvironment.getApplication();
        Screens.open(UserSettingsActivity.class, new Intent(app, UserSettingsActivity.class));
        UserSettingsFragment fragment = UserSettingsActivityTest.settingsFragment();
        ListAdapter rows = fragment.getPreferenceScreen().getRootAdapter();
        // The preference's row is found in the adapter and clicked at that list position, as a
        // user tap would be, rather than by setting the value directly.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == fragment.findPreference("contentSyncReadingPosition")) {
                ((ListView) fragment.getView().findViewById(android.R.id.list)).performItemClick(null, i, 0);
            }
        }
        assertTrue(UserSettings.getBoolean("contentSyncReadingPosition"));

        // The newPosition intent carries a start and an end, so the player position is a verse
        // range; it is recorded under the "setting" type as "playerposition".
        Screens.open(MainActivity.class, new Intent(app, MainActivity.class).setAction("newPosition")
                .putExtra("positionStart", position(0, 0, 0)).putExtra("positionEnd", position(0, 0, 5)));
        waitFor(() -> recorded("setting", "playerposition"));
        synchronize();

        // In the form that the sync reads back (BiblePosition.fromDotString).
        assertTrue(pushed("\"0.0.0;0.0.5;0\""));
    }

    @Test
    public void aSyncThatFailsOnAServerValueLetsTheNextSyncRun() throws Exception {
        // "yellow" is not a numeric colour, so the first sync meets a server value that it cannot
        // use.
        UserContentItem highlight = new UserContentItem();
        highlight.itemType = "highlight";
        highlight.name = "0.0.4";
        highlight.data = "yellow";
        LoginManager.manager().updateUserContent(highlight);
        synchronize();

        // The same item now holds a valid colour; the assertion holds only if the second sync ran
        // and applied it despite the earlier failure.
        highlight.data = "2";
        LoginManager.manager().updateUserContent(highlight);
        synchronize();

        assertEquals(2, _manager.getHighlight(position(0, 0, 4)).color);
    }
}
