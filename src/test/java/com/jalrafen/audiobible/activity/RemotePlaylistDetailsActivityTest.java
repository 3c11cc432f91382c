/*
 * Checks the remote reading-plan flow: the remote tab inside PlaylistsActivity lists plans fetched
 * from the stub server, and RemotePlaylistDetailsActivity downloads a plan into the user's
 * playlists. Both tests start their screens through the UserContentScreens base class and use its
 * _manager to find the stored playlist. The expected plan count and the catalog request path both
 * follow the Bible's language.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static com.jalrafen.audiobible.data.usercontent.UserContentTestApp.bible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.data.playlist.RemotePlaylist;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.fragment.PlaylistsFragment;
import com.jalrafen.audiobible.fragment.RemotePlaylistsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RemotePlaylistDetailsActivityTest extends UserContentScreens {
    /** The stand-in catalogue holds two English reading plans and one Spanish one. */
    private static int plansInTheBibleLanguage() {
        // Example: a language starting with "es" gives 1; "en" gives 2.
        return bible().getLanguage().startsWith("es") ? 1 : 2;
    }

    @Test
    public void remoteReadingPlansAreListedUnderABannerAndOpenTheirDetails() throws Exception {
        PlaylistsActivity activity = UserContentScreens.start(PlaylistsActivity.class, null);
        View decor = activity.getWindow().getDecorView();
        // The window is measured and laid out at a fixed 1080 by 1920 and the looper is idled, so
        // the tab fragments exist with views before they are searched.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        MainLooper.idle();
        Fragment remote = null;
        // The remote tab is found by type among PlaylistsFragment's child fragments; if none
        // matches, remote stays null.
        for (Fragment tab : ((PlaylistsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getChildFragmentManager().getFragments()) {
            if (tab instanceof RemotePlaylistsFragment) {
                remote = tab;
            }
        }
        RecyclerView grid = remote.requireView().findViewById(R.id.recycler_view);

        // The adapter is set only once the catalog has arrived, so the item count is read after
        // this wait.
        waitFor(() -> grid.getAdapter() != null);

        // One extra item for the banner: with two plans the grid holds 3 items.
        assertEquals(1 + plansInTheBibleLanguage(), grid.getAdapter().getItemCount());
        // The last JSON request to the stub server must target the catalog path for the Bible's
        // language.
        assertTrue(StubServerRule.lastRequest(".json").get("path").startsWith("/catalog/" + bible().getLanguage()));
        // Item 1 is the first plan after the banner at 0. Clicking it starts the details screen
        // with that plan as a parcelable extra.
        UserContentScreens.click(grid, 1, 0);
        Intent details = shadowOf(remote.requireActivity()).getNextStartedActivity();
        RemotePlaylist plan = details.getParcelableExtra(RemotePlaylistDetailsActivity.PLAYLIST);
        assertTrue(plan.getFileURL().startsWith("https://readingplans.vendor.example/plans/"));
    }

    @Test
    public void downloadedReadingPlanIsAddedToMyPlans() {
        // Built by hand so the details test needs no catalog; the second argument, 4, is the
        // section count that the screen shows as "4 sections".
        RemotePlaylist plan = new RemotePlaylist("The First Days", 4, "Read the account of creation.", "", "", "",
                "https://readingplans.vendor.example/plans/first-days.xml");
        Intent intent = new Intent().putExtra(RemotePlaylistDetailsActivity.PLAYLIST, plan);
        RemotePlaylistDetailsActivity activity = UserContentScreens.start(RemotePlaylistDetailsActivity.class, intent);

        assertEquals("The First Days", ((TextView) activity.findViewById(R.id.remote_playlist_details_title_text_view)).getText().toString());
        assertEquals("4 sections", ((TextView) activity.findViewById(R.id.remote_playlist_details_sections_text_view)).getText().toString());

        activity.findViewById(R.id.remote_playlist_details_download_button).performClick();
        // The download completes asynchronously; the playlist appears in the manager under this
        // UUID once it is stored.
        waitFor(() -> _manager.getPlaylist("3f2b6c1e-5a1d-4c6e-9a61-0d1e2f3a4b01") != null);

        Playlist added = _manager.getPlaylist("3f2b6c1e-5a1d-4c6e-9a61-0d1e2f3a4b01");
        assertEquals("The First Days", added.getName());
        assertEquals(4, added.getSectionCount());
        // Confirming the dialog shown after the download finishes the screen, and idling the
        // looper lets the finish take effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.idle();
        assertTrue(activity.isFinishing());
    }
}
