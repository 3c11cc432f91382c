/*
 * Checks how the media player screen handles audio, live playlists, captioned video, YouTube links
 * and a missing video, with the stream files served by the stub server. setUp builds the player
 * service by hand and makes every bind to it return the same binder, so a test can read the
 * ExoPlayer the activity drives. waitForPlayback and the live test both advance the main looper's
 * clock while they wait.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.MenuTestSupport;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.app.MediaPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest extends MenuTestSupport
{
    /**
     * Each file under this base URL is served by the stub server, which counts requests by the
     * path after the host.
     */
    private static final String MEDIA = "https://content.vendor.example/media/";
    /**
     * Binder shared between the test and the activity under test.
     */
    private MediaPlayerService.VideoServiceBinder _player;

    @Before
    public void setUp() throws Exception
    {
        Application application = RuntimeEnvironment.getApplication();
        // The service is created by Robolectric, and its binder is registered as the answer to any
        // bind for the service's intent, so the activity and the test reach the same player.
        MediaPlayerService service = Robolectric.setupService(MediaPlayerService.class);
        _player = (MediaPlayerService.VideoServiceBinder) service.onBind(new Intent(application, MediaPlayerService.class));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, MediaPlayerService.class),
                new ComponentName(application, MediaPlayerService.class), _player);
    }

    private MediaPlayerActivity play(Intent intent)
    {
        return Screens.open(MediaPlayerActivity.class, intent);
    }

    /**
     * The player works on its own thread on the device clock, so the clock is moved on while
     * waiting for the stream to be ready.
     */
    private void waitForPlayback()
    {
        MainLooper.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // A missing player counts as idle, so the wait keeps going until the activity has
            // created one.
            int state = _player.getExoPlayerInstance() == null ? Player.STATE_IDLE : _player.getExoPlayerInstance().getPlaybackState();
            // ENDED is accepted as well as READY because a short file can finish before the check
            // runs.
            return state == Player.STATE_READY || state == Player.STATE_ENDED;
        });
    }

    @Test
    public void anAudioStreamFromTheStandInPlays() throws Exception
    {
        // The count is taken first so the later check shows a new request rather than one left
        // from an earlier test.
        int before = StubServerRule.exactRequestCount("/media/morning-message.wav");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class);
        intent.putExtra("audioURL", MEDIA + "morning-message.wav");
        intent.putExtra("mediaTitle", "Morning message");
        intent.putExtra("feedDescription", "Sunday morning");

        MediaPlayerActivity activity = play(intent);
        waitForPlayback();

        // A higher count proves the file was fetched from the stub server, not only that the
        // screen was shown.
        assertTrue(StubServerRule.exactRequestCount("/media/morning-message.wav") > before);
        assertEquals("Morning message", ((TextView) activity.findViewById(R.id.media_player_title_text_view)).getText().toString());
        assertEquals("Sunday morning", ((TextView) activity.findViewById(R.id.audio_description)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_player_control_panel).getVisibility());
    }

    @Test
    public void aLivePlaylistPlaysItsEntriesInTurn() throws Exception
    {
        int first = StubServerRule.exactRequestCount("/media/live-1.wav");
        int second = StubServerRule.exactRequestCount("/media/live-2.wav");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class);
        intent.putExtra("audioURL", MEDIA + "live.m3u");
        intent.putExtra("mediaTitle", "Live Radio");
        intent.putExtra("liveFeed", true);

        MediaPlayerActivity activity = play(intent);
        // The test waits for the second entry of the live playlist to be requested, which shows
        // the player moved on past the first.
        MainLooper.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return StubServerRule.exactRequestCount("/media/live-2.wav") > second;
        });

        assertTrue(StubServerRule.exactRequestCount("/media/live-1.wav") > first);
        // With liveFeed set the description block is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.audio_description_block).getVisibility());
    }

    @Test
    public void aVideoLinkWithTimesAndCaptionsPlaysWithItsSubtitleButton() throws Exception
    {
        int before = StubServerRule.exactRequestCount("/media/video-welcome.vtt");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class);
        // The link must end up as an ordinary request to the stub server's
        // /media/video-welcome.wav path, as checked below.
        intent.putExtra("videoURL", "videos://0:1/content.vendor.example/media/video-welcome.wav");
        intent.putExtra("captionsFileURL", MEDIA + "video-welcome.vtt");
        intent.putExtra("mediaTitle", "Welcome video");

        MediaPlayerActivity activity = play(intent);
        waitForPlayback();

        // Compared with zero instead of an earlier count, because no earlier count was taken for
        // the video file.
        assertTrue(StubServerRule.exactRequestCount("/media/video-welcome.wav") > 0);
        assertTrue(StubServerRule.exactRequestCount("/media/video-welcome.vtt") > before);
        // A captions file being given is what brings up the subtitles button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_player_subtitles_button).getVisibility());
    }

    @Test
    public void aYouTubeVideoIsHandedToYouTubeAtItsStart()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class);
        intent.putExtra("videoURL", "https://www.youtube.com/watch?v=abc123");
        // The start time of 30 is expected to reach YouTube as a t=30 parameter on the link.
        intent.putExtra("startTime", 30);
        intent.putExtra("mediaTitle", "Welcome");

        MediaPlayerActivity activity = play(intent);

        // The player screen hands the link to YouTubeActivity and finishes, with no player
        // created.
        Intent handOff = shadowOf(activity).getNextStartedActivity();
        assertEquals(YouTubeActivity.class.getName(), handOff.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The player stops at the hand-off: it plays nothing itself.
        assertNull(_player.getExoPlayerInstance());

        // YouTubeActivity passes the link on as a view intent and finishes too.
        YouTubeActivity youTube = Screens.open(YouTubeActivity.class, handOff);
        Intent view = shadowOf(youTube).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=abc123&t=30"), view.getData());
        assertTrue(youTube.isFinishing());
    }

    @Test
    public void aVideoThatIsNotThereSaysSo()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class);
        intent.putExtra("videoURL", MEDIA + "gone.mp4");
        intent.putExtra("mediaTitle", "Welcome video");

        MediaPlayerActivity activity = play(intent);

        // The error shows up asynchronously, so the test waits for a dialog before checking its
        // title.
        MainLooper.waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.playback_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
