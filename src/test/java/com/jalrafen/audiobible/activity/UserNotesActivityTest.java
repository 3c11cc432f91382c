/*
 * Drives the note editor and the notes list: writing a note on a verse, sorting and filtering by
 * tag, deleting with and without Undo, and how taps and expanded cards behave after a note above
 * them is removed. Notes and tags are seeded through the inherited _manager with
 * UserContentTestApp's note and position helpers before the list screen starts, so its first
 * layout holds them. Deletes are either undone, with a one-second idle, or left to time out, with
 * a ten-second idle, and only the timeout removes the note from the manager.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.UserContentScreens.card;
import static com.jalrafen.audiobible.activity.UserContentScreens.choose;
import static com.jalrafen.audiobible.activity.UserContentScreens.click;
import static com.jalrafen.audiobible.activity.UserContentScreens.items;
import static com.jalrafen.audiobible.activity.UserContentScreens.list;
import static com.jalrafen.audiobible.activity.UserContentScreens.text;
import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.note;
import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserNotesActivityTest extends UserContentScreens {
    @Test
    public void noteWrittenOnAVerseIsListed() {
        // The editor gets the verse it writes on as the "position" extra.
        Intent intent = new Intent().putExtra("position", position(0, 0, 0));
        UserNoteEditorActivity editor = UserContentScreens.start(UserNoteEditorActivity.class, intent);
        ((EditText) editor.findViewById(R.id.user_note_editor_text_edit_text)).setText("Beginning");
        // Pressing Done ends the editor with RESULT_FIRST_USER, which the next line checks before
        // the list is opened.
        shadowOf(editor).clickMenuItem(R.id.action_done);

        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(editor).getResultCode());
        UserNotesActivity activity = UserContentScreens.start(UserNotesActivity.class, null);
        assertEquals("Beginning", text(list(activity), 0, R.id.user_note_card_description_text_view));
    }

    @Test
    public void notesSortOldestFirstAndFilterByTag() {
        // "old" is stored first and "new" second; the sort chosen below is expected to put "old"
        // first.
        _manager.setUserNote(note(position(0, 0, 9), "old"), false);
        UserNote tagged = note(position(0, 0, 1), "new");
        _manager.setUserNote(tagged, false);
        // Only the "new" note gets the "Prayer" tag, so filtering on it must leave that note
        // alone.
        _manager.setUserContentTags(Collections.singletonList(new Tag("Prayer")), tagged, false);
        UserNotesActivity activity = UserContentScreens.start(UserNotesActivity.class, null);
        RecyclerView list = list(activity);

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        // Picks the third entry of the sort dialog, and 0 presses no button because choosing the
        // entry is enough.
        choose(2, 0);
        List<UserNote> oldestFirst = items(list);
        assertEquals("old", oldestFirst.get(0).text);

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        // The only tag is entry 0 of the filter dialog; the filter is applied only once the
        // positive button is pressed.
        choose(0, DialogInterface.BUTTON_POSITIVE);

        List<UserNote> filtered = items(list);
        assertEquals(1, filtered.size());
        assertEquals("new", filtered.get(0).text);
    }

    @Test
    public void deletedNoteComesBackWithUndoAndGoesWithoutIt() {
        _manager.setUserNote(note(position(0, 0, 2), "note"), false);
        UserNotesActivity activity = UserContentScreens.start(UserNotesActivity.class, null);
        RecyclerView list = list(activity);

        // The card is expanded before its delete button is pressed; after Undo the second delete
        // presses it without expanding again.
        click(list, 0, R.id.user_note_card_expand_button);
        click(list, 0, R.id.user_note_card_delete_button);
        UserContentScreens.snackbarUndo(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        // Undo restores the note in the manager as well as in the list.
        assertNotNull(_manager.getUserNote(position(0, 0, 2)));

        click(list, 0, R.id.user_note_card_delete_button);
        UserContentScreens.snackbarTimesOut();
        assertNull(_manager.getUserNote(position(0, 0, 2)));
    }

    @Test
    public void tappingANoteAfterAnotherWasRemovedJumpsToItsVerse() {
        _manager.setUserNote(note(position(0, 0, 4), "below"), false);
        _manager.setUserNote(note(position(0, 0, 2), "removed"), false);
        UserNotesActivity activity = UserContentScreens.start(UserNotesActivity.class, null);
        RecyclerView list = list(activity);
        // Of the two seeded notes, "removed" is expected first in the list and "below" second.
        assertEquals("removed", text(list, 0, R.id.user_note_card_description_text_view));

        click(list, 0, R.id.user_note_card_expand_button);
        click(list, 0, R.id.user_note_card_delete_button);
        UserContentScreens.snackbarTimesOut();
        // Once the first note is gone, a tap on position 0 must open the verse of the note now
        // shown there, which is position(0, 0, 4).
        click(list, 0, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("newPosition", started.getAction());
        assertEquals(position(0, 0, 4), started.getParcelableExtra("positionStart"));
    }

    @Test
    public void anOpenNoteStaysOpenWhenANoteAboveItIsRemoved() {
        _manager.setUserNote(note(position(0, 0, 4), "open"), false);
        _manager.setUserNote(note(position(0, 0, 2), "removed"), false);
        UserNotesActivity activity = UserContentScreens.start(UserNotesActivity.class, null);
        RecyclerView list = list(activity);

        // Card 1 ("open") is expanded, then card 0 is deleted without waiting for the snackbar.
        click(list, 1, R.id.user_note_card_expand_button);
        click(list, 0, R.id.user_note_card_delete_button);

        // "open" has moved up to position 0 and must keep its expanded state: its content stays
        // visible and its expand button stays turned 180 degrees.
        assertEquals("open", text(list, 0, R.id.user_note_card_description_text_view));
        assertEquals(View.VISIBLE, card(list, 0).findViewById(R.id.user_note_card_expanded_content).getVisibility());
        assertEquals(180f, card(list, 0).findViewById(R.id.user_note_card_expand_button).getRotation(), 0f);
    }
}
