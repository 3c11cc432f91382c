/*
 * Plays a single video on a TV screen through ExoPlayer, with a leanback controls overlay that
 * appears once playback starts. onCreate reads the item and an optional rental id, finds the
 * views, then preparePlayer builds the player and, on a worker thread, the media source,
 * optionally merged with a WebVTT subtitle source, before seeking and preparing on the UI thread.
 * Player callbacks drive the rest: the first STATE_READY builds the controls, picks a subtitle
 * track and arms the live-stream timeout. _playbackStarted gates keys, seeking and lifecycle
 * handling, and _timeHandler runs the 100 ms position-refresh loops.
 */
package com.jalrafen.audiobible.activity;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.List;

/**
 *  Video playback for the Android TV app.
 */

public class TvVideoPlaybackActivity extends TvMediaPlaybackActivity implements Player.EventListener, VideoListener, TextOutput {

    /**
     * Intent extra key for the MediaItem to play; prepareViews and preparePlayer dereference the
     * item without a null check, so callers must supply it.
     */
    public static final String MEDIA_ITEM = "mediaItem";

    /**
     * Intent extra key for a rental id; a non-empty value makes the first STATE_READY report the
     * rental start through LoginManager.
     */
    public static final String RENTAL_ID = "rentalId";

    /**
     * Milliseconds moved by fastForward and rewind: from 30 000 ms fast forward seeks to 40 000
     * and rewind to 20 000; from 4 000 ms rewind passes -6 000 straight to the player.
     */
    private static final int SEEK_AMOUNT = 10 * 1000;

    private PlaybackSupportFragment _playbackOverlayFragment;
    /**
     * Runs the 100 ms position-refresh runnables; removeCallbacksAndMessages(null) clears every
     * one of them at once, whichever method posted it.
     */
    private Handler _timeHandler;
    /**
     * Holds only the live-stream timeout posted by registerTimeoutListener, so stop can cancel it
     * without touching the position loops.
     */
    private final Handler _timeoutHandler = new Handler();
    private PlaybackControlsRow _playbackControlsRow;

    private PlaybackControlsRow.PlayPauseAction _playPauseAction;
    private PlaybackControlsRow.FastForwardAction _fastForwardAction;
    private PlaybackControlsRow.RewindAction _rewindAction;
    private PlaybackControlsRow.ClosedCaptioningAction _closedCaptionButton;
    /**
     * Primary control buttons; after a button's index changes, its slot must be notified as
     * changed, or the presenter keeps drawing the old icon.
     */
    private ArrayObjectAdapter _primaryActionsAdapter;

    private SurfaceView _surfaceView;
    private SubtitleView _subtitleView;
    private ImageView _placeholderImageView;

    /**
     * While true, playPause returns at once, so keys and buttons cannot restart playback without
     * audio focus.
     */
    private boolean _audioFocusLost;
    /**
     * Set only when losing focus paused media that was playing, so regaining focus resumes just
     * that case.
     */
    private boolean _shouldResumeAudio;

    private SimpleExoPlayer _player;
    /**
     * Set at the first STATE_READY and cleared by stop and releasePlayer; until then the controls,
     * seeking and play/pause keys do not exist.
     */
    private boolean _playbackStarted;
    /**
     * Allows one retry per 404/410 response; STATE_READY clears it, so a later failure gets its
     * own retry.
     */
    private boolean _retriedNotFound;
    /**
     * Set by onPause when it paused or stopped the player, then consumed and cleared by onResume.
     */
    private boolean _resumeOnReturn;
    private MediaItem _mediaItem;
    private String _rentalId;
    /**
     * True until the rental start has been sent; the callback's onError sets it again so the next
     * STATE_READY retries.
     */
    private boolean _updateRentalStart;
    private ProgressBar _loadingIndicator;
    private DefaultTrackSelector _trackSelector;
    private int _subtitlesRendererGroupIndex;
    /**
     * Renderer index of the text renderer and the chosen track group within it, -1 when none is
     * found; both are reset by releasePlayer.
     */
    private int _subtitlesTrackGroupIndex;
    /**
     * Current subtitle state, flipped by toggleClosedCaptions.
     */
    private boolean _isShowingSubtitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.w(this.getClass().toString(), "*******  onCreate");

        setContentView(R.layout.activity_tv_video_playback);

        _mediaItem = getIntent().getParcelableExtra(MEDIA_ITEM);
        _rentalId = getIntent().getStringExtra(RENTAL_ID);
        // An empty string counts as no rental, so nothing is reported.
        _updateRentalStart = (_rentalId != null) && (_rentalId.length() > 0);
        _timeHandler = new Handler();

        setGAScreenName("TV Video Player");
        if (_mediaItem != null) {
            // The analytics title falls back to the URL when the name is null or empty.
            _analyticsTitle = (_mediaItem.getName() != null) && (!_mediaItem.getName().isEmpty()) ? _mediaItem.getName() : _mediaItem.getURL();
        }
        // Views are found before loading, because preparePlayer attaches the surface view only if
        // _surfaceView is already set.
        prepareViews();
        loadMedia();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.w(this.getClass().toString(), "*******  onResume");

        // After onPause paused a started player, this toggles it back to playing. A load that
        // onPause stopped before playback started is begun again.
        if (_playbackStarted) {
            if (_player != null) {
                if (_resumeOnReturn) {
                    playPause();
                }
            } else {
                loadMedia();
            }
        } else if (_resumeOnReturn) {
            loadMedia();
        }
        // Cleared on every path, so a later resume that was not preceded by a pause changes
        // nothing.
        _resumeOnReturn = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.w(this.getClass().toString(), "*******  onPause");

        // After the start, a playing video is paused and flagged for resume, and the position is
        // handed to saveStartTime.
        if (_playbackStarted) {
            if (_player.getPlayWhenReady()) {
                playPause();
                _resumeOnReturn = true;
            }
            // -1 is passed when seeking is impossible (duration not positive, as for a live
            // stream) or the video has ended, so a finished video is not saved at its end.
            int nPosition = -1;
            if (canSeek() && _player.getPlaybackState() != Player.STATE_ENDED) {
                nPosition = (int)_player.getCurrentPosition();
            }
            saveStartTime(nPosition);
        } else {
            // Before the start, the pending load is stopped; onResume sees _playbackStarted false
            // with _resumeOnReturn set and calls loadMedia again.
            _player.stop();
            _resumeOnReturn = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.w(this.getClass().toString(), "*******  onStop");

        // In onStop the player is released only when the activity is finishing. Otherwise it is
        // kept so onResume can toggle it back to playing, and released at destroy.
        if (isFinishing() && _player != null) {
            stop();
            releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Checked because onStop may already have released the player and set it to null.
        if (_player != null) {
            stop();
            releasePlayer();
        }
    }

    @Override
    protected long getCurrentPosition() {
        // 0 when there is no player.
        return _player != null ? _player.getCurrentPosition() : 0;
    }

    @Override
    protected void onAudioFocusGained() {
        super.onAudioFocusGained();

        Log.w(this.getClass().toString(), "*******  onAudioFocusGained");

        // Cleared before playPause, which would otherwise return at once on its own guard.
        _audioFocusLost = false;
        if (_shouldResumeAudio) {
            playPause();
        }
        _shouldResumeAudio = false;
    }

    @Override
    public void onAudioFocusLost() {
        super.onAudioFocusLost();

        Log.w(this.getClass().toString(), "*******  onAudioFocusLost");

        // Pauses only real playback, and does so before _audioFocusLost is set, since playPause
        // does nothing once that flag is true.
        if (_playbackStarted && _player.getPlayWhenReady()) {
            playPause();
            _shouldResumeAudio = true;
        }
        _audioFocusLost = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.w(this.getClass().toString(), "*******  onKeyDown: " + keyCode + " " + event.toString());

        // Handled keys return true; play/pause keys count only after the start and when they
        // change the state, other keys go to super. Fast-forward and rewind keys are consumed even
        // when seeking is not possible.
        if (isPlaybackToggleKey(keyCode)) {
            playPause();
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            fastForward();
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            rewind();
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.w(this.getClass().toString(), "*******  onKeyUp: " + keyCode + " " + event.toString());

        // Consumes the up events of the same keys, tested against the new state: a MEDIA_PLAY that
        // just started playback is no longer a toggle key, so its up event reaches super.
        return isPlaybackToggleKey(keyCode) ||
               keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
               keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
               super.onKeyUp(keyCode, event);
    }

    //region Player.EventListener implementation

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.w(this.getClass().toString(), "*******  onPlayerStateChanged");

        switch (playbackState) {
            case Player.STATE_BUFFERING: // Buffering
                // Spinner shows during buffering and hides on READY.
                _loadingIndicator.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_READY: // Playing
                _loadingIndicator.setVisibility(View.GONE);
                // Reaching READY re-arms the single not-found retry in onPlayerError.
                _retriedNotFound = false;
                // The rental start is sent once; only a failed call re-arms it for the next READY.
                if (_updateRentalStart) {
                    _updateRentalStart = false;
                    LoginManager.manager().rentalStarted(_rentalId, new ManagerHelper.CallbackUIWithResult<Long>() {
                        @Override
                        public void onSuccess(Long result) {
                        }

                        @Override
                        public void onError(int nErrorCode, String error) {
                            _updateRentalStart = true;
                        }
                    });
                }
                // The first READY alone builds the controls and marks playback started.
                if (!_playbackStarted) {
                    onMediaPlaybackStarted();
                }
                // READY with playWhenReady false, as after playPause pauses, shows the play icon
                // and stops the position loop.
                if (playWhenReady) {
                    onMediaPlaying();
                } else {
                    onMediaPaused();
                }
                break;
            case Player.STATE_ENDED: // Ended
                // Reaching the end closes the activity.
                onMediaFinished();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.w(this.getClass().toString(), "*******  onPlayerError: " + error.getMessage());

        // Before the start, if a placeholder image is available (not GONE), it is shown in place
        // of the video and no error dialog appears.
        if (!_playbackStarted && showVideoPlaceholder()) {
            onMediaError(error, false);
        } else if (error.type == ExoPlaybackException.TYPE_SOURCE) {
            // After the start, falling behind a live window rebuilds the source on the existing
            // player (useSameOptions true) without a dialog; it seeks to _startTime before
            // preparing again.
            if (_playbackStarted && error.getSourceException() instanceof BehindLiveWindowException) {
                onMediaError(error, false);
                preparePlayer(true);
            } else if (!_retriedNotFound && (error.getSourceException() instanceof HttpDataSource.InvalidResponseCodeException) &&
                    (((HttpDataSource.InvalidResponseCodeException)error.getSourceException()).responseCode == 404 ||
                            ((HttpDataSource.InvalidResponseCodeException)error.getSourceException()).responseCode == 410)) {
                // An HTTP 404 or 410 response is retried once until the player is ready again; a
                // second one reaches the error dialog.
                Log.w(this.getClass().toString(), "Attempting to retry playback");
                _retriedNotFound = true;
                _player.retry();
            } else {
                // Any other source error, or a repeated 404/410, shows the playback error dialog.
                onMediaError(error, true);
            }
        } else {
            // Non-source errors, such as renderer failures, always reach the dialog.
            onMediaError(error, true);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    //endregion

    // region VideoListener implementation

    @Override
    public void onRenderedFirstFrame() {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    //endregion

    //region TextOutput implementation

    @Override
    public void onCues(List<Cue> cues) {
        // Subtitle cues from the player are drawn by the SubtitleView over the surface.
        _subtitleView.setCues(cues);
    }

    //endregion

    private boolean isPlaybackToggleKey(int keyCode) {
        Log.w(this.getClass().toString(), "*******  isPlaybackToggleKey: " + keyCode);

        // PLAY counts only when paused and PAUSE only when playing, while PLAY_PAUSE always counts
        // once playback has started; before the start none do.
        return (_playbackStarted &&
                ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && !_player.getPlayWhenReady()) ||
                        (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE && _player.getPlayWhenReady()) ||
                        (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
    }

    private void prepareViews() {
        _loadingIndicator = findViewById(R.id.tv_video_playback_loading_indicator);
        _placeholderImageView = findViewById(R.id.tv_video_playback_placeholder_image_view);
        // A non-empty placeholder URL is loaded into a fixed 1920×1080 target, center-cropped and
        // disk-cached, and kept INVISIBLE; showVideoPlaceholder treats any state but GONE as
        // available.
        if (!TextUtils.isEmpty(_mediaItem.getVideoPlaceholderImageURL())) {
            Glide.with(this).load(_mediaItem.getVideoPlaceholderImageURL()).diskCacheStrategy(DiskCacheStrategy.RESOURCE).centerCrop().into(new CustomTarget<Drawable>(1920, 1080) {
                @Override
                public void onLoadCleared(Drawable placeholder) {
                    _placeholderImageView.setImageDrawable(placeholder);
                }
                @Override
                public void onResourceReady(Drawable imagePlaceholder, Transition<? super Drawable> transition) {
                    _placeholderImageView.setImageDrawable(imagePlaceholder);
                }
            });

            _placeholderImageView.setVisibility(View.INVISIBLE);
        } else {
            // GONE marks that there is no placeholder, so errors go to the normal handling.
            _placeholderImageView.setVisibility(View.GONE);
        }
        _surfaceView = findViewById(R.id.tv_video_playback_surface_view);
        _subtitleView = findViewById(R.id.tv_video_playback_subtitle_layout);
        _playbackOverlayFragment = (PlaybackSupportFragment)getSupportFragmentManager().findFragmentById(R.id.tv_video_playback_controls_fragment);
        if (_playbackOverlayFragment != null) {
            // Auto-hide stays off until onMediaPlaybackStarted turns it on, so the overlay does
            // not hide before any controls exist.
            _playbackOverlayFragment.setBackgroundType(PlaybackSupportFragment.BG_LIGHT);
            _playbackOverlayFragment.setControlsOverlayAutoHideEnabled(false);
        }
    }

    private void loadMedia() {
        preparePlayer();
    }

    private void preparePlayer() {
        preparePlayer(false);
    }

    private void preparePlayer(boolean useSameOptions) {
        // A new player is built when none exists or the caller asks for fresh options; with
        // useSameOptions and an existing player only the media source is rebuilt.
        if (_player == null || !useSameOptions) {
            releasePlayer();
            loadStartTime();
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
            ExoTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            _trackSelector = new DefaultTrackSelector(this, adaptiveTrackSelectionFactory);
            _player = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(_trackSelector).build();
            _player.addListener(this);
            _player.addTextOutput(this);
            _player.addVideoListener(this);
            // Playback starts as soon as the player is ready.
            _player.setPlayWhenReady(true);
            if (_surfaceView != null) {
                _player.setVideoSurfaceView(_surfaceView);
            }
        }
        // The media source is built off the UI thread; parseUrl here also writes _startTime,
        // _endTime and _mediaLength.
        new Thread(() -> {
            MediaSource mediaSource = buildMediaSource(parseUrl(_mediaItem.getURL()));
            // A subtitle URL adds a WebVTT source, marked default with language "en" and unknown
            // duration, merged with the video so both play together.
            if (!TextUtils.isEmpty(_mediaItem.getSubtitleFileUrl())) {
                Uri uri = Uri.parse(_mediaItem.getSubtitleFileUrl());
                SingleSampleMediaSource subtitleSource =
                        new SingleSampleMediaSource.Factory(buildDataSourceFactory(false))
                                .createMediaSource(uri, Format.createTextSampleFormat(null, MimeTypes.TEXT_VTT, C.SELECTION_FLAG_DEFAULT, "en"), C.TIME_UNSET);
                mediaSource = new MergingMediaSource(mediaSource, subtitleSource);
            }
            final MediaSource mS = mediaSource;
            // Back on the UI thread; the null check drops the result if the player was released
            // meanwhile, and seeking before prepare starts playback at _startTime.
            runOnUiThread(() -> {
                if (_player == null) {
                    return;
                }
                _player.seekTo(_startTime);
                _player.prepare(mS);
            });
        }).start();
    }

    private void releasePlayer() {
        if (_player != null) {
            _player.release();
            _player = null;
        }
        // Subtitle state is reset so the next player detects its own tracks.
        _playbackStarted = false;
        _subtitlesRendererGroupIndex = -1;
        _subtitlesTrackGroupIndex = -1;
        _isShowingSubtitles = false;
        _trackSelector = null;
    }

    private void onMediaPlaybackStarted() {
        _playbackStarted = true;
        _loadingIndicator.setVisibility(View.GONE);
        _placeholderImageView.setVisibility(View.GONE);
        // Order matters: the subtitle track must be known before addPlaybackControls decides
        // whether to add the captions button.
        findClosedCaptionsTrack();
        registerTimeoutListener();
        addPlaybackControls();
        // The duration is read here because the player knows it only once ready.
        _playbackControlsRow.setDuration((int)_player.getDuration());
        _playbackOverlayFragment.setControlsOverlayAutoHideEnabled(true);
        sendStartEvent();
    }

    private void onMediaPlaying() {
        startAnalyticsTimer();
        _playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PAUSE);
        // Refreshes the progress bar every 100 ms and closes the activity once the position
        // reaches _endTime.
        _timeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long currentPosition = _player.getCurrentPosition();
                _playbackControlsRow.setCurrentPosition((int)currentPosition);
                _timeHandler.postDelayed(this, 100);

                // With start 30 000 and end 90 000 the activity finishes at 90 000 ms or later; an
                // end of 0, or one not past the start, is ignored.
                if (_endTime > 0 && _endTime > _startTime && currentPosition >= _endTime) {
                    // view as if it ended...
                    finish();
                }
            }
        }, 100);
    }

    private void onMediaPaused() {
        _playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PLAY);
        // Removes every pending loop, including those posted by playPause.
        _timeHandler.removeCallbacksAndMessages(null);
        stopAnalyticsTimer();
    }

    private void onMediaFinished() {
        finish();
    }

    private void onMediaError(Exception error, boolean stopPlayback) {
        // With stopPlayback false nothing is shown; the caller handles recovery.
        if (stopPlayback) {
            showErrorMsg(getString(R.string.playback_error), view -> finish());
        }
    }

    private boolean showVideoPlaceholder() {
        // Shows the placeholder only if prepareViews left it available (INVISIBLE), hiding the
        // spinner.
        if (_placeholderImageView.getVisibility() != View.GONE) {
            _loadingIndicator.setVisibility(View.INVISIBLE);
            _placeholderImageView.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    private Uri parseUrl(String url) {
        if (url.startsWith("video")) {
            String prefix = "http://";
            String fileUrl;
            // "videos" selects https, anything else http.
            if (url.startsWith("videos://")) {
                fileUrl = url.replace("videos://", "");
                prefix = "https://";
            } else {
                fileUrl = url.replace("video://", "");
            }
            // Everything before the first "/" holds the times; a URL without "/" makes substring
            // throw.
            String startAndEndTime = fileUrl.substring(0, fileUrl.indexOf("/"));
            // Optional ":<seconds>" suffix gives the media length
            String fileSize = null;
            int fileSizeStartIndex = startAndEndTime.indexOf(":");
            if (fileSizeStartIndex > -1) {
                fileSize = startAndEndTime.substring(fileSizeStartIndex + 1);
                // Long.parseLong throws NumberFormatException for a non-numeric field, here and
                // below.
                _mediaLength = Long.parseLong(fileSize) * 1000;
                startAndEndTime = startAndEndTime.substring(0, fileSizeStartIndex);
            }

            String[] split = startAndEndTime.split(",");
            // With one value only the start is set and _endTime keeps its previous value.
            if (split.length == 2) {
                _startTime = Long.parseLong(split[0]) * 1000;
                _endTime = Long.parseLong(split[1]) * 1000;
            } else {
                _startTime = Long.parseLong(split[0]) * 1000;
            }
            fileUrl = prefix + fileUrl.substring(fileUrl.indexOf("/") + 1);
            return Uri.parse(fileUrl);
        }
        else {
            return Uri.parse(getRealURL(url));
        }
    }

    private void playPause() {
        // Without audio focus, key and button presses are ignored.
        if (_audioFocusLost) return;

        // Resuming turns on auto-hide and starts a position loop; pausing keeps the overlay
        // visible and stops every loop. Callers reach this only after the controls are built.
        if (!_player.getPlayWhenReady()) {
            _player.setPlayWhenReady(true);
            _playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PAUSE);
            _playbackOverlayFragment.setControlsOverlayAutoHideEnabled(true);
            _timeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _playbackControlsRow.setCurrentPosition((int)_player.getCurrentPosition());
                    _timeHandler.postDelayed(this, 100);
                }
            }, 100);
        } else {
            _player.setPlayWhenReady(false);
            _playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PLAY);
            _playbackOverlayFragment.setControlsOverlayAutoHideEnabled(false);
            _timeHandler.removeCallbacksAndMessages(null);
        }

        // Notifies the button's slot so its icon redraws.
        int nIndex = _primaryActionsAdapter.indexOf(_playPauseAction);
        _primaryActionsAdapter.notifyArrayItemRangeChanged(nIndex, 1);
    }

    private void stop() {
        // Pauses and cancels both handlers; the player itself is released separately by
        // releasePlayer.
        _player.setPlayWhenReady(false);
        _timeHandler.removeCallbacksAndMessages(null);
        _timeoutHandler.removeCallbacksAndMessages(null);
        _playbackStarted = false;
    }

    private void fastForward() {
        if (canSeek()) {
            seekTo((int)_player.getCurrentPosition() + SEEK_AMOUNT);
        }
    }

    private void rewind() {
        if (canSeek()) {
            seekTo((int)_player.getCurrentPosition() - SEEK_AMOUNT);
        }
    }

    private void seekTo(long nPosition) {
        _player.seekTo(nPosition);
    }

    private boolean canSeek() {
        // False before the start and for durations that are not positive, as for live streams,
        // which also leaves the seek buttons out of the controls.
        return _playbackStarted && _player.getDuration() > 0L;
    }

    private boolean hasClosedCaptions() {
        // True only when findClosedCaptionsTrack found both a text renderer and a group with a
        // language.
        return _playbackStarted &&
                _subtitlesRendererGroupIndex != -1 &&
                _subtitlesTrackGroupIndex != -1;
    }

    private void findClosedCaptionsTrack() {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = _trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            // Find best match track for video subtitles
            for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
                TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
                if (trackGroupArray.length > 0 &&
                        _player.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                    _subtitlesRendererGroupIndex = rendererIndex;
                    _subtitlesTrackGroupIndex = -1;
                    for (int groupIndex = 0; groupIndex < trackGroupArray.length; groupIndex++) {
                        if (trackGroupArray.get(groupIndex).getFormat(0).language != null) {
                            // If there is a language set, choose that track group
                            _subtitlesTrackGroupIndex = groupIndex;
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    private void addPlaybackControls() {
        PlaybackControlsRowPresenter playbackControlsRowPresenter = new PlaybackControlsRowPresenter(new AbstractDetailsDescriptionPresenter() {
            @Override
            protected void onBindDescription(ViewHolder viewHolder, Object item) {
                // The row item is the media name string, shown as the title.
                viewHolder.getTitle().setText((String) item);
            }
        });
        // Buttons are matched by id; the null checks cover the seek and captions buttons, which
        // exist only conditionally.
        playbackControlsRowPresenter.setOnActionClickedListener(action -> {
            if (action.getId() == _playPauseAction.getId()) {                   // Play button
                playPause();
            } else if (_fastForwardAction != null &&
                       action.getId() == _fastForwardAction.getId()) {          // Fast Forward button
                fastForward();
            } else if (_rewindAction != null &&
                       action.getId() == _rewindAction.getId()) {               // Rewind button
                rewind();
            } else if (_closedCaptionButton != null &&
                       action.getId() == _closedCaptionButton.getId()) {        // Show Subtitles button
                toggleClosedCaptions();
            }
        });
        ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(playbackControlsRowPresenter);
        _playbackControlsRow = new PlaybackControlsRow(_mediaItem.getName());
        _playbackControlsRow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_tv_video_playback_thumbnail_placeholder));
        ControlButtonPresenterSelector playbackControlsPresenterSelector = new ControlButtonPresenterSelector();
        _primaryActionsAdapter = new ArrayObjectAdapter(playbackControlsPresenterSelector);
        // Adding rewind before and fast forward after play/pause gives the order rewind,
        // play/pause, fast forward, captions.
        if (canSeek()) {
            _rewindAction = new PlaybackControlsRow.RewindAction(this);
            _primaryActionsAdapter.add(_rewindAction);
        }
        _playPauseAction = new PlaybackControlsRow.PlayPauseAction(this);
        _primaryActionsAdapter.add(_playPauseAction);
        if (canSeek()) {
            _fastForwardAction = new PlaybackControlsRow.FastForwardAction(this);
            _primaryActionsAdapter.add(_fastForwardAction);
        }
        if (hasClosedCaptions()) {
            _closedCaptionButton = new PlaybackControlsRow.ClosedCaptioningAction(this);
            _primaryActionsAdapter.add(_closedCaptionButton);
            // Setting showing to true and toggling at once turns subtitles off, so they start
            // hidden with the button OFF.
            _isShowingSubtitles = true;
            toggleClosedCaptions();
        }
        _playbackControlsRow.setPrimaryActionsAdapter(_primaryActionsAdapter);
        // The secondary row is left empty.
        _playbackControlsRow.setSecondaryActionsAdapter(new ArrayObjectAdapter(playbackControlsPresenterSelector));
        rowsAdapter.add(_playbackControlsRow);
        _playbackOverlayFragment.setAdapter(rowsAdapter);
    }

    private void toggleClosedCaptions() {
        if (_player != null) {
            // Turning off disables the text renderer and clears its overrides.
            if (_isShowingSubtitles) {
                DefaultTrackSelector.ParametersBuilder parametersBuilder =
                        _trackSelector.buildUponParameters().setRendererDisabled(_subtitlesRendererGroupIndex, true)
                                .clearSelectionOverrides(_subtitlesRendererGroupIndex);
                _trackSelector.setParameters(parametersBuilder);
                _closedCaptionButton.setIndex(PlaybackControlsRow.ClosedCaptioningAction.OFF);
                _isShowingSubtitles = false;
            } else {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                        _trackSelector.getCurrentMappedTrackInfo();
                // Turning on forces track 0 of the chosen group; without mapped track info nothing
                // changes and the button stays OFF.
                if (mappedTrackInfo != null) {
                    TrackGroupArray trackGroupArray =
                            mappedTrackInfo.getTrackGroups(_subtitlesRendererGroupIndex);
                    DefaultTrackSelector.SelectionOverride selectionOverride =
                            new DefaultTrackSelector.SelectionOverride(_subtitlesTrackGroupIndex, 0);
                    DefaultTrackSelector.ParametersBuilder parametersBuilder =
                            _trackSelector.buildUponParameters()
                                    .setRendererDisabled(_subtitlesRendererGroupIndex, false)
                                    .setSelectionOverride(_subtitlesRendererGroupIndex,
                                            trackGroupArray,
                                            selectionOverride);
                    _trackSelector.setParameters(parametersBuilder);
                    _closedCaptionButton.setIndex(PlaybackControlsRow.ClosedCaptioningAction.ON);
                    _isShowingSubtitles = true;
                }
            }
            // Redraws the captions button after its index changed.
            _primaryActionsAdapter.notifyArrayItemRangeChanged(
                    _primaryActionsAdapter.indexOf(_closedCaptionButton), 1);
        }
    }

    private void showPlaybackError() {
        // Shows the same playback error dialog as onMediaError, with a handler that finishes the
        // activity.
        showErrorMsg(getString(R.string.playback_error), view -> finish());
    }

    private void registerTimeoutListener() {
        // Only streams without a positive duration get a timeout: the "liveStreamTimeout" setting
        // in minutes, default 2, gives 120 000 ms before finish; 0 or less disables it.
        if (_player.getDuration() <= 0L) {
            int nMinutes = AppSettings.getInt("liveStreamTimeout", 2);
            if (nMinutes > 0) {
                _timeoutHandler.postDelayed(this::finish, nMinutes * 60 * 1000);
            }
        }
    }

}
