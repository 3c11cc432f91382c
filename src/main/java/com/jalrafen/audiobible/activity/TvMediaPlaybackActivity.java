package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;

/**
 * Base of the TV players. It holds the audio focus while the screen exists and reports its gain
 * and loss, keeps the playback position of items started with a "startTimeKey" extra (in the same
 * setting as the phone player), plays a plain ".m3u" list entry by entry as the phone player does,
 * and shows playback errors.
 */
public abstract class TvMediaPlaybackActivity extends BaseMediaActivity
{
    public static final String START_TIME_KEY = "startTimeKey";

    /** Where playback starts, in milliseconds. */
    protected long _startTime;
    /** Where playback stops, in milliseconds; 0 or less for the end of the media. */
    protected long _endTime;
    /** The media's length in milliseconds when the URL gives it, else 0. */
    protected long _mediaLength;

    private AudioManager _audioManager;
    private final AudioManager.OnAudioFocusChangeListener _audioFocusListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            onAudioFocusGained();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            onAudioFocusLost();
        }
    };

    /** The current playback position in milliseconds. */
    protected abstract long getCurrentPosition();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (_audioManager.requestAudioFocus(_audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            onAudioFocusLost();
        }
    }

    @Override
    protected void onDestroy()
    {
        _audioManager.abandonAudioFocus(_audioFocusListener);
        super.onDestroy();
    }

    protected void onAudioFocusGained()
    {
    }

    public void onAudioFocusLost()
    {
    }

    private String getStartTimeSetting()
    {
        String key = getIntent().getStringExtra(START_TIME_KEY);
        return TextUtils.isEmpty(key) ? null : String.format("__MPMediaKey:%s__", key);
    }

    /**
     * Keeps where the item was left, in milliseconds; -1 (no position) keeps the start.
     */
    protected void saveStartTime(long position)
    {
        String setting = getStartTimeSetting();
        if (setting != null) {
            UserSettings.setLong(setting, Math.max(position, 0));
        }
    }

    /**
     * Sets _startTime to where the item was left, when it has a key.
     */
    protected void loadStartTime()
    {
        String setting = getStartTimeSetting();
        if (setting != null) {
            _startTime = UserSettings.getLong(setting, 0);
        }
    }

    /**
     * A plain ".m3u" list becomes its entries, one after another (readM3u); anything else, or a list that can't be read, is one source. Runs off the UI thread.
     */
    @Override
    protected MediaSource buildMediaSource(Uri uri)
    {
        if (uri.toString().toLowerCase().endsWith(".m3u")) {
            try {
                ConcatenatingMediaSource playlist = new ConcatenatingMediaSource();
                for (String entry : readM3u(uri.toString())) {
                    playlist.addMediaSource(super.buildMediaSource(Uri.parse(entry)));
                }
                return playlist;
            } catch (IOException e) {
                // Left to the player, which reports the error.
            }
        }
        return super.buildMediaSource(uri);
    }

    /**
     * Shows the message; onDismiss runs when it is closed.
     */
    protected void showErrorMsg(String message, DialogInterface.OnDismissListener onDismiss)
    {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(onDismiss)
                .show();
    }
}
