/*
 * Gives a screen a view of the shared AudioService limited to one audio type. Connect binds the
 * service through the application context and registers the receiver; the connection callbacks set
 * or clear _service and tell the listener. Play, pause, rate, position and track calls act only
 * while the service has this helper's type loaded, so one helper leaves audio loaded by another
 * alone. load keeps the analytics category, label and extras that play later passes on, and
 * Disconnect undoes Connect.
 */
package com.jalrafen.audiobible.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds one kind of audio (its audio type) to the shared AudioService. Several helpers can use the
 * service; each one asks whether its own type is the one loaded. The service's
 * "audioNotification" broadcasts reach the listener as commands.
 */
public class AudioServiceHelper
{
    /**
     * Callbacks into the owning screen: connect and disconnect come from the service connection,
     * commands from the broadcast receiver.
     */
    public interface IAudioServiceHelper
    {
        void onAudioServiceConnected();
        void onAudioServiceDisconnected();
        void onAudioServiceCommand(String action, String type, String track, String audioID, String tag, int lastPosition);
    }

    private final Logger _logger = LoggerFactory.getLogger(AudioServiceHelper.class);

    private final String _audioType;
    private IAudioServiceHelper _listener;
    private AudioService _service;
    private Context _boundContext;
    private String _category;
    private String _label;
    private Bundle _analyticsExtras;
    /**
     * Remembered even while another type is loaded, and set on the service again before each play.
     */
    private float _playbackRate = 1.0f;

    private final android.content.ServiceConnection _connection = new android.content.ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // A binder of another kind leaves _service null, so the helper behaves as not
            // connected.
            if (!(service instanceof AudioService.AudioServiceBinder)) {
                return;
            }
            _service = ((AudioService.AudioServiceBinder) service).getService();
            if (_listener != null) {
                _listener.onAudioServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            _service = null;
            if (_listener != null) {
                _listener.onAudioServiceDisconnected();
            }
        }
    };

    private final BroadcastReceiver _receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getStringExtra(AudioService.ACTION_AUDIO_COMMAND);
            String type = intent.getStringExtra(AudioService.ACTION_AUDIO_CURRENT_TYPE);

            // The play/pause toggle key is turned into the command that fits the current state.
            if (AudioService.ACTION_AUDIO_PLAY_TOGGLED.equals(action) && _audioType.equals(type)) {
                // Toggles for another type pass through unchanged; the playing check ignores the
                // analytics category.
                action = isMyAudioPlaying(null) ? AudioService.ACTION_AUDIO_PAUSE : AudioService.ACTION_AUDIO_PLAY;
            }

            // Broadcasts with no action are dropped; a missing type reaches the listener as "",
            // and a missing last position as 0.
            if (_listener != null && action != null) {
                _listener.onAudioServiceCommand(action,
                        type != null ? type : "",
                        intent.getStringExtra(AudioService.ACTION_AUDIO_CURRENT_TRACK),
                        intent.getStringExtra(AudioService.ACTION_AUDIO_CURRENT_ID),
                        intent.getStringExtra(AudioService.ACTION_AUDIO_CURRENT_TAG),
                        intent.getIntExtra(AudioService.ACTION_AUDIO_LAST_POSITION, 0));
            }
        }
    };

    public AudioServiceHelper(IAudioServiceHelper listener, String audioType)
    {
        _listener = listener;
        _audioType = audioType;
    }

    /**
     * A listener given here replaces the constructor's one, and null keeps the old one.
     * _boundContext also marks the helper as connected, so a second Connect adds no second binding
     * or receiver.
     */
    public void Connect(Activity activity, IAudioServiceHelper listener)
    {
        if (listener != null) {
            _listener = listener;
        }

        if (_boundContext == null) {
            // The application context ties the binding to the app, not to the activity that passed
            // it.
            _boundContext = activity.getApplicationContext();
            LocalBroadcastManager.getInstance(_boundContext).registerReceiver(_receiver, new IntentFilter(AudioService.ACTION_AUDIO_NOTIFICATION));
            _boundContext.bindService(new Intent(_boundContext, AudioService.class), _connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void Disconnect(Context context)
    {
        // _service is cleared here because unbinding does not call onServiceDisconnected.
        if (_boundContext != null) {
            LocalBroadcastManager.getInstance(_boundContext).unregisterReceiver(_receiver);
            _boundContext.unbindService(_connection);
            _boundContext = null;
            _service = null;
        }
    }

    public boolean isMyAudioTypeLoaded()
    {
        // Once another helper loads its own type into the service, this turns false for the
        // earlier helper.
        return _service != null && _audioType.equals(_service.getAudioType());
    }

    /**
     * True while this helper's audio type plays and, when category is given, it was loaded under
     * that analytics category.
     */
    public boolean isMyAudioPlaying(String category)
    {
        return isMyAudioTypeLoaded() && _service.isPlaying()
                && (category == null || category.equals(_service.getAnalyticsCategory()));
    }

    /**
     * Loads a local audio file under this helper's type. category and label are what the service
     * reports each minute of playback, with the extras.
     */
    public boolean load(String file, String category, String audioID, String tag, String label, Bundle analyticsExtras, boolean autoHandleNotificationEvents)
    {
        // Before the connection is up there is nothing to load into, so the caller gets false.
        if (_service == null) {
            return false;
        }

        try {
            _service.load(file, _audioType, audioID, tag, autoHandleNotificationEvents);
            // Stored only after a successful load, so a failed load keeps the previous analytics
            // values.
            _category = category;
            _label = label;
            _analyticsExtras = analyticsExtras;
            _service.setAnalyticsCategory(category);
            return true;
        }
        catch (IOException e) {
            _logger.error("Unable to load " + file, e);
            return false;
        }
    }

    public void play(int timeMs, String trackTitle)
    {
        if (isMyAudioTypeLoaded()) {
            // The rate goes to the service before playback starts.
            _service.setPlaybackRate(_playbackRate);
            _service.play(timeMs, trackTitle, _category, _label, _analyticsExtras);
        }
    }

    public void pause()
    {
        if (isMyAudioTypeLoaded()) {
            _service.pause();
        }
    }

    /**
     * Pauses only while this helper's audio is actually playing.
     */
    public void pausePlaying()
    {
        if (isMyAudioPlaying(null)) {
            _service.pause();
        }
    }

    public void setPlaybackRate(float rate)
    {
        _playbackRate = rate;
        if (isMyAudioTypeLoaded()) {
            _service.setPlaybackRate(rate);
        }
    }

    public int getCurrentPosition()
    {
        // 0 while not connected or while another type is loaded.
        return isMyAudioTypeLoaded() ? _service.getCurrentPosition() : 0;
    }

    public void updateTrack(String trackTitle)
    {
        if (isMyAudioTypeLoaded()) {
            _service.updateTrack(trackTitle);
        }
    }
}
