/*
 * Tests the sermons screen for the package "sermons". It covers fetching the package when no file
 * is stored, showing an older stored copy before a newer one replaces it, and turning a chosen
 * sermon into a hidden playlist that MainActivity is started to play. The package file sits in the
 * StorageManager folder for the package, and the list reflects what SermonsManager holds. Started
 * screens are observed through Screens. The last test leaves the screen before the download ends
 * to show that no player screen starts afterwards.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.MenuTestSupport;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SermonsActivityTest extends MenuTestSupport
{
    /**
     * UUID of the first sermon in both package versions; after a download the playlist is stored
     * under the same UUID.
     */
    private static final String FIRST = "3f1c2b7a-0d4e-4a11-9b65-1c2d3e4f5a01";

    private static SermonsActivity open()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SermonsActivity.class);
        // PACKAGE_ID names the package the screen loads; TITLE is passed alongside it.
        intent.putExtra(SermonsActivity.PACKAGE_ID, "sermons");
        intent.putExtra(SermonsActivity.TITLE, "Sermons");
        return Screens.open(SermonsActivity.class, intent);
    }

    private static File packageFile()
    {
        // The stored package is expected at sermons_sermon.xml inside the storage folder for
        // "sermons".
        return new File(Managers.get(StorageManager.class).getAbsolutePath("sermons"), "sermons_sermon.xml");
    }

    @Test
    public void aPackageNotOnTheDeviceIsFetchedAndListed()
    {
        SermonsActivity activity = open();
        ListView list = activity.findViewById(R.id.sermons_list_view);

        // The fetch is asynchronous, so the adapter may still be null; three rows means the
        // fetched package has been listed.
        MainLooper.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals(FIRST, ((SermonsManager.Sermon) list.getAdapter().getItem(0)).uuid);
        assertTrue(packageFile().exists());
        // The fetched package is version 2 with two categories.
        assertEquals("2", SermonsManager.manager().getSermonPackageInfo("sermons").version);
        assertEquals(2, SermonsManager.manager().getCategories("sermons").length);
    }

    @Test
    public void anOlderPackageIsShownAndThenUpdated() throws Exception
    {
        // mkdirs creates the package folder first, because nothing has been stored yet on a fresh
        // app.
        packageFile().getParentFile().mkdirs();
        FileUtils.write("<Sermons><Id>sermons</Id><Version>1</Version><Name>Sunday sermons</Name><Description>Old</Description>"
                + "<Sermon><UUID>" + FIRST + "</UUID><Title>In the beginning</Title><Description>Creation</Description><Date>2024-04-21</Date>"
                + "<Link>https://content.vendor.example/sermons/" + FIRST + ".xml</Link><ImageUrl></ImageUrl><Categories>Genesis</Categories></Sermon></Sermons>",
                packageFile().getAbsolutePath());
        // Loading before the screen opens means the screen first shows this version 1 copy with
        // its single sermon.
        SermonsManager.manager().load();

        SermonsActivity activity = open();
        ListView list = activity.findViewById(R.id.sermons_list_view);
        // The stored copy is shown at once with 1 row, and the fetched version 2 then replaces it
        // with 3 rows.
        assertEquals(1, list.getAdapter().getCount());

        MainLooper.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("2", SermonsManager.manager().getSermonPackageInfo("sermons").version);
    }

    @Test
    public void aChosenSermonIsDownloadedAsAHiddenPlaylistAndPlayed()
    {
        SermonsActivity activity = open();
        ListView list = activity.findViewById(R.id.sermons_list_view);
        MainLooper.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        // Position 0 picks the sermon whose UUID is FIRST.
        list.performItemClick(null, 0, 0);

        Intent started = Screens.waitForStart();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // MainActivity is started with the "newPlaylist" action and the sermon's UUID as
        // playlistUUID.
        assertEquals("newPlaylist", started.getAction());
        assertEquals(FIRST, started.getStringExtra("playlistUUID"));
        Playlist playlist = Managers.get(UserContentManager.class).getPlaylist(FIRST);
        assertEquals("In the beginning", playlist.getName());
        // The sermon's playlist is stored hidden.
        assertTrue(playlist.isHidden());
    }

    @Test
    public void aSermonStillDownloadingWhenTheScreenIsLeftIsNotPlayed()
    {
        SermonsActivity activity = open();
        ListView list = activity.findViewById(R.id.sermons_list_view);
        MainLooper.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        list.performItemClick(null, 0, 0);
        // The screen is finished and closed right after the click, while the sermon download is
        // still running.
        activity.finish();
        AppStart.close(activity);

        // The download still stores the playlist, but after idling no MainActivity start is
        // pending.
        MainLooper.waitFor(() -> Managers.get(UserContentManager.class).getPlaylist(FIRST) != null);
        MainLooper.idle();
        assertNull(Screens.nextStarted(MainActivity.class));
    }
}
