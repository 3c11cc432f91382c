package com.jalrafen.audiobible.fragment;

import static com.jalrafen.audiobible.MainLooper.idle;
import static com.jalrafen.audiobible.PlaybackTestSupport.openMain;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudyOptionsContainerFragmentTest
{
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
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A study folder: a text list holding a note and an image grid, which holds a 300x200 picture. */
    private File studyMaterial() throws Exception
    {
        write("shepherd.html", "<p>The shepherd leads his flock to water.</p>");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(_folder.getRoot(), "hills.png"));
        write("maps.list", "{\"type\": \"image_grid\", \"items\": [{\"title\": \"Hills of Judea\", \"file\": \"hills.png\"}]}");
        return write("psalms.list", "{\"type\": \"text_list\", \"items\": ["
                + "{\"title\": \"The shepherd\", \"file\": \"shepherd.html\"},"
                + "{\"title\": \"Maps\", \"file\": \"maps.list\"}]}");
    }

    private Fragment top()
    {
        java.util.List<Fragment> fragments = _study.getChildFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private static void tapRow(AdapterView<?> list, int row)
    {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    private void openStudy() throws Exception
    {
        startApp(false);
        _main = openMain();
        _main.findViewById(R.id.main_tab_study).performClick();
        idle();
        for (Fragment fragment : _main.getSupportFragmentManager().getFragments())
        {
            if (fragment instanceof StudyOptionsContainerFragment)
            {
                _study = (StudyOptionsContainerFragment) fragment;
            }
        }
        assertTrue(top() instanceof StudyOptionsFragment);
    }

    @Test
    public void studyListsOpenNotesAndPicturesInTheImageViewer() throws Exception
    {
        File list = studyMaterial();
        openStudy();

        _study.push(list.getPath(), "Psalms study", true);
        idle();
        assertEquals("Psalms study", _main.getSubTitle().toString());
        ListView entries = top().requireView().findViewById(R.id.list_view);
        assertEquals("The shepherd", entries.getAdapter().getItem(0));

        tapRow(entries, 0);
        assertTrue(top() instanceof RelatedMaterialNoteFragment);
        StyleableWebView note = top().requireView().findViewById(R.id.related_material_note_web_view);
        assertTrue(shadowOf(note).getLastLoadDataWithBaseURL().data.contains("The shepherd leads his flock to water."));
        assertEquals("The shepherd", _main.getSubTitle().toString());

        _study.onBackPressed();
        idle();
        assertEquals("Psalms study", _main.getSubTitle().toString());
        entries = top().requireView().findViewById(R.id.list_view);
        tapRow(entries, 1);
        assertTrue(top() instanceof RelatedMaterialImageGridFragment);
        GridView pictures = top().requireView().findViewById(R.id.related_material_grid_view);
        View cell = pictures.getAdapter().getView(0, null, pictures);
        assertEquals("Hills of Judea", ((TextView) cell.findViewById(R.id.related_material_grid_item_title_text_view)).getText().toString());

        tapRow(pictures, 0);
        assertTrue(top() instanceof ImageViewerFragment);
        View viewer = top().requireView();
        assertEquals("Hills of Judea", ((TextView) viewer.findViewById(R.id.image_viewer_description_text_view)).getText().toString());
        BitmapDrawable image = (BitmapDrawable) ((ZoomableImageView) viewer.findViewById(R.id.image_viewer_image_view)).getDrawable();
        assertNotNull(image);
        assertEquals(300, image.getBitmap().getWidth());
        assertEquals(200, image.getBitmap().getHeight());
    }

    @Test
    public void aListOfAnUnknownTypeOpensNothing() throws Exception
    {
        File list = write("other.list", "{\"type\": \"timeline\", \"items\": []}");
        openStudy();

        _study.push(list.getPath(), "Timeline", true);
        idle();

        assertTrue(top() instanceof StudyOptionsFragment);
    }
}
