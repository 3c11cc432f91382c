/*
 * Drives the tags screen through its action-bar add dialog, a row's delete button with and without
 * the snackbar's Undo, and a tap on a row, then checks the listed tags, the stored tags and the
 * activity the tap asks for. Each test inherits from UserContentScreens, which launches the app
 * before each test, stops it after, and exposes the user-content manager as _manager. Tags are
 * seeded through _manager before the screen starts, so the first layout already holds them.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.UserContentScreens.click;
import static com.jalrafen.audiobible.activity.UserContentScreens.items;
import static com.jalrafen.audiobible.activity.UserContentScreens.list;
import static com.jalrafen.audiobible.activity.UserContentScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.usercontent.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TagsActivityTest extends UserContentScreens {
    @Test
    public void tagAddedFromTheActionBarIsListedByName() {
        // The seeded tag gives the added one something to be ordered against; the expected list
        // puts the added tag ahead of it.
        _manager.setTag(new Tag("Prayer"));
        TagsActivity activity = UserContentScreens.start(TagsActivity.class, null);

        shadowOf(activity).clickMenuItem(R.id.action_add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Advent");
        // Pressing the dialog's positive button posts work to the main looper, and idling runs it
        // so the list is up to date before it is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.idle();

        // list() measures and lays the RecyclerView out, so view holders exist when text() looks
        // one up.
        RecyclerView list = list(activity);
        assertEquals(Arrays.asList(new Tag("Advent"), new Tag("Prayer")), items(list));
        assertEquals("Advent", text(list, 0, R.id.tag_name_text_view));
    }

    @Test
    public void deletedTagComesBackWithUndoAndGoesWithoutIt() {
        _manager.setTag(new Tag("Prayer"));
        TagsActivity activity = UserContentScreens.start(TagsActivity.class, null);
        RecyclerView list = list(activity);

        // This first delete is undone: snackbarUndo presses the snackbar's action and idles one
        // second, so the row is back and the count is 1 again.
        click(list, 0, R.id.tag_delete_button);
        UserContentScreens.snackbarUndo(activity);
        assertEquals(1, list.getAdapter().getItemCount());

        // The second delete is left to time out: ten idle seconds let the snackbar close, and only
        // then is the tag gone from the manager.
        click(list, 0, R.id.tag_delete_button);
        UserContentScreens.snackbarTimesOut();
        assertNull(_manager.getTag("Prayer"));
    }

    @Test
    public void tappingATagShowsTheReadingPlansThatCarryIt() {
        _manager.setTag(new Tag("Prayer"));
        TagsActivity activity = UserContentScreens.start(TagsActivity.class, null);

        // A view id of 0 makes click() press the whole card rather than a view inside it.
        click(list(activity), 0, 0);

        // start() drained the activities asked for earlier, so the next started intent is the one
        // this tap produced.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaylistsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Prayer", started.getStringExtra(PlaylistsActivity.TAG));
    }
}
