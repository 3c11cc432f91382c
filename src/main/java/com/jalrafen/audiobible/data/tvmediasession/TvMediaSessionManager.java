package com.jalrafen.audiobible.data.tvmediasession;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;

import com.jalrafen.audiobible.manager.IManager;

/**
 * The app's system media session on a TV: what plays and its state show in the TV's media
 * controls, and the remote's media keys reach the callback of the player in front.
 */
public class TvMediaSessionManager implements IManager
{
    private final Context _context;
    private MediaSession _mediaSession;

    public TvMediaSessionManager(Context context)
    {
        _context = context.getApplicationContext();
    }

    @Override
    public void initialize()
    {
        if (_mediaSession == null)
        {
            _mediaSession = new MediaSession(_context, "AudioBibleTv");
        }
    }

    @Override
    public boolean isInitialized()
    {
        return _mediaSession != null;
    }

    @Override
    public void postInitialize()
    {
    }

    @Override
    public void doUpdate()
    {
    }

    @Override
    public void shutdown()
    {
        if (_mediaSession != null)
        {
            _mediaSession.release();
            _mediaSession = null;
        }
    }

    public void setActive(boolean active)
    {
        _mediaSession.setActive(active);
    }

    public void setCallback(MediaSession.Callback callback)
    {
        _mediaSession.setCallback(callback);
    }

    /**
     * The screen the TV's media controls open.
     */
    public void setMediaSessionActivity(Class<? extends Activity> activityClass)
    {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        _mediaSession.setSessionActivity(PendingIntent.getActivity(_context, 0, new Intent(_context, activityClass), flags));
    }

    /**
     * state is one of PlaybackState's STATE_ values, position in milliseconds, actions its ACTION_
     * flags.
     */
    public void setPlaybackState(int state, long position, long actions)
    {
        _mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(state, position, state == PlaybackState.STATE_PLAYING ? 1.0f : 0.0f)
                .build());
    }

    /**
     * art may be null.
     */
    public void updateMetadata(String title, Bitmap art)
    {
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title);
        if (art != null)
        {
            metadata.putBitmap(MediaMetadata.METADATA_KEY_ART, art);
        }
        _mediaSession.setMetadata(metadata.build());
    }
}
