/*
 * Tests the reading-plan editor: a new plan saved from its name and sections, a plan with no name
 * left unsaved, and an edit that keeps the progress, entry flags and tags of sections that were
 * not removed. Screens are started through UserContentScreens, and the saved plans are read back
 * from its manager.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSectionEntry;
import com.jalrafen.audiobible.data.usercontent.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistEditorActivityTest extends UserContentScreens {
    /**
     * Returns the section view at an index; the sections layout holds one child per added section.
     */
    private static View section(PlaylistEditorActivity editor, int index) {
        return ((LinearLayout) editor.findViewById(R.id.playlist_editor_sections_layout)).getChildAt(index);
    }

    private static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    @Test
    public void newPlanIsSavedWithItsSections() {
        // Starting with no intent opens the editor for a new plan.
        PlaylistEditorActivity editor = UserContentScreens.start(PlaylistEditorActivity.class, null);
        View root = editor.getWindow().getDecorView();
        type(root, R.id.playlist_editor_name_edit_text, "Mornings");
        editor.findViewById(R.id.playlist_editor_add_section_button).performClick();
        type(section(editor, 0), R.id.playlist_editor_section_name_edit_text, "Day 1");
        // The blank line adds no entry, so this text gives two entries that together cover four
        // Bible positions.
        type(section(editor, 0), R.id.playlist_editor_section_verses_edit_text, "0.0.0-0.0.2\n\n0.0.5");

        // Done saves the plan and finishes the editor.
        shadowOf(editor).clickMenuItem(R.id.action_done);

        assertTrue(editor.isFinishing());
        Playlist saved = _manager.getPlaylists().get(0);
        assertEquals("Mornings", saved.getName());
        assertEquals("Day 1", saved.getSection(0).getName());
        assertEquals(2, saved.getSection(0).getEntryCount());
        assertEquals(4, saved.getSection(0).getBiblePositions().size());
    }

    @Test
    public void planWithoutANameIsNotSaved() {
        PlaylistEditorActivity editor = UserContentScreens.start(PlaylistEditorActivity.class, null);
        editor.findViewById(R.id.playlist_editor_add_section_button).performClick();

        // Back on a plan with no name neither saves it nor leaves the screen.
        editor.onBackPressed();

        assertFalse(editor.isFinishing());
        assertTrue(_manager.getPlaylists().isEmpty());
    }

    @Test
    public void editedPlanKeepsTheProgressAndEntriesOfUnchangedSections() {
        Playlist plan = new Playlist();
        plan.setName("Week");
        PlaylistSectionEntry paused = new PlaylistSectionEntry();
        paused.setText("0.0.1");
        paused.setPauseAfterPlay(true);
        plan.addSection("Day 1").addEntry(paused);
        // Day 1 is marked completed and its one entry pauses after play, so the test can check
        // both survive the edit.
        plan.getSection(0).setCompleted(true);
        plan.addSection("Day 2");
        _manager.addPlaylist(plan);
        // A tag is attached so the test can check the edit keeps the plan's tags.
        _manager.setUserContentTags(Collections.singletonList(new Tag("Home")), plan, false);

        // Passing the plan's UUID opens the editor on that stored plan instead of a new one.
        Intent intent = new Intent().putExtra("playlistUUID", plan.getUUID());
        PlaylistEditorActivity editor = UserContentScreens.start(PlaylistEditorActivity.class, intent);
        // Removes Day 2, the second section, leaving only the renamed first day.
        section(editor, 1).findViewById(R.id.playlist_editor_section_remove_button).performClick();
        type(section(editor, 0), R.id.playlist_editor_section_name_edit_text, "First day");
        // Back with changes saves them and finishes with RESULT_FIRST_USER.
        editor.onBackPressed();

        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(editor).getResultCode());
        Playlist saved = _manager.getPlaylist(plan.getUUID());
        assertEquals(1, saved.getSectionCount());
        assertEquals("First day", saved.getSection(0).getName());
        // Renaming a section keeps its completed flag and its entries' settings.
        assertTrue(saved.getSection(0).getCompleted());
        assertTrue(saved.getSection(0).getEntry(0).isPauseAfterPlay());
        assertEquals(Collections.singletonList(new Tag("Home")), _manager.getUserContentTags(saved));
    }
}
