/*
 * Exercises the study tab's container fragment, which stacks child screens: the options list, a
 * note, a material list, a picture grid and the image viewer. openStudy starts the app through
 * PlaybackTestSupport, optionally downloads and selects a study Bible, and checks that the Study
 * tab shows only in that case. It then keeps the container in _study. top() takes the newest child
 * fragment as the current screen, and tapRow clicks a row and idles so the screen it pushes is
 * committed before top() reads it. The second test pushes a list file of an unknown type directly
 * and checks that the options screen stays on top.
 */
package com.jalrafen.audiobible.fragment;

import static com.jalrafen.audiobible.MainLooper.idle;
import static com.jalrafen.audiobible.PlaybackTestSupport.downloadAndSelectBible;
import static com.jalrafen.audiobible.PlaybackTestSupport.openMain;
import static com.jalrafen.audiobible.PlaybackTestSupport.showBible;
import static com.jalrafen.audiobible.PlaybackTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.PlaybackTestSupport;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.view.StyleableWebView;
import com.jalrafen.audiobible.widget.ZoomableImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudyOptionsContainerFragmentTest
{
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; write() puts list files
     * there.
     */
    @Rule
    public final TemporaryFolder _folder = new TemporaryFolder();

    private MainActivity _main;
    private StudyOptionsContainerFragment _study;

    @After
    public void tearDown()
    {
        PlaybackTestSupport.stop();
    }

    private File write(String name, String text) throws Exception
    {
        File file = new File(_folder.getRoot(), name);
        // Text is written as UTF-8 bytes, replacing any file of the same name.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private Fragment top()
    {
        java.util.List<Fragment> fragments = _study.getChildFragmentManager().getFragments();
        // The last fragment in the child manager's list is read as the top of the stack. An empty
        // list makes get(-1) throw IndexOutOfBoundsException.
        return fragments.get(fragments.size() - 1);
    }

    private static void tapRow(AdapterView<?> list, int row)
    {
        // getView with a null convertView builds a fresh row view to pass as the clicked view. The
        // row index is used as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The click pushes a child fragment through a transaction, and idling runs it so top()
        // sees the new screen.
        idle();
    }

    /**
     * Starts the app on its reader, from whose menu the study Bible of the server's catalog is
     * downloaded and selected if asked, and taps the Study tab.
     */
    private void openStudy(boolean studyBible) throws Exception
    {
        startApp(false);
        _main = openMain();
        showBible(_main);
        if (studyBible)
        {
            downloadAndSelectBible(_main, 4);
        }
        // The Study tab is visible only once a study Bible is selected. Checking this before the
        // click makes a missing tab fail here, not at performClick.
        assertEquals(studyBible ? View.VISIBLE : View.GONE, _main.findViewById(R.id.main_tab_study).getVisibility());
        _main.findViewById(R.id.main_tab_study).performClick();
        idle();
        for (Fragment fragment : _main.getSupportFragmentManager().getFragments())
        {
            // If more than one container exists, the last one listed is kept. If none exists,
            // _study stays null and top() throws.
            if (fragment instanceof StudyOptionsContainerFragment)
            {
                _study = (StudyOptionsContainerFragment) fragment;
            }
        }
        assertTrue(top() instanceof StudyOptionsFragment);
    }

    @Test
    public void theStudyBibleOpensItsNotesListsAndPicturesInTheImageViewer() throws Exception
    {
        openStudy(true);
        ListView options = top().requireView().findViewById(R.id.list_view);
        assertEquals("Book study", options.getAdapter().getItem(0));

        // Row 0 is "Book study". Row 1 opens a note, whose HTML the shadow WebView exposes from
        // the last loadDataWithBaseURL call.
        tapRow(options, 1);
        assertTrue(top() instanceof RelatedMaterialNoteFragment);
        StyleableWebView note = top().requireView().findViewById(R.id.related_material_note_web_view);
        assertTrue(shadowOf(note).getLastLoadDataWithBaseURL().data.contains("The Psalms are the songs and prayers of Israel"));
        assertEquals("Introduction to the Psalms", _main.getSubTitle().toString());

        // Back on the container pops the note and leaves the options list on top again.
        _study.onBackPressed();
        idle();
        assertTrue(top() instanceof StudyOptionsFragment);
        tapRow(top().requireView().findViewById(R.id.list_view), 2);
        assertTrue(top() instanceof RelatedMaterialListFragment);
        assertEquals("Studying Psalm 1", _main.getSubTitle().toString());
        ListView entries = top().requireView().findViewById(R.id.list_view);
        assertEquals("The two ways", entries.getAdapter().getItem(0));

        // In this list, row 1 opens a picture grid rather than a note.
        tapRow(entries, 1);
        assertTrue(top() instanceof RelatedMaterialImageGridFragment);
        GridView pictures = top().requireView().findViewById(R.id.related_material_grid_view);
        View cell = pictures.getAdapter().getView(0, null, pictures);
        assertEquals("A tree by the rivers of water", ((TextView) cell.findViewById(R.id.related_material_grid_item_title_text_view)).getText().toString());

        tapRow(pictures, 0);
        assertTrue(top() instanceof ImageViewerFragment);
        View viewer = top().requireView();
        assertEquals("A tree by the rivers of water", ((TextView) viewer.findViewById(R.id.image_viewer_description_text_view)).getText().toString());
        BitmapDrawable image = (BitmapDrawable) ((ZoomableImageView) viewer.findViewById(R.id.image_viewer_image_view)).getDrawable();
        assertNotNull(image);
        // The viewer shows the picture at 300 by 200 pixels, so the bitmap is asserted to arrive
        // at full size.
        assertEquals(300, image.getBitmap().getWidth());
        assertEquals(200, image.getBitmap().getHeight());
    }

    @Test
    public void aListOfAnUnknownTypeOpensNothing() throws Exception
    {
        File list = write("other.list", "{\"type\": \"timeline\", \"items\": []}");
        openStudy(false);

        // "timeline" is not a type the container opens, so nothing is pushed and the options list
        // stays on top.
        _study.push(list.getPath(), "Timeline", true);
        idle();

        assertTrue(top() instanceof StudyOptionsFragment);
    }
}
