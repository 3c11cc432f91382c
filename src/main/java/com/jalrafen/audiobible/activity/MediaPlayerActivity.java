/*
 * Plays one audio or video item, optionally preceded by a preroll clip, through an ExoPlayer held
 * by a bound MediaPlayerService, and runs a custom control panel, subtitle toggle and Cast
 * hand-off around it. onCreate reads the intent or a parcelled MediaItem, applies start, end and
 * length hints, picks the audio or video layout and binds the service. The connection callback
 * builds a playlist on a worker thread, after which startPlayback and preparePlayer load the entry
 * at _playlistIndex. Player state callbacks pass through onMediaPlaybackStarted, onMediaPlaying,
 * onMediaPaused and onMediaFinished, which advances the index or finishes the activity. A handler
 * drives the 250 ms panel refresh loop and the panel's auto-hide timer, and an active Cast session
 * or a YouTube URL sends the user to another activity instead.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.app.MediaPlayerService;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.TimeUtils;
import com.jalrafen.audiobible.util.WeakHandler;
import com.jalrafen.audiobible.view.FixedWebView;
import com.jalrafen.audiobible.widget.FSImageView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastButtonFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the listener for player state, video size, seek bar drags and subtitle cues, so each of
 * those callbacks runs here on the UI thread against the service's current player.
 */
public class MediaPlayerActivity extends BaseMediaActivity implements Player.EventListener,
        VideoListener, SeekBar.OnSeekBarChangeListener, TextOutput {
    private final Logger _logger = LoggerFactory.getLogger(MediaPlayerActivity.class);
    private final CastManager _castManager = Managers.get(CastManager.class);

    /**
     * Message codes for _handler: UPDATE_CONTROL_PANEL re-runs updateControlPanel and
     * HIDE_CONTROL_PANEL runs hideControlPanel; both are cleared whenever the player is reset.
     */
    private static final int UPDATE_CONTROL_PANEL = 0;
    private static final int HIDE_CONTROL_PANEL = 1;

    private String _placeHolderUrl;
    private String _placeHolderImageUrl;
    /**
     * Only affects the audio layout, where a live feed without a placeholder shows the live-audio
     * image instead of a description.
     */
    private boolean _liveFeed;
    /**
     * Length in milliseconds, taken from the URL's ":seconds" suffix or from the
     * mediaLengthSeconds extra.
     */
    private long _mediaLength;
    /**
     * Start position in milliseconds; non-preroll entries are sought here after prepare, and it
     * may come from the URL, the intent or a stored position.
     */
    private long _startTime;
    /**
     * End position in milliseconds; -1 means there is no end time, and updateControlPanel finishes
     * the activity once playback passes a positive end.
     */
    private long _endTime;
    /**
     * Settings key for the remembered position, set only when the intent supplies startTimeKey and
     * neither a start nor an end time applies.
     */
    private String _startTimeKey;
    /**
     * True between the first READY state of an entry and its end or reset; play/pause, taps, phone
     * pauses and the Cast start time all check it.
     */
    private boolean _playbackStarted;
    /**
     * Allows a single retry after an HTTP 404 or 410; cleared again when the player reaches READY,
     * so a later failure gets its own retry.
     */
    private boolean _retriedNotFound;
    /**
     * _playlistIsPreparing blocks a second worker thread while one is building the playlist, and
     * _playlistPrepared tells startPlayback that _playlist may be read.
     */
    private boolean _playlistIsPreparing;
    private boolean _playlistPrepared;
    private ArrayList<MediaPlaylistEntry> _playlist;
    /**
     * Index into _playlist of the entry being played; onMediaFinished moves it forward by one.
     */
    private int _playlistIndex;
    private MediaPlayerService.VideoServiceBinder _service;
    private ProgressBar _loadingIndicator;
    private View _controlPanel;
    private SeekBar _seekBar;
    private TextView _currentTimeTextView;
    private TextView _totalTimeTextView;
    private ImageButton _playButton;
    private ImageButton _subtitlesButton;
    private AspectRatioFrameLayout _surfaceFrame;
    private SurfaceView _surfaceView;
    /**
     * Text renderer index and the track group inside it used by toggleSubtitles; both are -1 when
     * no usable subtitle track was found.
     */
    private int _subtitlesRendererIndex;
    private int _subtitlesTrackGroupIndex;
    private boolean _isShowingSubtitles;
    private SubtitleView _subtitleView;
    /**
     * Remembers whether a video was playing when a seek drag began, so the panel auto-hides after
     * the drag instead of staying up.
     */
    private boolean _hideAfterSeek;
    /**
     * While true, updateControlPanel stops rescheduling itself and only mirrors the thumb position
     * into the current-time label.
     */
    private boolean _userSeeking;
    private GestureDetectorCompat _gestureDetector;
    private FixedWebView _mediaPlayerPlaceholder;
    private FSImageView _audioIcon;
    private MediaRouter _mediaRouter;
    private MediaRouteSelector _mediaRouteSelector;
    private MediaRouter.Callback _mediaRouteCallback;
    private String _rentalId;
    /**
     * Set when a rental id is present; the rental start is reported on the first READY state and
     * the flag is restored if that report fails.
     */
    private boolean _updateRentalStart;

    /**
     * Cast check comes first so an active session hands off before any layout or service work;
     * otherwise the intent is read, the media item built, times resolved, the layout chosen and
     * the service bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // stop bible audio
        stopBibleAudio();

        // startMediaCastController finishes this activity; _service is still null here, so no
        // start time is added to the forwarded intent.
        if (Managers.get(CastManager.class).isCasting()) {
            startMediaCastController();
            return;
        }

        setGAScreenName("Media Player");

        Intent intent = getIntent();
        _placeHolderUrl = intent.getStringExtra("placeHolderURL");
        _placeHolderImageUrl = intent.getStringExtra("placeHolderImageURL");
        _liveFeed = intent.getBooleanExtra("liveFeed", false);

        _rentalId = intent.getStringExtra("rentalId");
        // A null or empty rental id means no rental start is reported.
        _updateRentalStart = _rentalId != null && _rentalId.length() > 0;

        // A parcelled MediaItem wins over the individual videoURL or audioURL extras;
        // createMediaItem returns null when neither extra exists, and the activity then closes.
        _mediaItem = getIntent().getParcelableExtra("mediaItem");
        if (_mediaItem == null) {
            _mediaItem = createMediaItem();
            if (_mediaItem == null) {
                finish();
                return;
            }
        }

        // get start time, end time, and length if available (can still be overridden if URL is "streamed")
        if (_mediaLength == 0) {
            _mediaLength = intent.getIntExtra("mediaLengthSeconds", 0) * 1000;
        }
        if (_startTime == 0) {
            // Negative start times are clamped to 0.
            _startTime = Math.max(intent.getIntExtra("startTime", 0) * 1000, 0);
        }
        if (_endTime == 0) {
            _endTime = intent.getIntExtra("endTime", 0) * 1000;
        }
        // if the endTime is not after the start time then we won't use it.
        if (_endTime >= 0 && _endTime <= _startTime) {
            // An absent end time (0) with start 0 also lands here, so "no end time" is stored as
            // -1; for example start 30 s and end 20 s give 30000 and 20000, and the end becomes
            // -1.
            _endTime = -1;
            _logger.warn("end time < start time, setting to -1.");
        }

        // set content view based on type
        if (_mediaItem.getType() == MediaItem.MediaType.VIDEO) {
            _mediaItem.setURL(parseVideoUrl(_mediaItem.getURL()));
            layoutForVideo();
        } else {
            layoutForAudio();
        }

        // attempt to recall playback position if startTime and endTime are not available
        if (_startTime <= 0 && _endTime <= 0) {
            // startTimeKey is used to recall last playback position
            _startTimeKey = intent.getStringExtra("startTimeKey");
            // Recall happens only when neither a start nor an end time applies; the raw key is
            // wrapped, e.g. "abc" becomes "__MPMediaKey:abc__", and the stored position defaults
            // to 0.
            if (!TextUtils.isEmpty(_startTimeKey)) {
                _startTimeKey = String.format("__MPMediaKey:%s__", _startTimeKey);
                _startTime = UserSettings.getLong(_startTimeKey, 0);
            }
        }

        // launch youtube video and finish
        if (YouTubeActivity.isYouTubeVideo(_mediaItem.getURL())) {
            // Start and end go over in milliseconds; the YouTube activity gets the wrapped start
            // key, or the media URL when there is none, as its key for remembering position.
            Intent youTubeIntent = new Intent(this, YouTubeActivity.class);
            youTubeIntent.putExtra("url", _mediaItem.getURL());
            youTubeIntent.putExtra("video_start", _startTime);
            youTubeIntent.putExtra("video_end", _endTime);
            youTubeIntent.putExtra("video_start_key", !TextUtils.isEmpty(_startTimeKey) ? _startTimeKey : _mediaItem.getURL());
            startActivity(youTubeIntent);
            finish();
            return;
        }

        // set control panel views
        _loadingIndicator = findViewById(R.id.media_player_loading_indicator);
        _controlPanel = findViewById(R.id.media_player_control_panel);
        // The panel stays hidden until playback reaches READY and calls showControlPanel.
        _controlPanel.setVisibility(View.GONE);

        TextView titleTextView = findViewById(R.id.media_player_title_text_view);
        titleTextView.setText(_mediaItem.getName());

        _seekBar = findViewById(R.id.media_player_seek_bar);
        _seekBar.setOnSeekBarChangeListener(this);

        _currentTimeTextView = findViewById(R.id.media_player_current_time_text_view);
        _totalTimeTextView = findViewById(R.id.media_player_total_time_text_view);
        _playButton = findViewById(R.id.media_player_play_button);
        _playButton.setOnClickListener((view) -> {
            // toggle play/pause
            if (_service != null && _playbackStarted && _service.getExoPlayerInstance() != null) {
                // Flipping play-when-ready lets the player report READY again, and
                // onPlayerStateChanged then swaps the button icon and the panel timeout.
                _service.getExoPlayerInstance().setPlayWhenReady(!_service.getExoPlayerInstance().getPlayWhenReady());
            }
        });
        _subtitlesButton = findViewById(R.id.media_player_subtitles_button);
        _subtitlesButton.setOnClickListener((view) -> {
            // toggle subtitles
            toggleSubtitles();
        });

        // cast controller
        MediaRouteButton mediaRouteButton = findViewById(R.id.media_player_cast_button);
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mediaRouteButton);
        // Routes are only discovered when casting is supported; the selector accepts the given
        // Cast receiver category and live-audio routes, and the callback is attached in onResume
        // and removed in onPause.
        if (_castManager.isCastingSupported()) {
            _mediaRouter = MediaRouter.getInstance(getApplicationContext());
            _mediaRouteSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"))
                    .addControlCategory("android.media.intent.category.LIVE_AUDIO").build();
            _mediaRouteCallback = new MediaRouterCallback();
            mediaRouteButton.setRouteSelector(_mediaRouteSelector);
        } else {
            // Without Cast support the route button is hidden and _mediaRouter stays null, which
            // the pause and resume handlers check.
            mediaRouteButton.setVisibility(View.GONE);
        }

        // register for call state listener
        registerPhoneStateListener();

        // start service and begin playback
        Intent startServiceIntent = new Intent(this, MediaPlayerService.class);
        // Playback starts only from _serviceConnection once the binder arrives; the service is
        // created on demand by the bind flag.
        this.bindService(startServiceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Posts a local broadcast asking any running Bible audio to pause so two sources don't play at
     * once.
     */
    private void stopBibleAudio() {
        Intent stopBibleAudio = new Intent("pauseBibleAudioRequestedEvent");
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(stopBibleAudio);
    }

    /**
     * The route callback is removed before the superclass pause so discovery stops while the
     * activity is in the background.
     */
    @Override
    protected void onPause() {
        if (_mediaRouter != null) {
            _mediaRouter.removeCallback(_mediaRouteCallback);
        }
        super.onPause();

        if (_service != null && _service.getExoPlayerInstance() != null) {
            // Only non-audio media is paused here; audio keeps playing in the service while the
            // activity is hidden.
            if (_mediaItem.getType() != MediaItem.MediaType.AUDIO && _service.getExoPlayerInstance().getPlayWhenReady()) {
                _service.getExoPlayerInstance().setPlayWhenReady(false);
            }
            // Stops the 250 ms refresh loop; onResume restarts it through updateControlPanel or
            // startPlayback.
            _handler.removeMessages(UPDATE_CONTROL_PANEL);
        }
    }

    /**
     * Audio only needs its panel refreshed; for video, startPlayback prepares again only if
     * playback isn't marked as started and the playlist is ready.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (_mediaRouter != null) {
            _mediaRouter.addCallback(_mediaRouteSelector, _mediaRouteCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        }
        if (_service != null) {
            if (_mediaItem.getType() == MediaItem.MediaType.AUDIO) {
                updateControlPanel();
            } else {
                startPlayback();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // store start time in settings
        if (_service != null && _service.getExoPlayerInstance() != null && !TextUtils.isEmpty(_startTimeKey)) {
            // A finished item stores 0 so the next open starts from the beginning rather than at
            // the end.
            long startTime = _service.getExoPlayerInstance().getPlaybackState() != Player.STATE_ENDED
                    ? _service.getExoPlayerInstance().getCurrentPosition() : 0;
            UserSettings.setLong(_startTimeKey, startTime);
        }

        try {
            if (_serviceConnection != null) {
                // The service's player is released before unbinding, while the binder is still
                // usable.
                if (_service != null) {
                    _service.releasePlayer();
                }
                unbindService(_serviceConnection);
            }
        } catch (Exception e) {
            _logger.debug("Error closing service connection.", e);
        } finally {
            // Both references are cleared in finally so no later callback in this class can reach
            // the unbound service.
            _serviceConnection = null;
            _service = null;
        }

        // Called last to clear pending handler messages so the panel loop cannot fire into a
        // destroyed activity.
        releasePlayer();
        unregisterPhoneStateListener();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector exists only in the video layout, so audio screens ignore taps here.
        if (_gestureDetector != null) {
            _gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Also fires for the setProgress made by updateControlPanel; that method removes any
        // pending UPDATE message before posting a new one, so refreshes don't pile up.
        if (_service != null) {
            updateControlPanel();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (_service != null && _service.getExoPlayerInstance() != null) {
            // Pending refresh and hide messages are removed so the loop doesn't move the thumb or
            // hide the panel mid-drag.
            _userSeeking = true;
            _hideAfterSeek = _mediaItem.getType() == MediaItem.MediaType.VIDEO
                    && _service.getExoPlayerInstance().getPlayWhenReady();
            _handler.removeMessages(UPDATE_CONTROL_PANEL);
            _handler.removeMessages(HIDE_CONTROL_PANEL);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        _userSeeking = false;

        // Seeks are ignored for a preroll entry; the seek bar's max is the duration in
        // milliseconds, so its progress is a position in milliseconds.
        if (_service != null && _service.getExoPlayerInstance() != null && !_playlist.get(_playlistIndex).isPreroll) {
            _service.getExoPlayerInstance().seekTo(_seekBar.getProgress());
        }

        // A delay of 0 leaves the panel visible; 5 hides it again five seconds after a drag that
        // started while a video was playing.
        showControlPanel(_hideAfterSeek ? 5 : 0);
        _hideAfterSeek = false;
    }

    // -----------------------------------------------------------------------------
    // AUDIO/VIDEO LISTENERS

    /**
     * Called when the play-when-ready flag or the playback state changes.
     *
     * @param playWhenReady Whether playback will proceed when ready.
     * @param playbackState One of the {@code STATE} constants.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only the state label is logged; STATE_IDLE does nothing else, and errors arrive
        // separately through onPlayerError.
        String playbackStr = "unknown";
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                // player is buffering input data and will start playback when the buffer and
                // input data is ready.
                playbackStr = "buffering";
                _loadingIndicator.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_IDLE:
                // The player is stopped or an error occurred.
                playbackStr = "idle";
                break;
            case Player.STATE_READY:
                // The player is able to immediately start playing from the current position.
                playbackStr = "ready";
                _loadingIndicator.setVisibility(View.GONE);
                _retriedNotFound = false;
                // The flag is cleared before the async call so later READY states don't report
                // again; onError sets it back so the next READY retries.
                if (_updateRentalStart) {
                    _updateRentalStart = false;
                    LoginManager.manager().rentalStarted(_rentalId, new ManagerHelper.CallbackUIWithResult<Long>() {
                        @Override
                        public void onError(int nErrorCode, String description) {
                            _updateRentalStart = true;
                        }

                        @Override
                        public void onSuccess(Long dummy) {
                        }
                    });
                }
                // Runs once per entry: _playbackStarted is false after releasePlayer or
                // onMediaFinished and becomes true inside onMediaPlaybackStarted.
                if (!_playbackStarted) {
                    // playback is ready but previously set to false, start initial playback
                    onMediaPlaybackStarted();
                }
                // READY is reported for both playing and paused, so the button icon and panel
                // timeout follow playWhenReady here.
                if (playWhenReady) {
                    onMediaPlaying();
                } else {
                    onMediaPaused();
                }
                break;
            case Player.STATE_ENDED:
                // The player has finished playing the media.
                playbackStr = "ended";
                // Advances to the next playlist entry or finishes the activity.
                onMediaFinished();
                break;
        }
        _logger.info("Player onStateChanged: " + playbackStr);
    }

    /**
     * Called when the player starts or stops loading the source.
     *
     * @param isLoading Whether the source is currently being loaded.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    /**
     * Called when the current playback parameters change.
     *
     * @param playbackParameters The playback parameters.
     */
    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    /**
     * Called if an error occurs during playback.
     *
     * @param e The error.
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // A video with a placeholder that fails before it ever started shows the placeholder and
        // logs a non-fatal error instead of the error dialog.
        if (!_playbackStarted && showVideoPlaceholder()) {
            onMediaError(e, false);
            _logger.warn("Assuming stream not broadcasting.");
        } else if (e.type == ExoPlaybackException.TYPE_SOURCE) {
            // Falling behind a live window re-prepares the current entry from scratch, which also
            // seeks to _startTime for non-preroll entries.
            if (e.getSourceException() instanceof BehindLiveWindowException) {
                // handle failed response from live stream
                onMediaError(e, false);
                _logger.warn("Attempting to resume playback");
                preparePlayer(true);
            } else if (!_retriedNotFound && e.getSourceException() instanceof HttpDataSource.InvalidResponseCodeException
                    && (((HttpDataSource.InvalidResponseCodeException) e.getSourceException()).responseCode == 404
                    || ((HttpDataSource.InvalidResponseCodeException) e.getSourceException()).responseCode == 410)) {
                // retry once until the player is ready again; a second 404 or 410 is fatal
                _logger.warn("Attempting to retry playback");
                // Only the first 404 or 410 is retried; a second one before READY clears the flag
                // reaches the fatal branch below.
                _retriedNotFound = true;
                if (_service != null && _service.getExoPlayerInstance() != null) {
                    _service.getExoPlayerInstance().retry();
                }
            } else {
                // Any other source error, and every renderer or unexpected error below, shows the
                // dialog that finishes the activity.
                onMediaError(e, true);
            }
        } else {
            onMediaError(e, true);
        }
    }

    @Override
    public void onSeekProcessed() {

    }

    /**
     * Called when the repeat mode changes.
     *
     * @param repeatMode The {@link Player.RepeatMode} used for playback.
     */

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    /**
     * Called when the shuffle mode changes.
     *
     * @param shuffleModeEnabled Whether shuffling of windows is enabled.
     */

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    /**
     * Called when the track groups change.
     *
     * @param trackGroups     The available track groups.
     * @param trackSelections The current track selection for each renderer.
     */

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    /**
     * Called when a position discontinuity occurs without a change to the timeline. e.g. When a user
     * clicks next to jump to the next media item or when an ad group is played back a content.
     *
     * @param reason The reason for the position discontinuity.
     */

    @Override
    public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {
    }

    /**
     * Called when the first frame of a rendered output is received.
     */
    @Override
    public void onRenderedFirstFrame() {
    }

    /**
     * Called each time there's a change to the size of the video being rendered.
     *
     * @param width                    The video width in pixels.
     * @param height                   The video height in pixels.
     * @param unappliedRotationDegrees The clockwise rotation in degrees still to be applied to the video.
     * @param pixelWidthHeightRatio    The ratio of width to height for each pixel.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Scales width by pixel aspect so non-square pixels display correctly; for example 1920 x
        // 1080 with ratio 1.0 gives about 1.78, and a zero height falls back to 1.
        float ratio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
        _surfaceFrame.setAspectRatio(ratio);
    }

    /**
     * Called when there is output to be rendered.
     *
     * @param cues The list of {@link Cue Cues}. This list is empty if there are no cues to be displayed.
     */

    @Override
    public void onCues(List<Cue> cues) {
        // The subtitle view exists only in the video layout, so cues are dropped for audio.
        if (_subtitleView != null) {
            _subtitleView.setCues(cues);
        }
    }

    // endregion
    // =============================================================================

    private void startMediaCastController() {
        // Reuses this activity's intent with only the target class changed, so every extra carries
        // over; when playback has started, startTime is replaced by the current position in whole
        // seconds, e.g. 125400 ms becomes 125.
        Intent mediaCastControllerIntent = getIntent().setClass(this, MediaCastControllerActivity.class);
        if (_service != null && _playbackStarted && _service.getExoPlayerInstance() != null) {
            mediaCastControllerIntent.putExtra("startTime", (int) (_service.getExoPlayerInstance().getCurrentPosition() / 1000));
        }
        startActivity(mediaCastControllerIntent);
        finish();
    }

    private MediaItem createMediaItem() {
        Intent intent = getIntent();
        String subtitleUrl = intent.getStringExtra("captionsFileURL");
        String mediaTitle = intent.getStringExtra("mediaTitle");
        String url;
        MediaItem.MediaType type;
        MediaItem item;
        // videoURL is checked before audioURL, so an intent with both plays video; a video URL is
        // parsed right away, which can set the time fields.
        if (intent.hasExtra("videoURL")) {
            url = parseVideoUrl(intent.getStringExtra("videoURL"));
            type = MediaItem.MediaType.VIDEO;
        } else if (intent.hasExtra("audioURL")) {
            url = intent.getStringExtra("audioURL");
            type = MediaItem.MediaType.AUDIO;
        } else {
            // Neither URL extra present: onCreate treats null as nothing to play and finishes.
            return null;
        }
        item = new MediaItem();
        item.setType(type);
        item.setURL(url);
        item.setName(mediaTitle);
        item.setSubtitleFileUrl(subtitleUrl);
        return item;
    }

    /**
     * Turns "video[s]://start[,end][:length]/rest" into an http(s) URL and stores the times in
     * milliseconds; any other URL is returned as given.
     */
    private String parseVideoUrl(String videoUrl) {
        // "video[s]://startTime[,endTime][:lengthSeconds]/url"
        if (videoUrl.startsWith("video")) {
            String scheme;
            String url;
            if (videoUrl.startsWith("videos://")) {
                scheme = "https://";
                url = videoUrl.replace("videos://", "");
            } else {
                scheme = "http://";
                url = videoUrl.replace("video://", "");
            }
            try {
                // Throws when the remainder has no "/", which lands in the catch and returns the
                // scheme plus the whole remainder with no times parsed.
                String timePrefix = url.substring(0, url.indexOf("/"));

                // check for media length
                int lengthIndex = timePrefix.indexOf(":");
                if (lengthIndex > -1) {
                    _mediaLength = Long.parseLong(timePrefix.substring(lengthIndex + 1)) * 1000;
                    timePrefix = timePrefix.substring(0, lengthIndex);
                }

                // check for start and end time
                String[] timeUrl = timePrefix.split(",");
                // Continuing the example, start becomes 30000 and end 90000; a single value like
                // "30" sets only the start.
                if (timeUrl.length == 2) {
                    _startTime = Long.parseLong(timeUrl[0]) * 1000;
                    _endTime = Long.parseLong(timeUrl[1]) * 1000;
                } else {
                    _startTime = Long.parseLong(timeUrl[0]) * 1000;
                }
                videoUrl = scheme + url.substring(url.indexOf("/") + 1);

            } catch (Exception e) {
                // On a parse failure any field set before the failing number (such as the length)
                // keeps its value, and the URL is rebuilt with the time prefix still inside it.
                videoUrl = scheme + url;
            }
        }

        return videoUrl;
    }



    //region Layout Methods

    private void layoutForVideo() {
        // Inflates the video layout, enables tap-to-toggle for the panel and shows the panel again
        // whenever the system navigation bar reappears.
        setContentView(R.layout.activity_media_player_video);

        // set up gesture detector
        _gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps before the first READY are ignored so the panel can't show while loading.
                if (_playbackStarted) {
                    toggleControlPanelVisibility();
                }
                return true;
            }

        });

        // get views
        _mediaPlayerPlaceholder = findViewById(R.id.media_player_placeholder);
        _mediaPlayerPlaceholder.getSettings().setJavaScriptEnabled(true);
        _surfaceFrame = findViewById(R.id.video_player_surface_frame);
        _surfaceView = findViewById(R.id.video_player_surface);
        // Keeps the screen on while the surface is attached.
        _surfaceView.setKeepScreenOn(true);
        _subtitleView = findViewById(R.id.video_player_subtitle_layout);

        // set system UI visibility change listener to show the control panel
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener((int visibility) -> {
            // hideControlPanel sets HIDE_NAVIGATION; when the user brings navigation back the flag
            // clears, and the panel returns with a 5 s auto-hide if playing or stays up if paused.
            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                if (_service != null) {
                    int timeout = (_service.getExoPlayerInstance() != null && _service.getExoPlayerInstance().getPlayWhenReady())
                            ? 5 : 0;
                    showControlPanel(timeout);
                }
            }
        });
    }

    /**
     * Picks what fills the audio screen in order: a placeholder web page, then a placeholder
     * image, then the live-feed image or a titled description.
     */
    private void layoutForAudio() {
        setContentView(R.layout.activity_media_player_audio);
        View descriptionBlock = findViewById(R.id.audio_description_block);

        // get background icon
        FSImageView backgroundImage = findViewById(R.id.player_background);

        // set up placeholder webview
        _mediaPlayerPlaceholder = findViewById(R.id.media_player_placeholder);
        _mediaPlayerPlaceholder.getSettings().setJavaScriptEnabled(true);

        // set placeholder/description visibility
        if (!TextUtils.isEmpty(_placeHolderUrl)) {

            // load placeholder webpage and hide description view
            descriptionBlock.setVisibility(View.INVISIBLE);
            _mediaPlayerPlaceholder.setVisibility(View.VISIBLE);
            _mediaPlayerPlaceholder.loadUrl(_placeHolderUrl);

        } else if (!TextUtils.isEmpty(_placeHolderImageUrl)) {

            // load placeholder image and hide description view
            descriptionBlock.setVisibility(View.INVISIBLE);
            // The image branch leaves the web view as laid out and puts the image in the
            // background view.
            backgroundImage.setImageURL(_placeHolderImageUrl);

        } else {
            _mediaPlayerPlaceholder.setVisibility(View.INVISIBLE);

            // audio placeholder (live feed uses the live feed placeholder)
            if (_liveFeed) {
                descriptionBlock.setVisibility(View.INVISIBLE);
                backgroundImage.setImageResource(R.drawable.mp_live_audio_placeholder);
            } else {
                // The description comes from the feedDescription extra, then the item summary, and
                // falls back to four newlines when both are empty.
                String description = getIntent().getStringExtra("feedDescription");
                if (TextUtils.isEmpty(description)) {
                    description = _mediaItem.getSummary();
                }
                if (TextUtils.isEmpty(description)) {
                    description = "\n\n\n\n";
                }
                TextView descriptionTextView = findViewById(R.id.audio_description);
                descriptionTextView.setText(description);

                TextView descriptionTitle = findViewById(R.id.audio_description_title);
                descriptionTitle.setText(_mediaItem.getName());

                backgroundImage.setImageResource(R.drawable.mp_audio_on_demand_placeholder);
            }
        }
    }

    //endregion

    //region Player Methods

    private boolean showVideoPlaceholder() {
        // Applies only to video with a placeholder: the web view loads the page URL, or the image
        // URL when there is no page, and the player surface, spinner and panel are hidden; returns
        // whether this happened.
        if (_mediaItem.getType() == MediaItem.MediaType.VIDEO && (_placeHolderUrl != null || _placeHolderImageUrl != null)) {
            _mediaPlayerPlaceholder.setVisibility(View.VISIBLE);
            _mediaPlayerPlaceholder.loadUrl(_placeHolderUrl != null ? _placeHolderUrl : _placeHolderImageUrl);
            _loadingIndicator.setVisibility(View.GONE);
            _surfaceFrame.setVisibility(View.GONE);
            _controlPanel.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Does nothing until the playlist thread has finished or while an entry is already marked as
     * started; an empty playlist, such as an unresolved URL with no preroll, closes the activity.
     */
    private void startPlayback() {
        if (!_playbackStarted && _playlistPrepared) {
            if (_playlist.size() > 0) {
                preparePlayer();
            } else {
                finish();
            }
        }
    }

    /**
     * Hiding disables the text renderer and clears its overrides; showing enables it and forces
     * track 0 of the chosen group, but only when mapped track info exists, otherwise the state and
     * icon stay unchanged.
     */
    private void toggleSubtitles() {
        if (_service != null && _service.getExoTrackSelector() != null) {
            if (_isShowingSubtitles) {
                // hide subtitles
                DefaultTrackSelector.ParametersBuilder parametersBuilder = _service.getExoTrackSelector()
                        .buildUponParameters()
                        .setRendererDisabled(_subtitlesRendererIndex, true)
                        .clearSelectionOverrides(_subtitlesRendererIndex);
                // _isShowingSubtitles and the button icon are updated together, so the icon always
                // reflects the last applied selection.
                _service.getExoTrackSelector().setParameters(parametersBuilder);
                _subtitlesButton.setImageResource(R.drawable.ic_closed_caption_off);
                _isShowingSubtitles = false;
            } else {
                // show subtitles
                MappingTrackSelector.MappedTrackInfo trackInfo = _service.getExoTrackSelector().getCurrentMappedTrackInfo();
                if (trackInfo != null) {
                    TrackGroupArray trackGroups = trackInfo.getTrackGroups(_subtitlesRendererIndex);
                    DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(_subtitlesTrackGroupIndex, 0);
                    DefaultTrackSelector.ParametersBuilder parametersBuilder = _service.getExoTrackSelector().buildUponParameters()
                            .setRendererDisabled(_subtitlesRendererIndex, false)
                            .setSelectionOverride(_subtitlesRendererIndex, trackGroups, override);
                    _service.getExoTrackSelector().setParameters(parametersBuilder);
                    _subtitlesButton.setImageResource(R.drawable.ic_closed_caption);
                    _isShowingSubtitles = true;
                }
            }
        }
    }

    /**
     * Convenience overload used for normal starts, passing false.
     */
    private void preparePlayer() {
        preparePlayer(false);
    }

    /**
     * Resets the service's player, reattaches this activity as listener and surface owner, builds
     * the source for the current playlist entry, prepares it and seeks to the start time.
     */
    private void preparePlayer(boolean preserveInternalState) {
        // release the player if it exists, reset, and set the surface view, set view to show
        if (_service != null) {
            // Clears the started flag, subtitle indexes and pending handler messages before the
            // service builds a fresh player.
            releasePlayer();

            _service.resetExoPlayer();
            if (_service.getExoPlayerInstance() != null) {
                // Listeners are added again after each reset because resetExoPlayer hands back the
                // player this activity must listen to.
                _service.getExoPlayerInstance().addListener(this);
                _service.getExoPlayerInstance().addTextOutput(this);
                _service.getExoPlayerInstance().addVideoListener(this);
                // Playback begins as soon as the player reaches READY.
                _service.getExoPlayerInstance().setPlayWhenReady(true);

                setupDebugListeners();

                // _surfaceView is only set by the video layout, so audio plays without a surface.
                if (_surfaceView != null) {
                    _service.getExoPlayerInstance().setVideoSurfaceView(_surfaceView);
                }
            }

            MediaPlaylistEntry entry = _playlist.get(_playlistIndex);
            MediaSource mediaSource = buildMediaSource(Uri.parse(entry.url));

            // add subtitle source if available
            if (!TextUtils.isEmpty(entry.subtitleUrl)) {
                Uri subtitleUri = Uri.parse(entry.subtitleUrl);
                // The subtitle file is loaded as one WebVTT text sample marked default with
                // language "en" and unknown duration, then merged with the media so both play on
                // one timeline.
                MediaSource subtitleSource = new SingleSampleMediaSource.Factory(buildDataSourceFactory(false))
                        .createMediaSource(subtitleUri, Format.createTextSampleFormat(null, "text/vtt", C.SELECTION_FLAG_DEFAULT, "en"), C.TIME_UNSET);
                MergingMediaSource mergedSource = new MergingMediaSource(mediaSource, subtitleSource);
                mediaSource = mergedSource;
            }

            // prepare comes before seekTo so the seek applies to the new source.
            _service.getExoPlayerInstance().prepare(mediaSource);

            // jump to start time
            if (!entry.isPreroll) {
                _service.getExoPlayerInstance().seekTo(_startTime);
            }
        }
    }

    /**
     * Attaches an analytics listener that only writes player diagnostics to the debug log; it
     * changes no state.
     */
    private void setupDebugListeners() {
        if (_service != null && _service.getExoPlayerInstance() != null) {
            _service.getExoPlayerInstance().addAnalyticsListener(new AnalyticsListener() {
                @Override
                public void onAudioUnderrun(AnalyticsListener.EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
                    _logger.debug("Audio sink under run.  buffer size: " + bufferSize + ", buffer size ms" + bufferSizeMs + "ms, elapsed ms since last feed " + elapsedSinceLastFeedMs + "ms");
                }

                @Override
                public void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int droppedFrames, long elapsedMs) {
                    _logger.debug("Video frame drop count: " + droppedFrames + ", elapsed time: " + elapsedMs + "ms");
                }

                @Override
                public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    _logger.debug("Video size changed: " + width + " x " + height);
                }

                @Override
                public void onDecoderEnabled(AnalyticsListener.EventTime eventTime, int trackType, DecoderCounters decoderCounters) {
                    // Any track type other than audio, text included, is labelled VIDEO in these
                    // messages.
                    _logger.debug("Decoder enabled, type: " + ((trackType == C.TRACK_TYPE_AUDIO) ? "AUDIO" : "VIDEO"));
                }

                @Override
                public void onDecoderInitialized(AnalyticsListener.EventTime eventTime, int trackType, String decoderName, long initializationDurationMs) {
                    _logger.debug("Decoder initialized: " + decoderName + ", type: " + ((trackType == C.TRACK_TYPE_AUDIO) ? "AUDIO" : "VIDEO"));
                }

                @Override
                public void onDecoderInputFormatChanged(AnalyticsListener.EventTime eventTime, int trackType, Format format) {
                    _logger.debug("Input format changed: " + format + ", type: " + ((trackType == C.TRACK_TYPE_AUDIO) ? "AUDIO" : "VIDEO"));
                }

                @Override
                public void onDecoderDisabled(AnalyticsListener.EventTime eventTime, int trackType, DecoderCounters decoderCounters) {
                    _logger.debug("Decoder disabled, type: " + ((trackType == C.TRACK_TYPE_AUDIO) ? "AUDIO" : "VIDEO"));
                }

                @Override
                public void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
                    _logger.debug("Video first frame rendered.");
                }
            });
        }
    }

    /**
     * Resets this activity's playback bookkeeping and handler messages; the player itself is reset
     * through the service in preparePlayer and released by the service in onDestroy.
     */
    private void releasePlayer() {
        // clear tracks
        _playbackStarted = false;
        // -1 marks "no subtitle track" until onMediaPlaybackStarted scans the new tracks.
        _subtitlesRendererIndex = -1;
        _subtitlesTrackGroupIndex = -1;
        _isShowingSubtitles = false;
        _handler.removeMessages(UPDATE_CONTROL_PANEL);
        _handler.removeMessages(HIDE_CONTROL_PANEL);
    }

    // ================================================================================
    // AUDIO/VIDEO PLAYER LISTENERS

    private void onMediaPlaybackStarted() {
        // Scans the mapped tracks for a text renderer, sets up the subtitle button, refreshes the
        // panel and sends the start event that fits the entry type.
        _playbackStarted = true;

        // find subtitle renderer
        if (_service.getExoTrackSelector() != null && _service.getExoPlayerInstance() != null) {
            MappingTrackSelector.MappedTrackInfo trackInfo =
                    _service.getExoTrackSelector().getCurrentMappedTrackInfo();
            if (trackInfo != null) {
                // The outer loop doesn't stop at a match, so the last text renderer that has track
                // groups is kept.
                for (int i = 0; i < trackInfo.getRendererCount(); i++) {
                    TrackGroupArray groups = trackInfo.getTrackGroups(i);
                    if (groups.length > 0
                            && _service.getExoPlayerInstance().getRendererType(i) == C.TRACK_TYPE_TEXT) {
                        _subtitlesRendererIndex = i;
                        _subtitlesTrackGroupIndex = -1;
                        for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
                            // Within that renderer the first group whose first format has a
                            // language is chosen; the merged WebVTT source always sets "en", so it
                            // qualifies.
                            if (groups.get(groupIndex).getFormat(0).language != null) {
                                _subtitlesTrackGroupIndex = groupIndex;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // toggle subtitles, hide button if necessary
        if (_subtitlesRendererIndex >= 0 && _subtitlesTrackGroupIndex >= 0) {
            // Marking subtitles as shown and then toggling turns them off, so playback starts with
            // subtitles hidden, the button visible and the off icon set.
            _subtitlesButton.setVisibility(View.VISIBLE);
            _isShowingSubtitles = true;
            toggleSubtitles();
        } else {
            _subtitlesButton.setVisibility(View.GONE);
        }

        updateControlPanel();

        // send preroll start event or start event
        if (_playlist.get(_playlistIndex).isPreroll) {
            sendPrerollStartEvent();
        } else {
            startAnalyticsTimer();
            sendStartEvent();
        }
    }

    /**
     * Shows the pause icon; video panels auto-hide after five seconds, audio panels stay visible,
     * and the analytics timer runs only for non-preroll entries.
     */
    private void onMediaPlaying() {
        _playButton.setImageResource(R.drawable.ic_media_pause);

        if (_mediaItem.getType() == MediaItem.MediaType.VIDEO) {
            showControlPanel(5);
        } else {
            if (_audioIcon != null) {
                _audioIcon.setVisibility(View.VISIBLE);
            }
            showControlPanel(0);
        }
        if (!_playlist.get(_playlistIndex).isPreroll) {
            startAnalyticsTimer();
        }
    }

    /**
     * Paused media keeps the panel up with no auto-hide and stops the analytics timer for main
     * content.
     */
    private void onMediaPaused() {
        _playButton.setImageResource(R.drawable.ic_media_play);
        showControlPanel(0);
        if (!_playlist.get(_playlistIndex).isPreroll) {
            stopAnalyticsTimer();
        }
    }

    /**
     * Clearing _playbackStarted first is what lets startPlayback prepare the next entry.
     */
    private void onMediaFinished() {
        _playbackStarted = false;

        // send preroll finished event or stop analytics timer
        if (_playlist.get(_playlistIndex).isPreroll) {
            sendPrerollFinishedEvent();
        } else {
            stopAnalyticsTimer();
        }

        // play next entry
        if (_playlistIndex < _playlist.size() - 1) {
            _playlistIndex++;
            startPlayback();
        } else {
            finish();
        }
    }

    /**
     * Always logs the error; when fatal it shows a non-cancellable dialog whose OK button finishes
     * the activity.
     */
    private void onMediaError(Exception e, boolean fatal) {
        if (e != null) {
            _logger.error("Playback error.", e);
        } else {
            _logger.error("Playback error: (UNKNOWN).");
        }

        if (fatal) {
            new AlertDialog.Builder(MediaPlayerActivity.this)
                    .setTitle(R.string.playback_error)
                    .setMessage(R.string.video_playback_error_message)
                    .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();
        }
    }

    // endregion
    // =================================================================================


    //region Control Panel UI Methods

    private void toggleControlPanelVisibility() {
        // Shows with a 5 s auto-hide while playing or no auto-hide while paused; nothing is shown
        // when the service is gone.
        if (_controlPanel.getVisibility() == View.VISIBLE) {
            hideControlPanel();
        } else if (_service != null) {
            int timeout = (_service.getExoPlayerInstance() != null && _service.getExoPlayerInstance().getPlayWhenReady())
                    ? 5 : 0;
            showControlPanel(timeout);
        }
    }

    /**
     * Leaves fullscreen, shows the panel and restarts the refresh loop; any earlier hide timer is
     * cancelled first so only the newest delay applies, and a delay of 0 or less keeps the panel
     * up.
     */
    private void showControlPanel(int autoHideDelaySeconds) {
        // leave fullscreen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // show control panel views
        _controlPanel.setVisibility(View.VISIBLE);

        // update control panel
        _handler.removeMessages(HIDE_CONTROL_PANEL);
        updateControlPanel();

        // start timer to hide views
        if (autoHideDelaySeconds > 0) {
            _handler.sendEmptyMessageDelayed(HIDE_CONTROL_PANEL, (autoHideDelaySeconds * 1000));
        }
    }

    /**
     * One tick of the panel loop: reads live state, duration and position, updates labels and seek
     * bar, enforces the end time and schedules the next tick 250 ms later.
     */
    private void updateControlPanel() {
        // clear pending control panel update
        _handler.removeMessages(UPDATE_CONTROL_PANEL);

        // Skipped while finishing so the loop doesn't reschedule itself during teardown.
        if (!isFinishing()) {
            if (_service != null && _service.getExoPlayerInstance() != null) {
                // get if live and total time
                boolean isLive = _service.getExoPlayerInstance().isCurrentWindowDynamic();
                long totalLength = _service.getExoPlayerInstance().getDuration();
                if (!_userSeeking) {

                    // update the seekbar
                    if (isLive || totalLength == C.TIME_UNSET) {
                        // Live windows and an unknown duration leave the seek bar disabled and the
                        // time labels untouched.
                        _seekBar.setEnabled(false);
                    } else {
                        long position = _service.getExoPlayerInstance().getCurrentPosition();
                        String positionString = TimeUtils.millisToDurationString(position, true);

                        _currentTimeTextView.setText(positionString);
                        _totalTimeTextView.setText(TimeUtils.millisToDurationString(totalLength, true));

                        // Duration and position are cast from long milliseconds to int to drive
                        // the seek bar.
                        _seekBar.setMax((int) totalLength);
                        _seekBar.setProgress((int) position);

                        // Example: with start 30000 and end 90000 the activity finishes on the
                        // first tick at or after 90000 ms; an end of -1 never triggers.
                        if (_endTime > 0 && _endTime > _startTime && position >= _endTime) {
                            finish();
                        }
                    }

                    // update the label every 250 ms
                    _handler.sendEmptyMessageDelayed(UPDATE_CONTROL_PANEL, 250);
                } else {
                    // During a drag the loop isn't rescheduled; onStopTrackingTouch restarts it
                    // through showControlPanel.
                    _currentTimeTextView.setText(TimeUtils.millisToDurationString(_seekBar.getProgress(), true));
                }
            }
        }
    }

    /**
     * Hides navigation and goes fullscreen before hiding the panel; the visibility listener from
     * layoutForVideo brings the panel back when navigation returns.
     */
    private void hideControlPanel() {
        // hide navigation and go fullscreen
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // hide control panel views
        _controlPanel.setVisibility(View.GONE);

        // stop timer
        _handler.removeMessages(HIDE_CONTROL_PANEL);
    }

    //endregion

    //region Url and Playlist Helpers

    private void preparePlaylist() {
        // A playlist already built only needs the player prepared again, e.g. after the service
        // reconnects; otherwise one worker thread builds it, guarded by _playlistIsPreparing.
        if (_playlistPrepared) {
            preparePlayer();
        } else if (!_playlistIsPreparing) {

            _playlistIsPreparing = true;
            new Thread(() -> {
                ArrayList<MediaPlaylistEntry> playlist = new ArrayList<>();

                // A preroll URL becomes the first entry and is marked so seeking, analytics and
                // seek-bar drags treat it differently.
                if (_mediaItem.getPrerollURL() != null) {
                    MediaPlaylistEntry prerollEntry = new MediaPlaylistEntry();
                    prerollEntry.url = _mediaItem.getPrerollURL();
                    prerollEntry.isPreroll = true;
                    playlist.add(prerollEntry);
                }

                // The URL is resolved before use, and this resolution and any M3U read run on the
                // worker thread instead of the UI thread.
                String mediaURL = getRealURL(_mediaItem.getURL());
                if (!_mediaItem.getURL().equals(mediaURL)) {
                    _logger.debug("Media url: " + _mediaItem.getURL() + " exchanged for " + mediaURL);
                } else {
                    _logger.debug("Media url: " + mediaURL);
                }
                if (mediaURL != null) {
                    // An .m3u URL (case-insensitive) is expanded into one entry per line returned
                    // by readM3u, without subtitles; a read failure is logged and leaves only the
                    // entries added so far.
                    if (mediaURL.toLowerCase().endsWith(".m3u")) {
                        try {
                            for (String line : readM3u(mediaURL)) {
                                MediaPlaylistEntry entry = new MediaPlaylistEntry();
                                entry.url = line;
                                playlist.add(entry);
                            }
                        } catch (IOException e) {
                            _logger.error("Error parsing M3U (" + mediaURL + ")", e);
                        }
                    } else {
                        MediaPlaylistEntry entry = new MediaPlaylistEntry();
                        entry.url = mediaURL;
                        // Only a single non-playlist media URL gets the item's subtitle file
                        // attached.
                        entry.subtitleUrl = _mediaItem.getSubtitleFileUrl();
                        playlist.add(entry);
                    }
                }

                // The finished list is handed to the UI thread, so the playlist fields are only
                // written there before startPlayback reads them.
                runOnUiThread(() -> {
                    _playlist = playlist;
                    _playlistIsPreparing = false;
                    _playlistPrepared = true;
                    startPlayback();
                });
            }).start();
        }
    }

    /**
     * Subscribes to call-state changes so an incoming or active call pauses playback; the same
     * listener is detached in onDestroy.
     */
    private void registerPhoneStateListener() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void unregisterPhoneStateListener() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    //endregion

    //region Handler and Playlist Classes

    private static class VideoPlayerHandler extends WeakHandler<MediaPlayerActivity> {
        /**
         * Routes the two message codes to the activity; getOwner() returning null causes a message
         * to be skipped, so late messages do nothing.
         */
        public VideoPlayerHandler(MediaPlayerActivity owner) {
            super(owner);
        }

        @Override
        public void onHandleMessage(Message message) {
            if (getOwner() != null) {
                switch (message.what) {
                    case UPDATE_CONTROL_PANEL:
                        getOwner().updateControlPanel();
                        break;

                    case HIDE_CONTROL_PANEL:
                        getOwner().hideControlPanel();
                        break;
                }
            }
        }
    }

    /**
     * One playable item: a media URL, an optional subtitle URL and whether it is a preroll clip.
     */
    private static class MediaPlaylistEntry {
        public String url;
        public String subtitleUrl;
        public boolean isPreroll;
    }

    //endregion

    //region Handlers and Callbacks

    private ServiceConnection _serviceConnection = new ServiceConnection() {
        // Playback starts here: the binder is kept, the service gets the item's title and the
        // playlist is built or the player prepared again.
        @Override
        public void onServiceConnected(ComponentName componentName, final IBinder iBinder) {
            // set the service binder and prepare the playlist
            _service = (MediaPlayerService.VideoServiceBinder) iBinder;
            _service.setCurrentTrackTitle(_mediaItem.getName());

            preparePlaylist();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the reference is cleared; the activity waits for a new connection, which calls
            // preparePlaylist again.
            _service = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
        }

        @Override
        public void onNullBinding(ComponentName name) {
        }
    };

    /**
     * A ringing or off-hook call pauses playback that has started; returning to idle does not
     * resume it.
     */
    private final PhoneStateListener _phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // pause media playback
                    if (_service != null && _playbackStarted && _service.getExoPlayerInstance() != null) {
                        if (_service.getExoPlayerInstance().getPlayWhenReady()) {
                            _service.getExoPlayerInstance().setPlayWhenReady(false);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Created as a field initializer, so it exists before onCreate and any method that removes or
     * posts messages.
     */
    private final Handler _handler = new VideoPlayerHandler(MediaPlayerActivity.this);

    /**
     * Ties Cast route selection to this screen: picking a Cast device starts casting and hands off
     * to the cast controller with the current position.
     */
    private class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteSelected(router, info);
            // Routes that carry no Cast device, such as plain live-audio routes, are ignored.
            CastDevice castDevice = CastDevice.getFromBundle(info.getExtras());
            if (castDevice != null) {
                _castManager.startCasting(castDevice, MediaPlayerActivity.this);
                startMediaCastController();
            }
        }


        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteUnselected(router, info);
            // Deselecting a route stops the Cast session.
            _castManager.stopCasting();
        }


        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
            super.onRouteUnselected(router, route, reason);
        }


        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);
        }


        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
        }
    }

    //endregion


}
