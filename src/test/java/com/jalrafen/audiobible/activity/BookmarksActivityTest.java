/*
 * Robolectric tests of the bookmark editor and the bookmarks list. They extend UserContentScreens,
 * which supplies _manager and helpers that start screens, read and click cards, choose dialog
 * items and drive the snackbar. Each test stores bookmarks straight through _manager.setBookmark,
 * starts a screen, acts on it, then checks the list rows or the stored bookmarks.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.UserContentScreens.choose;
import static com.jalrafen.audiobible.activity.UserContentScreens.click;
import static com.jalrafen.audiobible.activity.UserContentScreens.items;
import static com.jalrafen.audiobible.activity.UserContentScreens.list;
import static com.jalrafen.audiobible.activity.UserContentScreens.text;
import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.bible;
import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.bookmark;
import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.Bookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest extends UserContentScreens {
    private static String title(BiblePosition position) {
        // The card title is the position's FULL title from the test Bible, so the expected title
        // is built the same way.
        return bible().getPositionTitle(position, Bible.PositionTitleFormat.FULL);
    }

    @Test
    public void bookmarkAddedFromAVerseWithALabel() {
        // The editor takes the verse to bookmark from the "position" extra.
        Intent intent = new Intent().putExtra("position", position(0, 0, 3));
        BookmarkEditorActivity editor = UserContentScreens.start(BookmarkEditorActivity.class, intent);
        ((EditText) editor.findViewById(R.id.bookmark_editor_text_edit_text)).setText("Light");

        // Going back both saves the label and finishes the editor with RESULT_FIRST_USER. The
        // label is then stored under the same position.
        editor.onBackPressed();

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(editor).getResultCode());
        assertEquals("Light", _manager.getBookmark(position(0, 0, 3)).text);
    }

    @Test
    public void bookmarksListByPositionThenNewestFirst() {
        // Stored in the order first, second, third. The default order is by position, so third, at
        // position(0, 0, 2), comes before first and second.
        _manager.setBookmark(bookmark(position(0, 0, 4), "first"), false);
        _manager.setBookmark(bookmark(position(0, 1, 0), "second"), false);
        _manager.setBookmark(bookmark(position(0, 0, 2), "third"), false);
        BookmarksActivity activity = UserContentScreens.start(BookmarksActivity.class, null);
        RecyclerView list = list(activity);

        // Row 0 is identified by its title, rows 1 and 2 by their labels.
        assertEquals(title(position(0, 0, 2)), text(list, 0, R.id.bookmark_card_title_text_view));
        assertEquals("first", text(list, 1, R.id.bookmark_card_description_text_view));
        assertEquals("second", text(list, 2, R.id.bookmark_card_description_text_view));

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        // After the sort menu and choose(1, 0), the bookmark stored last comes first: third,
        // second, first.
        choose(1, 0);

        List<Bookmark> items = items(list);
        assertEquals("third", items.get(0).text);
        assertEquals("second", items.get(1).text);
        assertEquals("first", items.get(2).text);
    }

    @Test
    public void editedBookmarkIsShownOnReturn() {
        _manager.setBookmark(bookmark(position(0, 0, 1), "old"), false);
        BookmarksActivity activity = UserContentScreens.start(BookmarksActivity.class, null);
        RecyclerView list = list(activity);

        click(list, 0, R.id.bookmark_card_edit_button);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookmarkEditorActivity.class.getName(), started.getComponent().getClassName());
        // The edit button hands the bookmark's position to the editor through the "position"
        // extra.
        assertEquals(position(0, 0, 1), started.getParcelableExtra("position"));

        // The stored label is changed without running the editor. Delivering RESULT_FIRST_USER
        // back to the list is what makes it show "new".
        _manager.setBookmark(bookmark(position(0, 0, 1), "new"), false);
        shadowOf(activity).receiveResult(started, Activity.RESULT_FIRST_USER, null);

        assertEquals("new", text(list, 0, R.id.bookmark_card_description_text_view));
    }

    @Test
    public void deletedBookmarkComesBackWithUndoAndGoesWithoutIt() {
        _manager.setBookmark(bookmark(position(0, 0, 1), "keep?"), false);
        BookmarksActivity activity = UserContentScreens.start(BookmarksActivity.class, null);
        RecyclerView list = list(activity);

        click(list, 0, R.id.bookmark_card_delete_button);
        // Deleting removes the row at once, before the snackbar decides.
        assertEquals(0, list.getAdapter().getItemCount());
        UserContentScreens.snackbarUndo(activity);

        // Undo restores both the row and the stored bookmark.
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(_manager.getBookmark(position(0, 0, 1)));

        click(list, 0, R.id.bookmark_card_delete_button);
        // Letting the snackbar time out without undo makes the deletion final in the manager as
        // well as in the list.
        UserContentScreens.snackbarTimesOut();

        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(_manager.getBookmark(position(0, 0, 1)));
    }

    @Test
    public void tappingABookmarkJumpsToItsVerse() {
        _manager.setBookmark(bookmark(position(0, 0, 7), ""), false);
        BookmarksActivity activity = UserContentScreens.start(BookmarksActivity.class, null);

        click(list(activity), 0, 0);

        // Tapping the row starts MainActivity with action "newPosition" and the bookmark's
        // position as "positionStart".
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("newPosition", started.getAction());
        assertEquals(position(0, 0, 7), started.getParcelableExtra("positionStart"));
    }
}
