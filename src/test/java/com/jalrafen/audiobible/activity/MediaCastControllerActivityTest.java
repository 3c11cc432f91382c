/*
 * Drives the Cast remote screen end to end on Robolectric: the phone player opens first, selecting
 * a fake Cast route brings up the remote, and a started session lets the test play, pause and seek
 * through it. Selecting the default route again must hand playback back to the phone player and
 * end casting. The teardown removes the test's routes and stops the app.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static com.jalrafen.audiobible.TvCastTestSupport.addCastRoute;
import static com.jalrafen.audiobible.TvCastTestSupport.removeCastRoutes;
import static com.jalrafen.audiobible.TvCastTestSupport.startCastSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.mediarouter.media.MediaRouter;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.manager.Managers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaCastControllerActivityTest
{
    @After
    public void tearDown()
    {
        // Routes added with addCastRoute are removed here so they do not carry over into the next
        // test's router.
        removeCastRoutes();
        AppStart.stop();
    }

    private static boolean shows(ImageButton button, int icon)
    {
        // Drawables loaded from the same resource share one ConstantState, so comparing states
        // tells which icon the button shows even though the Drawable objects differ.
        return button.getDrawable().getConstantState().equals(button.getContext().getDrawable(icon).getConstantState());
    }

    @Test
    public void theCastRemotePlaysPausesSeeksAndHandsBackToThePhoneWhenTheRouteGoes() throws Exception
    {
        AppStart.launch(AppStart.launcherIntent());
        CastManager castManager = Managers.get(CastManager.class);
        MediaRouter.RouteInfo route = addCastRoute("living-room", "Living room TV");
        Intent media = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class)
                .putExtra("audioURL", "https://content.vendor.example/tv/sermon.mp3")
                .putExtra("mediaTitle", "Sunday sermon");
        AppStart.open(MediaPlayerActivity.class, media);

        // Selecting the route makes the app start the remote itself; the test waits for that start
        // and opens the screen with the intent it sent.
        route.select();
        MediaCastControllerActivity remote = AppStart.open(MediaCastControllerActivity.class,
                Screens.waitForStart(MediaCastControllerActivity.class)).get();
        // The session starts only after the remote is open, so the remote sees the session begin.
        startCastSession();

        // The loading indicator going invisible is taken as the sign that the device is playing.
        waitFor("playback on the Cast device", () -> remote.findViewById(R.id.media_player_loading_indicator).getVisibility() == View.INVISIBLE);
        ImageButton playButton = remote.findViewById(R.id.media_player_play_button);
        // Playback is running at this point, so the first click pauses and the button switches to
        // the play icon.
        playButton.performClick();
        waitFor("the pause", () -> shows(playButton, R.drawable.ic_media_play));

        SeekBar seekBar = remote.findViewById(R.id.media_player_seek_bar);
        // The bar's maximum must be above 3000 first, or setting 2500 could be clamped to a
        // shorter length.
        waitFor("the length", () -> seekBar.getMax() > 3000);
        // Wrapping setProgress in the start and stop tracking calls imitates a user drag, and the
        // seek is read back from the manager straight after the stop.
        remote.onStartTrackingTouch(seekBar);
        seekBar.setProgress(2500);
        remote.onStopTrackingTouch(seekBar);
        assertEquals(2500, castManager.getMediaPosition());

        playButton.performClick();
        waitFor("the play", () -> shows(playButton, R.drawable.ic_media_pause));

        // Switching back to the phone's default route ends the Cast session and must reopen the
        // phone player with the same audio and a start time.
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).getDefaultRoute().select();

        Intent back = Screens.waitForStart(MediaPlayerActivity.class);
        assertEquals("https://content.vendor.example/tv/sermon.mp3", back.getStringExtra("audioURL"));
        assertTrue(back.hasExtra(MediaCastControllerActivity.START_TIME));
        assertTrue(remote.isFinishing());
        assertFalse(castManager.isCasting());
    }
}
