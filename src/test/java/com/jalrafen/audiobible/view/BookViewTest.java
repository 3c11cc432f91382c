/*
 * Tests that BookView holds its reading state, namely the selection, highlights, bookmark and note
 * indicators and indicator style, until the page's script is ready, then sends it as JavaScript
 * calls. The shadow's last evaluated JavaScript shows what reached the page, and pageReady marks
 * the page's script as loaded.
 */
package com.jalrafen.audiobible.view;

import static com.jalrafen.audiobible.PlaybackTestSupport.pageReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import com.jalrafen.audiobible.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BookViewTest
{
    @After
    public void tearDown()
    {
        AppStart.close();
    }

    @Test
    public void theReadingStateReachesThePageOnlyOnceItsScriptIsReadyAndAgainForEachNewPage()
    {
        Activity activity = AppStart.open(Activity.class, null).get();
        BookView view = new BookView(activity);
        view.setHTMLPath("/data/bibles/kjv/html");

        view.setHTML("<verse id=\"v1\">One</verse><verse id=\"v2\">Two</verse><verse id=\"v3\">Three</verse>", false);
        view.setHighlights(Arrays.asList(0, Color.rgb(255, 235, 59), 0));
        view.setBookmarkIndicatorVisibilities(Arrays.asList(false, false, true));
        view.setSelectedVerseIndicatorStyle(2);
        view.setSelectedVerse(2, BookView.ScrollPosition.TOP, true);
        // Nothing is evaluated before the page is ready, although every setter has already been
        // called.
        assertNull(shadowOf(view).getLastEvaluatedJavascript());

        pageReady(view);
        // The last call made on ready is the scroll, sent with false as its last argument although
        // setSelectedVerse was given true.
        assertEquals("bookView.scrollTo(2,\"TOP\",false)", shadowOf(view).getLastEvaluatedJavascript());
        view.setUserNoteIndicatorVisibilities(Arrays.asList(true, false, false));
        // A setter called after ready sends the whole state in one apply call: a highlight of 0
        // becomes null and Color.rgb(255, 235, 59) becomes rgba with alpha 1.000.
        String state = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(state, state.startsWith("bookView.apply("));
        assertTrue(state, state.contains("\"selected\":2"));
        assertTrue(state, state.contains("\"highlights\":[null,\"rgba(255,235,59,1.000)\",null]"));
        assertTrue(state, state.contains("\"bookmarks\":[false,false,true]"));
        assertTrue(state, state.contains("\"notes\":[true,false,false]"));
        assertTrue(state, state.contains("\"indicatorStyle\":2"));

        // A new page drops what is sent before its script is ready, then gets the whole state.
        view.setHTML("<verse id=\"v1\">Four</verse>", false);
        view.setSelectedVerse(0, BookView.ScrollPosition.VISIBLE, true);
        // The new page's script is not ready, so the selection is held back and the last evaluated
        // call is still the old state.
        assertEquals(state, shadowOf(view).getLastEvaluatedJavascript());
        pageReady(view);
        assertEquals("bookView.scrollTo(0,\"VISIBLE\",false)", shadowOf(view).getLastEvaluatedJavascript());
    }
}
