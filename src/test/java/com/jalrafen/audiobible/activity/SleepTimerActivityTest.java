/*
 * Tests the sleep timer that opens on a long press of the player's play button in MainActivity.
 * Each test starts playback support with audio owned for a 30-minute medium, opens the timer
 * screen and picks a row. The SleepTimerService command that the pick sent is then run by hand
 * through a Robolectric ServiceController. Simulated time is moved forward with advance, and the
 * audio service shows whether playback continues. The controller is created on the first pick,
 * reused by later ones and destroyed in tearDown.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.MainLooper.idle;
import static com.jalrafen.audiobible.PlaybackTestSupport.advance;
import static com.jalrafen.audiobible.PlaybackTestSupport.openMain;
import static com.jalrafen.audiobible.PlaybackTestSupport.ownAudio;
import static com.jalrafen.audiobible.PlaybackTestSupport.showBible;
import static com.jalrafen.audiobible.PlaybackTestSupport.startApp;
import static com.jalrafen.audiobible.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.audiobible.PlaybackTestSupport;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.SleepTimerService;
import com.jalrafen.audiobible.data.bible.BiblePosition;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTestSupport.ShadowPlayer.class)
public class SleepTimerActivityTest
{
    /**
     * Null until the first pick; later commands go to the same service instance, so a second pick
     * acts on the timer already running.
     */
    private ServiceController<SleepTimerService> _timer;

    @After
    public void tearDown()
    {
        // Only tests that picked a row created a service to destroy.
        if (_timer != null)
        {
            _timer.destroy();
        }
        PlaybackTestSupport.stop();
    }

    /** Picks a row of the timer screen and runs the service command it sends. */
    private void pick(SleepTimerActivity screen, int row)
    {
        ListView list = screen.findViewById(R.id.sleep_timer_list_view);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Picking a row closes the timer screen.
        assertTrue(screen.isFinishing());
        Application app = RuntimeEnvironment.getApplication();
        Intent command;
        // Skips started-service intents that lack an action or a component and keeps the first one
        // with both; if the queue runs out, command ends as null.
        do
        {
            command = shadowOf(app).getNextStartedService();
        }
        while (command != null && (command.getAction() == null || command.getComponent() == null));
        assertEquals(SleepTimerService.class.getName(), command.getComponent().getClassName());
        if (_timer == null)
        {
            // Created only once, with the first command, so the service's state carries over
            // between picks.
            _timer = Robolectric.buildService(SleepTimerService.class, command).create();
        }
        // Every command is delivered with flags 0 and start ID 1; idle then runs the work it
        // posted.
        _timer.withIntent(command).startCommand(0, 1);
        idle();
    }

    private SleepTimerActivity openTimer(MainActivity main)
    {
        // A long press on the play button is what starts the timer screen.
        main.findViewById(R.id.player_play_button).performLongClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SleepTimerActivity.class.getName(), intent.getComponent().getClassName());
        return open(SleepTimerActivity.class, intent);
    }

    @Test
    public void theTimerStartsTheAudioAndPausesItWhenTheTimeIsUp() throws Exception
    {
        // Audio ownership and a 30-minute media length are set before MainActivity opens, and the
        // jump puts the Bible on a position before the timer is set.
        startApp(true);
        ownAudio("audio_ot");
        PlaybackTestSupport.mediaLength(30 * 60_000);
        MainActivity main = openMain();
        showBible(main).jumpToPosition(new BiblePosition(1, 2, 0));

        SleepTimerActivity screen = openTimer(main);
        // Row 0 is the 15-minute choice.
        assertEquals("15 minutes", ((TextView) ((ListView) screen.findViewById(R.id.sleep_timer_list_view)).getAdapter().getView(0, null, null)).getText().toString());
        pick(screen, 0);
        // Setting the timer also starts the audio.
        assertTrue(PlaybackTestSupport.audioService().isPlaying());

        screen = openTimer(main);
        // Reopened while the timer runs, the screen states the time left.
        assertEquals("The audio stops in 15 minutes.", ((TextView) screen.findViewById(R.id.sleep_timer_status_text_view)).getText().toString());
        screen.finish();

        // Example: after 14 minutes the audio still plays; 61 more seconds reach 15:01, past the
        // 15-minute mark, and it is paused.
        advance(14 * 60_000);
        assertTrue(PlaybackTestSupport.audioService().isPlaying());
        advance(61_000);
        assertFalse(PlaybackTestSupport.audioService().isPlaying());
    }

    @Test
    public void turningTheTimerOffLeavesTheAudioPlaying() throws Exception
    {
        startApp(true);
        ownAudio("audio_ot");
        PlaybackTestSupport.mediaLength(30 * 60_000);
        MainActivity main = openMain();
        showBible(main).jumpToPosition(new BiblePosition(1, 2, 0));

        pick(openTimer(main), 0);
        SleepTimerActivity screen = openTimer(main);
        // The last row turns the timer off.
        pick(screen, ((ListView) screen.findViewById(R.id.sleep_timer_list_view)).getAdapter().getCount() - 1);

        // 20 minutes would pass a 15-minute timer, yet the audio keeps playing and no time
        // remains.
        advance(20 * 60_000);
        assertTrue(PlaybackTestSupport.audioService().isPlaying());
        assertEquals(0, SleepTimerService.getRemainingTime());
    }
}
