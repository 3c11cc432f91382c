/*
 * Plays one local audio file at a time through a MediaPlayer inside a bound Android service, and
 * reports each state change to the app as a local broadcast. Callers bind to reach the service
 * through AudioServiceBinder, call load to prepare a file, then drive it with play, pause and
 * stop. play puts the service in the foreground with a media-style notification. Notification
 * buttons and headset keys arrive through MediaButtonReceiver or the media session and end in
 * onHandleMediaKey, which either acts on the player or only rebroadcasts, depending on the flag
 * given to load. A phone-state listener pauses playback for calls and resumes it afterwards, and a
 * repeating handler task reports each minute of playback to analytics.
 */
package com.jalrafen.audiobible.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The completion callback only fires because load registers this object on the player, and the
 * media-key callbacks only arrive because onCreate registers it with MediaButtonReceiver.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaButtonReceiver.MediaKeyPressedListener {

    /**
     * ACTION_AUDIO_NOTIFICATION is the action of every broadcast this service sends. The CURRENT_*
     * and LAST_POSITION names are extra keys on that intent, and the remaining names are values
     * stored under the ACTION_AUDIO_COMMAND extra.
     */
    public static final String ACTION_AUDIO_STOPPING = "audioStopping";
    public static final String ACTION_AUDIO_STOPPED = "audioStop";
    public static final String ACTION_AUDIO_PAUSED = "audioPaused";
    public static final String ACTION_AUDIO_PLAYING = "audioPlaying";
    public static final String ACTION_AUDIO_FINISHED = "audioFinished";
    public static final String ACTION_AUDIO_NEXT = "audioNext";
    public static final String ACTION_AUDIO_PREVIOUS = "audioPrevious";
    public static final String ACTION_AUDIO_FF = "audioFF";
    public static final String ACTION_AUDIO_RW = "audioRW";
    public static final String ACTION_AUDIO_PAUSE = "audioPause";
    public static final String ACTION_AUDIO_PLAY = "audioPlay";
    public static final String ACTION_AUDIO_PLAY_TOGGLED = "audioPlayToggled";
    public static final String ACTION_AUDIO_CURRENT_TRACK = "audioActionAudioTrack";
    public static final String ACTION_AUDIO_CURRENT_ID = "audioActionAudioID";
    public static final String ACTION_AUDIO_CURRENT_TAG = "audioCurrentTag";
    public static final String ACTION_AUDIO_CURRENT_TYPE = "audioActionAudioType";
    public static final String ACTION_AUDIO_LAST_POSITION = "audioActionAudioLastPosition";
    public static final String ACTION_AUDIO_COMMAND = "audioActionCommand";
    public static final String ACTION_AUDIO_NOTIFICATION = "audioNotification";
    /**
     * Counts the minutes the analytics runnable found the player playing; startAnalyticsTimer sets
     * it back to zero on each play call.
     */
    protected long _playingTime;
    /**
     * startForeground, updateControls and stopForeground all use this one ID, so they replace and
     * remove the same notification instead of stacking new ones.
     */
    private static final int NOTIFICATION_ID = 20020508;
    private static final String CHANNEL_ID = "media_playback_channel";
    private final Logger _logger = LoggerFactory.getLogger(AudioService.class);
    private AudioServiceBinder _binder;
    private MediaPlayer _mediaPlayer;
    private MediaSessionCompat _mediaSession;
    /**
     * Set when a ringing or active call paused playback, so that the return to idle knows to
     * restart it.
     */
    private boolean _resumePlayback;
    private PhoneStateListener _phoneStateListener;
    private Handler _playingTimeHandler;
    private Runnable _analyticsRunnable;
    /**
     * Kept because the rate can only be applied while playing; play reapplies it after each start.
     */
    private float _playbackRate = 1.0f;
    /**
     * These stay empty until the first load, and every broadcast carries whatever they hold at
     * send time.
     */
    private String _currentAudioType = "";
    private String _currentTrack = "";
    private String _currentAudioID = "";
    private String _currentAudioTag = "";
    /**
     * Chosen per load. When true, play, pause and stop keys act on the player here; when false,
     * they are only broadcast for the app to handle.
     */
    private boolean _autoHandleNotificationEvents;
    private String _analyticsCategory;
    private String _analyticsLabel;
    private Bundle _analyticsExtraParams;
    /**
     * Turns minute counting on and off without removing the posted runnable.
     */
    private boolean _trackTime = false;

    /**
     * The analytics values are written by play and read by the minute runnable, the phone listener
     * and the key handler. These accessors make every read and write take the service's lock.
     */
    synchronized void setAnalyticsCategory(String category) {
        _analyticsCategory = category;
    }

    synchronized String getAnalyticsCategory() {
        return _analyticsCategory;
    }

    synchronized void setAnalyticsLabel(String label) {
        _analyticsLabel = label;
    }

    synchronized void setAnalyticsExtra(Bundle params) {
        _analyticsExtraParams = params;
    }

    synchronized String getAnalyticsLabel() {
        return _analyticsLabel;
    }

    synchronized Bundle getAnalyticsExtra() {
        return _analyticsExtraParams;
    }

    /**
     * The runnable is created and posted only on the first call; later calls just reset the
     * counter and re-enable counting. For example, play at t=0 posts the first tick for t=60s, and
     * if audio is still playing then, _playingTime becomes 1 and one event is sent.
     */
    protected void startAnalyticsTimer() {
        _trackTime = true;
        _playingTime = 0;

        if (_analyticsRunnable == null) {
            _analyticsRunnable = new Runnable() {
                @Override
                public void run() {
                    // The task reposts itself before checking anything, so the one-minute chain
                    // keeps running while paused or stopped. Only onDestroy removes it.
                    _playingTimeHandler.postDelayed(this, 60000);

                    if (_trackTime && isPlaying()) {

                        // Keep track of how long our player is playing audio.
                        _playingTime += 1;

                        // Each event carries the value 1, so each event stands for one minute.
                        // Category, label and extras are whichever the latest play call stored.
                        AnalyticsTracker.Tracker().sendEventWithCategory(getAnalyticsCategory(), "playing", getAnalyticsLabel(), 1L, getAnalyticsExtra());

                    }
                }

            };

            // Because later starts don't restart the delay, the first minute counted after a
            // resume can come less than 60 seconds after it.
            _playingTimeHandler.postDelayed(_analyticsRunnable, 60000);
        }
    }

    /**
     * This only clears the flag. The runnable keeps firing every minute but no longer counts or
     * sends events.
     */
    protected void stopAnalyticsTimer() {
        _trackTime = false;
    }

    /**
     * Without a telephony service nothing is registered and _phoneStateListener stays null, which
     * unregisterPhoneStateListener checks before unregistering.
     */
    private void registerPhoneStateListener() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            _phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String ignored) {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            // If we paused audio when the call started, re-start it now.
                            if (_resumePlayback && !isPlaying()) {
                                // The one-track overload of play continues from the player's
                                // current position, so the audio picks up where the call paused
                                // it, with the last analytics values.
                                play(_currentTrack, getAnalyticsCategory(), getAnalyticsLabel(), getAnalyticsExtra());
                            }
                            _resumePlayback = false;
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            // Playback is only paused if it is running. An answered call goes from
                            // RINGING to OFFHOOK; by OFFHOOK the player is already paused.
                            if (isPlaying()) {
                                // If something is playing, stop it and remember that we did so.
                                pause();
                                _resumePlayback = true;
                            } else if (state != TelephonyManager.CALL_STATE_OFFHOOK) {
                                // The flag is only cleared on RINGING, never on OFFHOOK. This way
                                // a flag set while ringing survives the answered call until the
                                // state returns to idle.
                                _resumePlayback = false;
                            }
                            break;
                    }
                }
            };

            // Start up our phone state listener
            telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * LISTEN_NONE stops all callbacks for this listener, so a call ending after destruction cannot
     * reach the released player.
     */
    private void unregisterPhoneStateListener() {
        if (_phoneStateListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    public void onCreate() {
        _binder = new AudioServiceBinder(this);
        _mediaPlayer = new MediaPlayer();
        // A Handler built without a looper binds to the calling thread's looper. onCreate runs on
        // the main thread, so the analytics runnable runs there too.
        _playingTimeHandler = new Handler();

        ComponentName mediaButtonReceiverComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());

        // The session is tied to MediaButtonReceiver and to a broadcast of ACTION_MEDIA_BUTTON, so
        // hardware media keys are delivered into this app.
        _mediaSession = new MediaSessionCompat(this, "audioService", mediaButtonReceiverComponent, PendingIntent.getBroadcast(this, 9876, new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT));

        _mediaSession.setCallback(new MediaSessionCallback());

        // Ensure that all callback events go through MediaSessionCallback
        //noinspection deprecation
        _mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Register the launch intent for the system media controls (can't be a broadcast pending intent).
        PendingIntent launchIntent;

        // TV devices open TvMainActivity from the system media controls; all others open
        // MainActivity.
        if (DeviceUtils.isTv()) {
            launchIntent = PendingIntent.getActivity(this, 0, new Intent(this, TvMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            launchIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        _mediaSession.setSessionActivity(launchIntent);

        // Register the handler for media events (stuff coming in from notification controls and headphones).
        MediaButtonReceiver.setListener(this);

        // The phone listener is registered last because its callbacks call play and pause, which
        // need the player and session created above.
        registerPhoneStateListener();

    }

    /**
     * On API 26 and later a notification needs a channel. The channel is created only once, and at
     * low importance, so updates make no sound.
     */
    private void createChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The existence check makes the repeated calls from each notification build cheap and
            // harmless.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Media playback", importance);
                channel.setDescription("Media playback controls");
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * The listeners are detached before the player is released, so no phone or key callback can
     * reach a released MediaPlayer. The analytics runnable is removed so it stops reposting
     * itself.
     */
    @Override
    public void onDestroy() {
        unregisterPhoneStateListener();
        MediaButtonReceiver.setListener(null);
        stopForeground();
        // _mediaPlayer must not be used after this point.
        _mediaPlayer.release();
        if (_playingTimeHandler != null && _analyticsRunnable != null) {
            _playingTimeHandler.removeCallbacks(_analyticsRunnable);
        }
        stopAnalyticsTimer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    /**
     * The media session is released here when clients unbind, not in onDestroy.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        _mediaSession.release();
        return super.onUnbind(intent);
    }

    /**
     * Only broadcasts FINISHED with the final position; moving to another track is left to whoever
     * receives it.
     */
    @Override
    public void onCompletion(MediaPlayer mPlayer) {
        sendBroadcast(ACTION_AUDIO_FINISHED);
    }

    /**
     * Every broadcast carries the same snapshot: type, track, id, tag, the position read at send
     * time, and the command name. LocalBroadcastManager keeps it inside the app process.
     */
    private void sendBroadcast(String action) {
        Intent intent = new Intent(AudioService.ACTION_AUDIO_NOTIFICATION);
        intent.putExtra(ACTION_AUDIO_CURRENT_TYPE, _currentAudioType);
        intent.putExtra(ACTION_AUDIO_CURRENT_TRACK, _currentTrack);
        intent.putExtra(ACTION_AUDIO_CURRENT_ID, _currentAudioID);
        intent.putExtra(ACTION_AUDIO_CURRENT_TAG, _currentAudioTag);
        intent.putExtra(ACTION_AUDIO_LAST_POSITION, getCurrentPosition());
        intent.putExtra(ACTION_AUDIO_COMMAND, action);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * The user setting is read on every build, so a change shows at the next play, pause or track
     * update.
     */
    private Notification getNotification() {

        if (UserSettings.getBoolean("showPlayerNotifications")) {
            return getNotificationWithControls();
        } else {
            return getNotificationWithoutControls();
        }

    }

    /**
     * This variant publishes metadata to the session but sets no playback state and adds no
     * buttons.
     */
    private Notification getNotificationWithoutControls() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        // Create our media metadata
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, _currentTrack);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, _mediaPlayer.getDuration());
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getString(R.string.app_name_full));
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, _currentTrack);

        _mediaSession.setMetadata(metadataBuilder.build());

        // Create a notification click intent
        PendingIntent notificationClickIntent;

        if (DeviceUtils.isTv()) {
            // Both builders share request code 11110, and FLAG_UPDATE_CURRENT keeps reusing and
            // updating that one PendingIntent.
            notificationClickIntent = PendingIntent.getActivity(getApplicationContext(), 11110, new Intent(getApplicationContext(), TvMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            notificationClickIntent = PendingIntent.getActivity(getApplicationContext(), 11110, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Build the constituent notification (but don't display it yet)
        androidx.core.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);

        // Customise the notification display
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_app))
                .setSmallIcon(R.drawable.ic_media_play)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getString(R.string.app_name_full))
                .setContentText(_currentTrack)
                .setContentIntent(notificationClickIntent);

        // Set up the media style and notification.
        MediaStyle mediaNotificationStyle = new MediaStyle();
        mediaNotificationStyle.setMediaSession(_mediaSession.getSessionToken());
        mediaNotificationStyle.setShowCancelButton(false);

        builder.setStyle(mediaNotificationStyle);

        return builder.build();

    }

    private Notification getNotificationWithControls() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        // Create our media metadata
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, _currentTrack);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, _mediaPlayer.getDuration());
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getString(R.string.app_name_full));
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, _currentTrack);

        _mediaSession.setMetadata(metadataBuilder.build());

        // Create a notification click intent
        PendingIntent notificationClickIntent;

        if (DeviceUtils.isTv()) {
            notificationClickIntent = PendingIntent.getActivity(getApplicationContext(), 11110, new Intent(getApplicationContext(), TvMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            notificationClickIntent = PendingIntent.getActivity(getApplicationContext(), 11110, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Set up our playback state.
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        // These flags tell the system which transport commands the session offers.
        stateBuilder.setActions(PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT);

        // Build the constituent notification (but don't display it yet)
        androidx.core.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);

        androidx.core.app.NotificationCompat.Action action;

        // Each button gets its own request code (100, 120, 130, 140, 150, 160). PendingIntent
        // matching ignores extras, so with one shared code and FLAG_UPDATE_CURRENT, every button
        // would end up carrying the last key event.
        builder.addAction(R.drawable.ic_media_step_back, getString(R.string.previous_track), createPendingAction(88, 100));

        // The middle button and the session state follow the player's state at build time. That is
        // why pause calls updateControls: it turns the button back into Play.
        if (_mediaPlayer.isPlaying()) {
            action = new NotificationCompat.Action(R.drawable.ic_media_pause, getString(R.string.pause_track), createPendingAction(KeyEvent.KEYCODE_MEDIA_PAUSE, 130));
            // The state reports an unknown position and a speed of 1, whatever _playbackRate
            // holds.
            stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
        } else {
            action = new NotificationCompat.Action(R.drawable.ic_media_play, getString(R.string.play_track), createPendingAction(KeyEvent.KEYCODE_MEDIA_PLAY, 140));
            stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
        }

        builder.addAction(action);

        builder.addAction(R.drawable.ic_media_step_forward, getString(R.string.next_track), createPendingAction(87, 120));

        // Customise the notification display
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_app))
                .setSmallIcon(R.drawable.ic_media_play)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getString(R.string.app_name_full))
                .setContentText(_currentTrack)
                .setContentIntent(notificationClickIntent);

        // Only this variant updates the session's playback state.
        _mediaSession.setPlaybackState(stateBuilder.build());

        // Swiping the notification away sends the same stop key as the cancel button.
        builder.setDeleteIntent(createPendingAction(KeyEvent.KEYCODE_MEDIA_STOP, 150));

        // Set up the media style and notification.
        MediaStyle mediaNotificationStyle = new MediaStyle();
        mediaNotificationStyle.setMediaSession(_mediaSession.getSessionToken());
        // Indexes 0, 1 and 2 are the previous, play/pause and next actions, in the order they were
        // added.
        mediaNotificationStyle.setShowActionsInCompactView(0, 1, 2);
        mediaNotificationStyle.setShowCancelButton(true);
        // The cancel button sends a stop key with its own request code, so it does not replace the
        // delete intent.
        mediaNotificationStyle.setCancelButtonIntent(createPendingAction(KeyEvent.KEYCODE_MEDIA_STOP, 160));

        builder.setStyle(mediaNotificationStyle);

        return builder.build();
    }

    /**
     * Builds an ACTION_MEDIA_BUTTON broadcast aimed explicitly at MediaButtonReceiver. The given
     * key code ends up in onHandleMediaKey's switch.
     */
    private PendingIntent createPendingAction(int mediaKeycode, int requestCode) {
        Intent mediaAction = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaAction.setClass(this, MediaButtonReceiver.class);
        mediaAction.setComponent(new ComponentName(getPackageName(), MediaButtonReceiver.class.getName()));
        // Only a key-down event is stored, which matches the ACTION_DOWN check in
        // onMediaButtonEvent.
        mediaAction.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, mediaKeycode));
        return PendingIntent.getBroadcast(this, requestCode, mediaAction, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Storing the title before rebuilding means the notification text and session metadata show
     * the new track at once.
     */
    public void updateTrack(String trackTitle) {
        _currentTrack = trackTitle;
        updateControls();
    }

    /**
     * Leaves the foreground state, removing its notification.
     */
    private void stopForeground() {
        stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Also cancels the ID, because updateControls can have posted the notification with notify
        // outside the foreground state.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * The first play makes the service foreground. Later calls replace the notification under the
     * same ID.
     */
    private void startForeground() {
        startForeground(NOTIFICATION_ID, getNotification());
    }

    /**
     * Rebuilds the whole notification. Errors are logged rather than thrown, so a notification
     * failure cannot interrupt pause or a track change.
     */
    public void updateControls() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
            mNotificationManager.notify(NOTIFICATION_ID, getNotification());
        } catch (Exception e) {
            _logger.error("Error updating player notification", e);
        }
    }

    /**
     * The rate is always stored but only applied while playing on API 23 and later. For example,
     * setting 1.5 while paused only stores it; the next play starts the player and then calls this
     * again with 1.5, which applies it.
     */
    public void setPlaybackRate(float rate) {
        _playbackRate = rate;
        if (isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            PlaybackParams params = _mediaPlayer.getPlaybackParams();

            params.setSpeed(rate);

            _mediaPlayer.setPlaybackParams(params);
        }
    }

    /**
     * Resumes from the player's current position: where a pause left it, or 0 right after load.
     */
    public void play(String audioTrack, String category, String label, Bundle extraParams) {
        play(_mediaPlayer.getCurrentPosition(), audioTrack, category, label, extraParams);
    }

    /**
     * If audio is already playing, time is ignored and the player is left alone. The analytics
     * values, track title, notification and PLAYING broadcast are refreshed in either case.
     */
    public void play(int time, String audioTrack, String category, String label, Bundle extraParams) {
        if (!isPlaying()) {
            _mediaPlayer.seekTo(time);
            _mediaPlayer.start();
        }
        setPlaybackRate(_playbackRate);

        setAnalyticsCategory(category);
        setAnalyticsLabel(label);
        setAnalyticsExtra(extraParams);
        updateTrack(audioTrack);

        try {
            // A failure to activate the session is logged and playback goes on.
            _mediaSession.setActive(true);
        } catch (Exception e) {
            _logger.error("Error setting media session active", e);
        }

        // This resets _playingTime to zero on every play call, including resumes after a pause.
        startAnalyticsTimer();
        startForeground();
        sendBroadcast(ACTION_AUDIO_PLAYING);
    }

    /**
     * Times here and in setCurrentPosition are in milliseconds and work the same way.
     */
    public void setTime(int time) {
        _mediaPlayer.seekTo(time);
    }

    public int getTime() {
        return _mediaPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return _mediaPlayer.isPlaying();
    }

    /**
     * Does nothing when not playing, so no PAUSED broadcast goes out then. The foreground
     * notification stays up with a Play button.
     */
    public void pause() {
        if (isPlaying()) {
            _mediaPlayer.pause();
            updateControls();
            sendBroadcast(ACTION_AUDIO_PAUSED);
        }
    }

    /**
     * The player is paused, not stopped, so it stays prepared and keeps its position, and play can
     * continue without a new load. STOPPED is broadcast even if nothing was playing.
     */
    public void stop() {
        if (isPlaying()) {
            // Pausing rather than calling MediaPlayer.stop avoids the need to prepare again before
            // the next start.
            _mediaPlayer.pause();
        }

        try {
            _mediaSession.setActive(false);
        } catch (Exception e) {
            _logger.error("Error setting media session in-active", e);
        }

        stopForeground();
        sendBroadcast(ACTION_AUDIO_STOPPED);
    }

    public String getAudioType() {
        return _currentAudioType;
    }

    public String getAudioID() {
        return _currentAudioID;
    }

    public int getDuration() {
        return _mediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return _mediaPlayer.getCurrentPosition();
    }

    public void setCurrentPosition(int msec) {
        _mediaPlayer.seekTo(msec);
    }

    /**
     * Prepares the file synchronously, so when this returns the player is ready for play. If it
     * throws, the player is left reset with no source.
     */
    public void load(String audioFile, String audioType, String id, String audioTag, boolean autoHandleNotificationEvents) throws IOException {

        FileInputStream fis = null;
        // A logged size of -1 means the failure happened while opening the file, before its length
        // was read.
        long size = -1;

        // These are set before the load is attempted, so broadcasts after a failed load carry the
        // new type, id and tag.
        _currentAudioType = audioType;
        _currentAudioID = id;
        _currentAudioTag = audioTag;
        _autoHandleNotificationEvents = autoHandleNotificationEvents;

        // Reset returns a used player to the idle state, which setDataSource requires.
        _mediaPlayer.reset();

        try {
            File file = new File(audioFile);
            fis = new FileInputStream(file);

            size = file.length();

            // The player keeps its own reference to the descriptor after setDataSource, which lets
            // the finally block close the stream without ending playback.
            _mediaPlayer.setDataSource(fis.getFD());
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _mediaPlayer.prepare();
            // The listener is set on every load, so onCompletion fires at the end of each file.
            _mediaPlayer.setOnCompletionListener(this);

            _logger.info("Loaded " + audioFile + ".");
        } catch (Exception e) {
            _logger.error(String.format(Locale.US, "Unable to play %s (size = %d)", audioFile, size), e);
            // The exception is rethrown so callers learn the file could not be loaded.
            throw e;
        } finally {

            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    _logger.error(String.format("Error closing file stream %s", audioFile), e);
                }
            }
        }
    }

    /**
     * Returns true for every key it recognises and false otherwise. The play/pause toggle,
     * fast-forward, rewind, next and previous keys are always only broadcast. Play, pause and stop
     * depend on the flag stored by load.
     */
    @Override
    public boolean onHandleMediaKey(int keyCode) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                sendBroadcast(ACTION_AUDIO_PLAY_TOGGLED);
                return true; // handled
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // With auto-handling off, the key only sends a command; the player is not touched
                // until the app reacts.
                if (_autoHandleNotificationEvents) {
                    pause();
                    return true;
                } else {
                    sendBroadcast(ACTION_AUDIO_PAUSE);
                    return true;
                }
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (_autoHandleNotificationEvents) {
                    // Resumes the current track from the current position, reusing the analytics
                    // values from the last play.
                    play(_currentTrack, getAnalyticsCategory(), getAnalyticsLabel(), getAnalyticsExtra());
                    return true;
                } else {
                    sendBroadcast(ACTION_AUDIO_PLAY);
                    return true;
                }
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                sendBroadcast(ACTION_AUDIO_FF);
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                sendBroadcast(ACTION_AUDIO_RW);
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                sendBroadcast(ACTION_AUDIO_NEXT);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                sendBroadcast(ACTION_AUDIO_PREVIOUS);
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (_autoHandleNotificationEvents) {
                    stop();
                    return true;
                } else {
                    sendBroadcast(ACTION_AUDIO_STOPPED);
                    return true;
                }
            default:
                break;
        }

        return false;
    }

    /**
     * Always broadcasts PAUSE, whatever the auto-handling flag, so the audio keeps playing until
     * the app reacts to the broadcast.
     */
    @Override
    public void onHandleAudioBecomingNoisy() {
        _logger.info("Headphones unplugged.");
        sendBroadcast(ACTION_AUDIO_PAUSE);
    }

    /**
     * Hands clients the service object itself, so they call its methods directly in the same
     * process.
     */
    public static class AudioServiceBinder extends Binder {
        private final AudioService _service;

        public AudioServiceBinder(AudioService service) {
            _service = service;
        }

        public AudioService getService() {
            return _service;
        }
    }

    /**
     * All transport callbacks are empty. Only onMediaButtonEvent does any work, routing session
     * button events into the same onHandleMediaKey path the receiver uses.
     */
    class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onSkipToNext() {
        }

        @Override
        public void onSkipToPrevious() {
        }

        @Override
        public void onFastForward() {
        }

        @Override
        public void onRewind() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

            KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // Key-up events and intents without a key event return false, so one press, which
            // sends both a down and an up, is acted on only once.
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                onHandleMediaKey(keyEvent.getKeyCode());
                return true;
            } else {
                return false;
            }

        }

    }

}
