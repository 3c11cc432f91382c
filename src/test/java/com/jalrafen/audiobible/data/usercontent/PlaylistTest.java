/*
 * Checks Playlist and its sections and entries. A playlist serialized and read back keeps its
 * UUID, text, sections, pauses and completion. Entry text turns into Bible positions, and each
 * section turns pause flags into indexes counted over the positions it plays.
 */
package com.jalrafen.audiobible.data.usercontent;

import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.position;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds an entry from position text plus a flag asking playback to pause after it.
     */
    private static PlaylistSectionEntry entry(String text, boolean pause) {
        PlaylistSectionEntry entry = new PlaylistSectionEntry();
        entry.setText(text);
        entry.setPauseAfterPlay(pause);
        return entry;
    }

    @Test
    public void aSerializedPlaylistReadsBackWithItsSectionsEntriesAndProgress() throws Exception {
        Playlist playlist = new Playlist();
        // The ampersand and angle brackets check that special characters survive the serialized
        // form.
        playlist.setName("Fish & <Loaves>");
        playlist.setDescription("Two days");
        PlaylistSection first = playlist.addSection("Day 1");
        first.addEntry(entry("42.5.0-42.5.2", true));
        first.getEntry(0).setDescription("Read slowly");
        first.setCompleted(true);
        playlist.addSection("Day 2").addEntry(entry("42.6.0", false));

        Playlist read = new Playlist(playlist.serialize());

        assertEquals(playlist.getUUID(), read.getUUID());
        assertEquals("Fish & <Loaves>", read.getName());
        assertEquals("Two days", read.getDescription());
        assertEquals(2, read.getSectionCount());
        assertEquals("Read slowly", read.getSection(0).getEntry(0).getDescription());
        // The first entry covers three positions (42.5.0 to 42.5.2), so its pause falls at index
        // 3.
        assertEquals(Arrays.asList(3), read.getSection(0).getPauseIndexes());
        // One of two sections is completed, which gives [true, false] and a progress of 1 / 2 =
        // 0.5.
        assertArrayEquals(new Boolean[]{true, false}, read.getProgressBySection());
        assertEquals(0.5f, read.getProgress(), 0.001f);
        assertEquals(Arrays.asList(position(42, 6, 0)), read.getSection(1).getBiblePositions());
    }

    @Test
    public void entryTextGivesSingleVersesAndRunsWithinAChapter() {
        assertEquals(Arrays.asList(position(0, 0, 0), position(0, 0, 1), position(0, 0, 2), position(18, 22, 0)),
                entry("0.0.0-0.0.2, 18.22.0", false).getBiblePositions());
        // A range that crosses chapters is not expanded: only its two endpoints come back.
        assertEquals(Arrays.asList(position(0, 0, 30), position(0, 1, 2)),
                entry("0.0.30-0.1.2", false).getBiblePositions());
        // A part that is not dotted numbers, such as "Genesis 1", is skipped, and the rest is
        // still read.
        assertEquals(Arrays.asList(position(1, 2, 3)), entry("Genesis 1, 1.2.3", false).getBiblePositions());
        // Empty or null text gives null, not an empty list.
        assertNull(entry("", false).getBiblePositions());
        assertNull(entry(null, false).getBiblePositions());
    }

    @Test
    public void pauseIndexesCountThePositionsPlayedBeforeEachPause() {
        PlaylistSection section = new Playlist().addSection("Day");
        section.addEntry(entry("0.0.0-0.0.2", true));
        section.addEntry(entry("0.0.3", false));
        section.addEntry(entry("nothing", true));
        section.addEntry(entry("0.0.4-0.0.5", true));

        // Positions played run 3, then 4, then still 4 after "nothing", then 6. The pause on the
        // entry with no positions adds no index, which leaves [3, 6].
        assertEquals(Arrays.asList(3, 6), section.getPauseIndexes());
        assertEquals(6, section.getBiblePositions().size());
    }
}
