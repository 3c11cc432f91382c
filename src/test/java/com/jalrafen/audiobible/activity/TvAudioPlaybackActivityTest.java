/*
 * Plays media items on the TV audio player under the television qualifier and checks the details
 * row, the playback controls row, the requests StubServerRule recorded for each media path, and
 * the analytics events written to the log. The appOnTv rule sets up the app on a TV around each
 * test. Every test reads a path's request count before acting and asserts that it grew afterwards,
 * so requests made by earlier tests cannot make it pass. Loading and playback finish
 * asynchronously, so waitFor polls each condition before the assertions that depend on it.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.DetailsOverviewRow;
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
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvAudioPlaybackActivityTest
{
    /**
     * Prefix of every media URL built here; the tests count a URL's requests by its path, so MEDIA
     * + "morning-message.wav" is counted under "/media/morning-message.wav".
     */
    private static final String MEDIA = "https://content.vendor.example/media/";

    @Rule
    public final TestRule _tv = TvCastTestSupport.appOnTv();

    /**
     * Hands the item to the player as its MEDIA_ITEM extra and returns the activity instance that
     * AppStart.open starts.
     */
    private TvAudioPlaybackActivity play(MediaItem item)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvAudioPlaybackActivity.class)
                .putExtra(TvAudioPlaybackActivity.MEDIA_ITEM, item);
        return AppStart.open(TvAudioPlaybackActivity.class, intent).get();
    }

    /**
     * Every item built here shares the same summary, so only name and file tell them apart.
     */
    private static MediaItem item(String name, String file)
    {
        MediaItem item = new MediaItem();
        item.setName(name);
        item.setSummary("Sunday morning");
        item.setURL(MEDIA + file);
        return item;
    }

    /**
     * Matches a substring in any line Robolectric logged under the "FirebaseAnalytics" tag, so
     * checks can name a fragment such as an action or a label instead of a whole line.
     */
    private static boolean logged(String event)
    {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains(event));
    }

    @Test
    public void anItemFromTheStandInPlaysWithItsDetailsAndControls() throws Exception
    {
        int before = StubServerRule.exactRequestCount("/media/morning-message.wav");

        TvAudioPlaybackActivity player = play(item("Morning message", "morning-message.wav"));

        DetailsSupportFragment details = (DetailsSupportFragment) player.getSupportFragmentManager()
                .findFragmentById(R.id.tv_audio_playback_details_fragment);
        // Both the details adapter and the hidden loading indicator are awaited, because the
        // controls and the details row are read straight after.
        waitFor("playback", () -> details.getAdapter() != null
                && player.findViewById(R.id.tv_audio_playback_loading_indicator).getVisibility() == View.GONE);
        PlaybackSupportFragment controls = (PlaybackSupportFragment) player.getSupportFragmentManager()
                .findFragmentById(R.id.tv_audio_playback_controls_fragment);
        assertTrue(controls.getAdapter().get(0) instanceof PlaybackControlsRow);
        assertEquals("Morning message", ((MediaItem) ((DetailsOverviewRow) details.getAdapter().get(0)).getItem()).getName());
        assertTrue(StubServerRule.exactRequestCount("/media/morning-message.wav") > before);
        // The two fragments are matched separately, so they may come from different log lines.
        assertTrue(logged("event media {action=start") && logged("label=Morning message"));
    }

    @Test
    public void theLiveSectionPlaysTheLiveListFromTheStandIn() throws Exception
    {
        int before = StubServerRule.exactRequestCount("/media/live-1.wav");
        // The live section's list fills asynchronously, so a row must exist before the first one
        // is clicked.
        RecyclerView live = TvCastTestSupport.showSection(R.id.tv_main_live_button).findViewById(R.id.recycler_view);
        waitFor("the live series", () -> live.getChildCount() > 0);

        live.getChildAt(0).performClick();
        // The click only asks for the player; Screens.open starts it from what waitForStart
        // returns for that class, so playback can begin.
        Screens.open(TvAudioPlaybackActivity.class, Screens.waitForStart(TvAudioPlaybackActivity.class));

        // The first live row is expected to log its start under the label "Live now".
        waitFor("playback", () -> logged("event media {action=start") && logged("label=Live now"));
        assertTrue(StubServerRule.exactRequestCount("/media/live-1.wav") > before);
    }

    @Test
    public void thePrerollPlaysFirstThenTheItem() throws Exception
    {
        MediaItem item = item("Evening message", "evening-message.wav");
        // The preroll is another media path, counted separately, so each request count shows which
        // of the two files was fetched.
        item.setPrerollURL(MEDIA + "live-2.wav");
        int prerolls = StubServerRule.exactRequestCount("/media/live-2.wav");
        int mains = StubServerRule.exactRequestCount("/media/evening-message.wav");

        play(item);

        // The order of waits follows the playback order: the preroll's start first, then its
        // finish together with the main item's label.
        waitFor("the preroll", () -> logged("action=preroll start"));
        assertTrue(StubServerRule.exactRequestCount("/media/live-2.wav") > prerolls);
        waitFor("the item after the preroll", () -> logged("action=preroll finished") && logged("label=Evening message"));
        assertTrue(StubServerRule.exactRequestCount("/media/evening-message.wav") > mains);
    }
}
