/*
 * Checks that the history screen lists entries newest first and labels a plan entry with its
 * playlist and section names. It also checks that tapping an entry starts the player with the
 * matching intent. The test seeds a two-section playlist and two HistoryEntry records, one plain
 * verse and one inside the playlist, through the HistoryManager from Managers before it opens the
 * screen.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.UserContentScreens.click;
import static com.jalrafen.audiobible.activity.UserContentScreens.list;
import static com.jalrafen.audiobible.activity.UserContentScreens.text;
import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.bible;
import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.position;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.history.HistoryEntry;
import com.jalrafen.audiobible.data.history.HistoryManager;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.manager.Managers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest extends UserContentScreens {
    @Test
    public void historyListsWhatWasReadNewestFirstAndGoesBackToIt() {
        Playlist playlist = new Playlist();
        playlist.setName("Week");
        playlist.addSection("Day 1");
        playlist.addSection("Day 2");
        _manager.addPlaylist(playlist);

        HistoryEntry verse = new HistoryEntry();
        verse.position = position(0, 0, 2);
        HistoryEntry inPlan = new HistoryEntry();
        inPlan.position = position(0, 0, 5);
        // Linking the entry to the playlist's UUID and section makes it a plan entry;
        // playlistVerse 3 comes back as playlistSectionItem when the row is tapped.
        inPlan.playlist = playlist.getUUID();
        inPlan.playlistSection = 1;
        inPlan.playlistVerse = 3;
        HistoryManager history = Managers.get(HistoryManager.class);
        history.addEntry(verse);
        // inPlan is added last, so as the newest entry it becomes row 0.
        history.addEntry(inPlan);

        HistoryActivity activity = UserContentScreens.start(HistoryActivity.class, null);
        RecyclerView list = list(activity);

        assertEquals(bible().getPositionTitle(position(0, 0, 5), Bible.PositionTitleFormat.FULL), text(list, 0, R.id.history_title_text_view));
        // Section index 1 maps to the second section name, Day 2, which is shown after the
        // playlist name.
        assertEquals("Week: Day 2", text(list, 0, R.id.history_detail_text_view));

        // A plan entry reopens the playlist at its saved section and item through a newPlaylist
        // action.
        click(list, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("newPlaylist", started.getAction());
        assertEquals(playlist.getUUID(), started.getStringExtra("playlistUUID"));
        assertEquals(1, started.getIntExtra("playlistSection", -1));
        assertEquals(3, started.getIntExtra("playlistSectionItem", -1));

        // The plain verse entry opens by its position through a newPosition action instead.
        click(list, 1, 0);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals("newPosition", started.getAction());
        assertEquals(position(0, 0, 2), started.getParcelableExtra("positionStart"));
    }
}
