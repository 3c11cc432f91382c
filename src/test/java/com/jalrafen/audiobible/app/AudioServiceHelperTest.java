/*
 * Tests how two AudioServiceHelper instances sharing one AudioService keep their audio apart, and
 * how media buttons and phone call states drive playback. setUp builds the service with
 * Robolectric, registers its binder so the helpers' bindService connects to it, opens a plain
 * Activity as their context and creates an empty temporary mp3 file. The "bible" helper records
 * each command it is told about as "action type"; the "resources" helper has no listener. Each
 * test loads and plays, idles the main looper so posted work and callbacks run, then checks what
 * each helper reports and which commands arrived.
 */
package com.jalrafen.audiobible.app;

import static com.jalrafen.audiobible.MainLooper.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.PlaybackTestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTestSupport.ShadowPlayer.class)
public class AudioServiceHelperTest
{
    @Rule
    public final TemporaryFolder _folder = new TemporaryFolder();

    private ServiceController<AudioService> _service;
    private Activity _activity;
    private final List<String> _bibleCommands = new ArrayList<>();
    private AudioServiceHelper _bible;
    private AudioServiceHelper _resources;
    private String _file;

    @Before
    public void setUp() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Set before any load so the shadow player reports a 60 000 ms length for the empty file.
        PlaybackTestSupport.mediaLength(60_000);
        Intent intent = new Intent(app, AudioService.class);
        _service = Robolectric.buildService(AudioService.class, intent).create();
        // Without this registration Robolectric would give the helpers' bindService no binder; the
        // intent must match the one they bind with.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, AudioService.class), _service.get().onBind(intent));
        _activity = AppStart.open(Activity.class, null).get();
        File file = _folder.newFile("chapter.mp3");
        _file = file.getPath();

        _bible = new AudioServiceHelper(new AudioServiceHelper.IAudioServiceHelper()
        {
            @Override public void onAudioServiceConnected() { }
            @Override public void onAudioServiceDisconnected() { }
            @Override public void onAudioServiceCommand(String action, String type, String track, String audioID, String tag, int lastPosition)
            {
                _bibleCommands.add(action + " " + type);
            }
        }, "bibleAudio");
        // A null listener: this helper receives no callbacks.
        _resources = new AudioServiceHelper(null, "resourceAudio");
        _bible.Connect(_activity, null);
        _resources.Connect(_activity, null);
        // Delivers both service connections before any test runs.
        idle();
    }

    @After
    public void tearDown()
    {
        // The helpers unbind before the service is destroyed.
        _bible.Disconnect(_activity);
        _resources.Disconnect(_activity);
        AppStart.close();
        _service.destroy();
    }

    private void pressKey(int keyCode, int action)
    {
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
        // The receiver is called directly with the media button intent the system would deliver,
        // then the looper is idled so the resulting command is sent.
        new MediaButtonReceiver().onReceive(RuntimeEnvironment.getApplication(), press);
        idle();
    }

    @Test
    public void eachHelperSeesOnlyItsOwnAudioTypeAsPlaying()
    {
        assertTrue(_bible.load(_file, "bible", "audio_ot", "bible player", "Psalms 3", new Bundle(), false));
        _bible.play(0, "Psalms 3:1");
        idle();

        assertTrue(_bible.isMyAudioPlaying("bible"));
        assertFalse(_bible.isMyAudioPlaying("sermons"));
        assertFalse(_resources.isMyAudioTypeLoaded());
        // With none of its own audio loaded, the resources helper reports not playing even for a
        // null type.
        assertFalse(_resources.isMyAudioPlaying(null));
        assertTrue(_bibleCommands.contains("audioPlaying bibleAudio"));

        // Loading resource audio into the shared service takes it over: the bible helper then sees
        // its type unloaded, and its listener hears "audioPlaying resourceAudio", so it gets
        // commands for the other type too.
        assertTrue(_resources.load(_file, "resources", "r1", "resource player", "A talk", null, true));
        _resources.play(0, "A talk");
        idle();

        assertFalse(_bible.isMyAudioTypeLoaded());
        assertFalse(_bible.isMyAudioPlaying("bible"));
        assertTrue(_resources.isMyAudioPlaying(null));
        assertEquals("audioPlaying resourceAudio", _bibleCommands.get(_bibleCommands.size() - 1));
    }

    @Test
    public void theHeadsetKeyPausesWhilePlayingAndPlaysWhilePaused()
    {
        _bible.load(_file, "bible", "audio_ot", "bible player", "Psalms 3", null, false);
        _bible.play(0, "Psalms 3:1");
        idle();
        // Cleared so that only the commands caused by the key presses are compared.
        _bibleCommands.clear();

        pressKey(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN);
        pressKey(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_UP);
        // A DOWN followed by an UP of the headset hook yields a single pause command.
        assertEquals(List.of("audioPause bibleAudio"), _bibleCommands);

        _bible.pause();
        idle();
        _bibleCommands.clear();
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
        // For the play/pause key a DOWN alone already yields play.
        assertEquals(List.of("audioPlay bibleAudio"), _bibleCommands);
    }

    @Test
    public void audioThatARingingCallPausedPlaysAgainWhenTheAnsweredCallEnds()
    {
        _bible.load(_file, "bible", "audio_ot", "bible player", "Psalms 3", null, false);
        _bible.play(0, "Psalms 3:1");
        idle();
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // The ringing state pauses playback at once, before any idle.
        assertFalse(_bible.isMyAudioPlaying("bible"));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Off-hook then idle is an answered call that ended; after idling, the paused audio plays
        // again.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();

        assertTrue(_bible.isMyAudioPlaying("bible"));
    }
}
