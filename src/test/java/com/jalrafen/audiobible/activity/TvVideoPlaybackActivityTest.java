/*
 * Plays video items on the TV video player and checks the controls row, the closed-caption action,
 * the requests StubServerRule recorded, and whether a video that cannot be played shows its
 * placeholder image or an error dialog. One test reaches the player from the home's store section
 * through a series screen instead of an intent built in the test. The appOnTv rule sets up the app
 * on a TV around each test, and waitFor polls each asynchronous result before the assertions.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.TvCastTestSupport;
import com.jalrafen.audiobible.data.parser.item.MediaItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvVideoPlaybackActivityTest
{
    /**
     * Prefix of the video, caption and image URLs; the tests check requests by the path after it.
     */
    private static final String CONTENT = "https://content.vendor.example/";

    @Rule
    public final TestRule _tv = TvCastTestSupport.appOnTv();

    /**
     * Hands the item to the player as its MEDIA_ITEM extra and returns the activity instance that
     * AppStart.open starts.
     */
    private TvVideoPlaybackActivity play(MediaItem item)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvVideoPlaybackActivity.class)
                .putExtra(TvVideoPlaybackActivity.MEDIA_ITEM, item);
        return AppStart.open(TvVideoPlaybackActivity.class, intent).get();
    }

    /**
     * Every video built here has the VIDEO type and the same name; only the file under media/
     * differs.
     */
    private static MediaItem video(String file)
    {
        MediaItem item = new MediaItem();
        item.setType(MediaItem.MediaType.VIDEO);
        item.setName("Welcome video");
        item.setURL(CONTENT + "media/" + file);
        return item;
    }

    @Test
    public void aVideoWithCaptionsPlaysWithItsCaptionButton() throws Exception
    {
        MediaItem item = video("video-welcome.wav");
        item.setSubtitleFileUrl(CONTENT + "media/video-welcome.vtt");

        TvVideoPlaybackActivity player = play(item);

        PlaybackSupportFragment controls = (PlaybackSupportFragment) player.getSupportFragmentManager()
                .findFragmentById(R.id.tv_video_playback_controls_fragment);
        // The controls row is read only once the adapter holds at least one row.
        waitFor("playback", () -> controls.getAdapter() != null && controls.getAdapter().size() > 0);
        // The caption action may sit anywhere among the primary actions, so every entry is checked
        // and any match sets the flag.
        ObjectAdapter actions = ((PlaybackControlsRow) controls.getAdapter().get(0)).getPrimaryActionsAdapter();
        boolean hasCaptions = false;
        for (int i = 0; i < actions.size(); i++)
        {
            hasCaptions |= actions.get(i) instanceof PlaybackControlsRow.ClosedCaptioningAction;
        }
        assertTrue(hasCaptions);
        // A recorded request for the .vtt path shows the captions file was fetched.
        assertTrue(StubServerRule.lastRequest("/media/video-welcome.vtt") != null);
        assertEquals(View.GONE, player.findViewById(R.id.tv_video_playback_loading_indicator).getVisibility());
    }

    @Test
    public void aSeriesFromTheStoreSectionPlaysItsEpisode()
    {
        // Baseline for the episode's path, so only a request made during this test counts.
        int before = StubServerRule.exactRequestCount("/protected/ondemand/gospel-walk-1.wav");
        // The store's rows and then the series' episodes load asynchronously, so each list is
        // awaited before its first row is clicked.
        RecyclerView rows = TvCastTestSupport.showSection(R.id.tv_main_store_button).findViewById(R.id.recycler_view);
        waitFor("the store's rows", () -> rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        OnDemandSeriesActivity series = Screens.open(OnDemandSeriesActivity.class, Screens.waitForStart(OnDemandSeriesActivity.class));
        RecyclerView episodes = series.findViewById(R.id.recycler_view);
        waitFor("the episodes", () -> episodes.getChildCount() > 0);

        episodes.getChildAt(0).performClick();
        // The episode click only asks for the player; Screens.open starts it so that playback can
        // begin.
        TvVideoPlaybackActivity player = Screens.open(TvVideoPlaybackActivity.class, Screens.waitForStart(TvVideoPlaybackActivity.class));

        PlaybackSupportFragment controls = (PlaybackSupportFragment) player.getSupportFragmentManager()
                .findFragmentById(R.id.tv_video_playback_controls_fragment);
        waitFor("playback", () -> controls.getAdapter() != null && controls.getAdapter().size() > 0);
        // The player's own intent shows which episode was handed over.
        assertEquals("Capernaum", player.getIntent().<MediaItem>getParcelableExtra(TvVideoPlaybackActivity.MEDIA_ITEM).getName());
        assertTrue(StubServerRule.exactRequestCount("/protected/ondemand/gospel-walk-1.wav") > before);
    }

    @Test
    public void aVideoThatIsNotThereShowsItsPlaceholderPicture()
    {
        // "gone.mp4" is a file the test expects to be unplayable; a placeholder image URL is set,
        // so the player falls back to it.
        MediaItem item = video("gone.mp4");
        item.setVideoPlaceholderImageURL(CONTENT + "images/ad.png");

        TvVideoPlaybackActivity player = play(item);

        waitFor("the placeholder", () -> player.findViewById(R.id.tv_video_playback_placeholder_image_view).getVisibility() == View.VISIBLE);
        // With the placeholder shown, the player neither finishes nor opens a dialog.
        assertFalse(player.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aVideoThatIsNotThereWithNoPlaceholderSaysSo()
    {
        // Without a placeholder the failure shows a dialog, whose message is the playback_error
        // string.
        TvVideoPlaybackActivity player = play(video("gone.mp4"));

        waitFor("the error", () -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(player.getString(R.string.playback_error), message.getText().toString());
    }
}
