/*
 * Tests highlighting through HighlightPickerActivity and listing through HighlightsActivity, using
 * the UserContentScreens base class, whose _manager holds the highlights. picker puts the
 * positions to colour into the intent and starts the picker. The first test colours two verses and
 * reads them back from both the manager and the list. The second edits an existing highlight from
 * the list and removes it.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.UserContentScreens.click;
import static com.jalrafen.audiobible.activity.UserContentScreens.items;
import static com.jalrafen.audiobible.activity.UserContentScreens.list;
import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.highlight;
import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.Highlight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HighlightsActivityTest extends UserContentScreens {
    /**
     * The positions travel as a parcelable ArrayList under HighlightPickerActivity.POSITIONS.
     */
    private static HighlightPickerActivity picker(BiblePosition... positions) {
        Intent intent = new Intent().putParcelableArrayListExtra(HighlightPickerActivity.POSITIONS, new ArrayList<>(Arrays.asList(positions)));
        return UserContentScreens.start(HighlightPickerActivity.class, intent);
    }

    @Test
    public void colourPickedForVersesHighlightsEachAndIsListed() {
        HighlightPickerActivity picker = picker(position(0, 0, 5), position(0, 0, 6));
        picker.findViewById(R.id.highlight_color_button_green).performClick();
        // Back closes the picker with RESULT_FIRST_USER, and the green button is expected to store
        // color 4 on every position.
        picker.onBackPressed();

        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(picker).getResultCode());
        assertEquals(4, _manager.getHighlight(position(0, 0, 5)).color);
        assertEquals(4, _manager.getHighlight(position(0, 0, 6)).color);

        HighlightsActivity activity = UserContentScreens.start(HighlightsActivity.class, null);
        // The list is in position order, so verse 5 comes before verse 6.
        List<Highlight> listed = items(list(activity));
        assertEquals(position(0, 0, 5), listed.get(0).position);
        assertEquals(position(0, 0, 6), listed.get(1).position);
    }

    @Test
    public void pickingNoColourRemovesTheHighlightFromTheList() {
        // Seeds one highlight with color 2, so the list has a single row to edit.
        _manager.setHighlight(highlight(position(0, 0, 1), 2), false);
        HighlightsActivity activity = UserContentScreens.start(HighlightsActivity.class, null);
        RecyclerView list = list(activity);

        click(list, 0, R.id.highlight_card_edit_button);
        Intent started = shadowOf(activity).getNextStartedActivity();
        HighlightPickerActivity picker = UserContentScreens.start(HighlightPickerActivity.class, started);
        picker.findViewById(R.id.highlight_color_button_none).performClick();
        picker.onBackPressed();
        // Only the result code is handed back, with no intent. After that, the list must show no
        // rows, because the highlight is gone.
        shadowOf(activity).receiveResult(started, shadowOf(picker).getResultCode(), null);

        assertNull(_manager.getHighlight(position(0, 0, 1)));
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
