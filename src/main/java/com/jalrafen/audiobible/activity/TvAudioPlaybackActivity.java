/*
 * Plays one audio item on a TV screen, optionally after a pre-roll clip, with an ExoPlayer
 * instance shown through Leanback details and controls fragments. onCreate reads the item from the
 * intent and prepares either the pre-roll URL or the main URL. preparePlayer builds the media
 * source on a background thread and returns to the UI thread to seek and prepare. From then on the
 * player's state callbacks drive the screen: the first READY state builds the details and controls
 * rows, play and pause states update the button, the media session and a position ticker, and
 * ENDED either moves from the pre-roll to the main content or closes the screen. Keys, on-screen
 * actions, the media session and audio focus changes all lead into playPause, fastForward and
 * rewind.
 */
package com.jalrafen.audiobible.activity;

import android.graphics.drawable.Drawable;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.tvmediasession.TvMediaSessionManager;
import com.jalrafen.audiobible.manager.Managers;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Each player created in preparePlayer gets this activity as its listener, so the
 * Player.EventListener callbacks below run for whichever player is current.
 */
public class TvAudioPlaybackActivity extends TvMediaPlaybackActivity implements
        Player.EventListener {

    /**
     * Seek step in milliseconds for fast forward and rewind; for example, at 25,000 ms a fast
     * forward seeks to 35,000 and a rewind seeks to 15,000.
     */
    private static final int SEEK_AMOUNT = 10000;

    /**
     * Intent extra key under which the caller passes the MediaItem parcelable; without it onCreate
     * finishes at once.
     */
    public static final String MEDIA_ITEM = "mediaItem";

    @Nullable
    private MediaItem _mediaItem;

    /**
     * Set on the first READY state after each prepare and cleared by releasePlayer. While it is
     * false, toggle keys, seeking and pausing on focus loss do nothing, and a
     * BehindLiveWindowException is reported as an error instead of being retried.
     */
    private boolean _playbackStarted;

    /**
     * True while the pre-roll is loaded. It chooses which URL a retry reloads, keeps fast forward
     * and rewind keys from acting, skips saving the position on destroy, and picks the pre-roll
     * analytics events.
     */
    private boolean _playingPreroll;
    /**
     * Runs the position ticker posted by onMediaPlaying; every pending callback is removed on
     * pause and on release.
     */
    @NonNull
    private Handler _timeHandler;

    /**
     * Replaced on every prepare, because both callers pass recreate as true; null until the first
     * prepare.
     */
    @Nullable
    private SimpleExoPlayer _player;

    @Nullable
    private DetailsSupportFragment _detailsFragment;
    @Nullable
    private PlaybackSupportFragment _playbackControlsFragment;
    /**
     * Shown while the player buffers and hidden once it is ready.
     */
    private ProgressBar _loadingIndicator;

    // For implementing the playback controls rather than using exoPlayer's.
    @Nullable
    private PlaybackControlsRow _playbackControlsRow;
    /**
     * Holds rewind, play/pause and fast forward in that order; playPause looks up the play/pause
     * slot here to refresh it.
     */
    @Nullable
    private ArrayObjectAdapter _controlsRowAdapter;
    /**
     * Created only when canSeek is true at the moment the controls are built, so it can stay null
     * when the duration is not known.
     */
    private PlaybackControlsRow.RewindAction _rewindAction;
    private PlaybackControlsRow.PlayPauseAction _playPauseAction;
    /**
     * Follows the same rule as the rewind action; the click listener checks both for null before
     * comparing ids.
     */
    private PlaybackControlsRow.FastForwardAction _fastForwardAction;

    // Remember whether audio was playing when focus was lost,
    // so it can be resumed when focus comes back.
    private boolean _shouldResumeAudio;

    /**
     * While true, playPause returns without toggling, so no control can start audio without focus;
     * onAudioFocusGained clears it before it checks for a resume.
     */
    private boolean _audioFocusLost;

    /**
     * Handed to the shared media session in onStart. Only pause requests act, toggling playback
     * when it has started and is set to play; play requests do nothing.
     */
    private final MediaSession.Callback sessionCallback =
            new MediaSession.Callback() {
                @Override
                public void onPlay() {
                }

                @Override
                public void onPause() {
                    if (_playbackStarted && _player.getPlayWhenReady()) {
                        playPause();
                    }
                }
            };

    @Override
    protected void onCreate(@Nullable final Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_tv_audio_playback);

        _mediaItem = getIntent().getParcelableExtra(MEDIA_ITEM);
        if (_mediaItem == null) {
            //We at least need the media item
            finish();
            return;
        }

        _timeHandler = new Handler();

        // Screen name for analytics
        setGAScreenName("TV Audio Player");

        // Views are looked up before the player is prepared because the state callbacks use the
        // loading indicator.
        setupViews();

        // either start playing the pre-roll or the actual file
        if (_mediaItem.getPrerollURL() != null) {
            preparePreroll();
        } else {
            prepareMainContent();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Claims the shared media session each time this screen starts, routing transport controls
        // to sessionCallback.
        final TvMediaSessionManager mediaSessionManager =
                Managers.get(TvMediaSessionManager.class);
        mediaSessionManager.setActive(true);
        mediaSessionManager.setCallback(sessionCallback);
        mediaSessionManager.setMediaSessionActivity(TvAudioPlaybackActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a finishing activity releases the player and deactivates the session here; a stop
        // that is not a finish keeps both.
        if (isFinishing()) {
            releasePlayer();

            // Release the system wide media control
            Managers.get(TvMediaSessionManager.class).setActive(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // For the preroll, we don't bother saving where they were.
        // But we want to save the position in the main content.
        if (!_playingPreroll) {
            // The position is saved before releasePlayer runs. A main item that has ended saves 0,
            // because getCurrentPosition returns 0 in the ENDED state.
            saveStartTime(getCurrentPosition());
        }
        releasePlayer();
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull final KeyEvent event) {
        final int keyCode = event.getKeyCode();
        final int action = event.getAction();
        // Back and escape are consumed on both key down and key up and finish only on up, so one
        // press closes the screen once and never reaches the fragments.
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (action == KeyEvent.ACTION_UP) {
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected long getCurrentPosition() {
        // An ended item reports 0, so its saved start time points to the beginning instead of the
        // end.
        if (_player != null && _player.getPlaybackState() != Player.STATE_ENDED) {
            return _player.getCurrentPosition();
        } else {
            return 0;
        }
    }

    @Override
    protected void onAudioFocusGained() {
        super.onAudioFocusGained();
        _audioFocusLost = false;
        // Did we have audio before we lost audio focus? If yes, then go
        // ahead and start playing again.
        if (_shouldResumeAudio) {
            playPause();
        }

        // Reset whether or not a resume happened, so a later focus gain cannot replay an old
        // pause.
        _shouldResumeAudio = false;
    }

    @Override
    public void onAudioFocusLost() {
        super.onAudioFocusLost();

        // Pause if we are playing... We will want to resume again when we gain
        // audio focus again.
        if (_playbackStarted && _player.getPlayWhenReady()) {
            // _audioFocusLost is set only after this toggle, because playPause refuses to act once
            // it is true.
            playPause();
            _shouldResumeAudio = true;
        }
        _audioFocusLost = true;
    }

    //region ExoPlayer EventListener

    @Override
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        // Buffering shows the spinner. READY hides it, runs the one-time start work on the first
        // READY after a prepare, then matches the UI to playWhenReady. ENDED hands off to
        // onMediaFinished, and IDLE does nothing.
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                // Show the loading indicator
                _loadingIndicator.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_READY:
                _loadingIndicator.setVisibility(View.GONE);
                if (!_playbackStarted) {
                    onMediaPlaybackStarted();
                }
                if (playWhenReady) {
                    onMediaPlaying();
                } else {
                    onMediaPaused();
                }
                break;
            case Player.STATE_ENDED:
                onMediaFinished();
                break;
            case Player.STATE_IDLE:
            default:
                break;
        }
    }

    @Override
    public void onPlayerError(final ExoPlaybackException error) {
        // A BehindLiveWindowException after playback began is retried by reloading the same
        // source, pre-roll or main, on a fresh player. Any other error, or one that comes before
        // playback starts, shows the error message.
        if (_playbackStarted
                && error.getSourceException() instanceof BehindLiveWindowException) {
            // There was a problem with buffer. Restart and try again.
            if (_playingPreroll) {
                preparePreroll();
            } else {
                prepareMainContent();
            }
        } else {
            onMediaError(error);
        }
    }

    @Override
    public void onLoadingChanged(final boolean isLoading) { }

    @Override
    public void onPlaybackParametersChanged(final PlaybackParameters playbackParameters) { }

    @Override
    public void onPositionDiscontinuity(final int reason) { }

    @Override
    public void onRepeatModeChanged(final int repeatMode) { }

    @Override
    public void onSeekProcessed() { }

    @Override
    public void onShuffleModeEnabledChanged(final boolean shuffleModeEnabled) { }

    @Override
    public void onTracksChanged(final TrackGroupArray trackGroups,
                                final TrackSelectionArray trackSelections) { }

    //endregion

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Play and pause keys toggle only when they would change the state. Fast forward and
        // rewind act outside the pre-roll; during it they fall through to the superclass. DPAD_UP
        // is consumed and does nothing.
        if (isPlaybackToggleKey(keyCode)) {
            playPause();
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && !_playingPreroll) {
            fastForward();
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND && !_playingPreroll) {
            rewind();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Swallow the up key
        } else {
            return super.onKeyDown(keyCode, event);
        }

        // Consume the events
        return true;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Key ups for fast forward and rewind are always consumed, even during the pre-roll. The
        // toggle check reads the player state as it is when the key comes up.
        if (isPlaybackToggleKey(keyCode) ||
                keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
                keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * True only after playback has started, for PLAY while paused, PAUSE while playing, or
     * PLAY_PAUSE in either state; for example, PLAY while already playing returns false.
     */
    private boolean isPlaybackToggleKey(final int keyCode) {
        return _playbackStarted
                && ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY &&
                !_player.getPlayWhenReady())
                || (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE &&
                _player.getPlayWhenReady())
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    private void preparePreroll() {
        _playingPreroll = true;
        // During the pre-roll, the pre-roll URL serves as the analytics title.
        _analyticsTitle = _mediaItem.getPrerollURL();
        preparePlayer(_mediaItem.getPrerollURL(), true);
    }

    private void prepareMainContent() {
        _playingPreroll = false;
        // The item name is the analytics title unless it is null or empty, in which case the main
        // URL is used.
        _analyticsTitle = _mediaItem.getName() != null && !_mediaItem.getName().isEmpty() ?
                _mediaItem.getName() : _mediaItem.getURL();
        // Must run before preparePlayer, whose UI-thread step seeks to _startTime; the pre-roll
        // path does not load a start time.
        loadStartTime();
        preparePlayer(_mediaItem.getURL(), true);
    }

    /**
     * With recreate true, any existing player is released and replaced by a new one that listens
     * to this activity and is set to play when ready. The URL is resolved through getRealURL and
     * turned into a MediaSource off the main thread, then the player seeks and prepares on the UI
     * thread.
     */
    private void preparePlayer(@NonNull final String mediaURL, final boolean recreate) {
        // Create a default TrackSelector
        if (_player == null || recreate) {
            releasePlayer();

            final RenderersFactory renderersFactory = new DefaultRenderersFactory(this);
            final ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            final DefaultTrackSelector trackSelector =
                    new DefaultTrackSelector(this, trackSelectionFactory);
            _player = new SimpleExoPlayer.Builder(this, renderersFactory)
                    .setTrackSelector(trackSelector)
                    .build();
            _player.addListener(this);
            // Set before prepare so audio starts as soon as the first READY state is reached.
            _player.setPlayWhenReady(true);
        }

        // Build the media source on a background thread, then go back
        // to the main thread to prepare the player.
        new Thread(() -> {
            final MediaSource mediaSource = buildMediaSource(Uri.parse(getRealURL(mediaURL)));
            runOnUiThread(() -> {
                // The seek comes before prepare, so loading starts at the saved position.
                _player.seekTo(_startTime);
                _player.prepare(mediaSource);
            });
        }).start();
    }

    /**
     * Clearing _playbackStarted makes the next READY state run onMediaPlaybackStarted again, and
     * removing the handler callbacks stops the position ticker.
     */
    private void releasePlayer() {
        if (_player != null) {
            _player.release();
            _playbackStarted = false; // Playback isn't "started" anymore.
            _timeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Runs once per prepared player. _playbackStarted is set before addControls so that canSeek
     * can add the seek buttons when the duration is known. It then seeks to the start time again,
     * builds the details and controls rows, focuses the controls and sends the matching start
     * event.
     */
    private void onMediaPlaybackStarted() {
        _playbackStarted = true;
        _loadingIndicator.setVisibility(View.GONE);

        // Make sure we start at where we left off
        seekTo(_startTime);

        addDetails();
        addControls();

        if (_playbackControlsFragment.getView() != null) {
            _playbackControlsFragment.getView().requestFocus();
        }

        if (_playingPreroll) {
            sendPrerollStartEvent();
        } else {
            sendStartEvent();
        }
    }

    private void onMediaPlaying() {
        if (!_playingPreroll) {
            startAnalyticsTimer();
        }

        _playPauseAction.setIndex(
                PlaybackControlsRow.PlayPauseAction.PAUSE);

        // Reports playing to the media session, with pause as the only offered action and 0 as the
        // position.
        Managers.get(TvMediaSessionManager.class).setPlaybackState(
                PlaybackState.STATE_PLAYING, 0, PlaybackState.ACTION_PAUSE);

        // Update the playback position shown in the controls row
        _timeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _playbackControlsRow.setCurrentPosition(
                        (int)_player.getCurrentPosition());
                // Reposts itself so the controls row position refreshes every 100 ms until the
                // callbacks are removed on pause or release.
                _timeHandler.postDelayed(this, 100);
            }
        }, 100);
    }

    private void onMediaPaused() {
        if (!_playingPreroll) {
            stopAnalyticsTimer();
        }

        _playPauseAction.setIndex(
                PlaybackControlsRow.PlayPauseAction.PLAY);

        // No need to keep updating the UI if it's paused
        _timeHandler.removeCallbacksAndMessages(null);

        final TvMediaSessionManager mediaSessionManager =
                Managers.get(TvMediaSessionManager.class);
        // Mirrors onMediaPlaying: the session shows paused and offers play as its action.
        mediaSessionManager.setPlaybackState(PlaybackState.STATE_PAUSED, 0,
                PlaybackState.ACTION_PLAY);
    }

    private void onMediaFinished() {
        if (_playingPreroll) {
            // If we were playing the preroll, go ahead and start the main content
            sendPrerollFinishedEvent();
            // prepareMainContent builds a fresh player, so the main content gets its own first
            // READY state and start event.
            prepareMainContent();
        } else {
            finish();
        }
    }

    private void onMediaError(final Exception e) {
        // The exception itself is not shown; a click on the message closes this screen.
        showErrorMsg(getString(R.string.playback_error), v -> finish());
    }

    private void setupViews() {
        _detailsFragment = (DetailsSupportFragment) getSupportFragmentManager()
                .findFragmentById(R.id.tv_audio_playback_details_fragment);
        // We don't want the DetailsSupportFragment to ever get focus -- on appearance, animation, or whatever.
        if (_detailsFragment != null && _detailsFragment.getView() != null) {
            ((BrowseFrameLayout) _detailsFragment.getView())
                    .setOnChildFocusListener(null);
            ((BrowseFrameLayout) _detailsFragment.getView())
                    .setOnFocusSearchListener(null);
            ((BrowseFrameLayout) _detailsFragment.getView())
                    .setOnDispatchKeyListener(null);
            _detailsFragment.getView().setEnabled(false);
        }

        _playbackControlsFragment = (PlaybackSupportFragment) getSupportFragmentManager()
                .findFragmentById(R.id.tv_audio_playback_controls_fragment);
        if (_playbackControlsFragment != null) {
            // With auto-hide off and no background, the controls stay visible throughout playback.
            _playbackControlsFragment.setControlsOverlayAutoHideEnabled(false);
            _playbackControlsFragment.setBackgroundType(PlaybackSupportFragment.BG_NONE);
        }

        _loadingIndicator = findViewById(R.id.tv_audio_playback_loading_indicator);
    }

    private void addDetails() {
        final FullWidthDetailsOverviewRowPresenter rowPresenter =
                new FullWidthDetailsOverviewRowPresenter(new MediaDetailsDescriptionPresenter());
        final ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(rowPresenter);
        final DetailsOverviewRow detailsOverviewRow =
                new DetailsOverviewRow(_mediaItem);
        detailsOverviewRow.setImageDrawable(ContextCompat.getDrawable(this,  R.drawable.ic_tv_audio_playback_thumbnail_placeholder));

        // The placeholder shows at once; when an image URL exists, Glide replaces it with the
        // loaded image, center-cropped to the dimension sizes.
        if (_mediaItem.getImageURL() != null) {
            final int width = getResources()
                    .getDimensionPixelSize(R.dimen.tv_audio_playback_image_width);
            final int height = getResources()
                    .getDimensionPixelSize(R.dimen.tv_audio_playback_image_height);
            Glide.with(this)
                    .load(_mediaItem.getImageURL())
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(new CustomTarget<Drawable>(width, height) {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource,
                                                    @Nullable Transition<? super Drawable> transition) {
                            detailsOverviewRow.setImageDrawable(resource);
                            // Notifying the whole adapter makes the presenter rebind the row so
                            // the new drawable appears.
                            rowAdapter.notifyArrayItemRangeChanged(0, rowAdapter.size());
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // When Glide clears the target, the row shows the placeholder Glide
                            // passes, which may be null.
                            detailsOverviewRow.setImageDrawable(placeholder);
                            rowAdapter.notifyArrayItemRangeChanged(0, rowAdapter.size());
                        }
                    });
        }

        rowAdapter.add(detailsOverviewRow);
        _detailsFragment.setAdapter(rowAdapter);

        // Publishes the item name to the media session once the details row is built.
        updateMediaSession();
    }

    private void addControls() {
        final PlaybackControlsRowPresenter playbackControlsRowPresenter =
                new PlaybackControlsRowPresenter();
        // Actions are matched by id; the seek actions are null-checked because they exist only
        // when canSeek was true.
        playbackControlsRowPresenter.setOnActionClickedListener(action -> {
            if (action.getId() == _playPauseAction.getId()) {
                playPause();
            } else if (_fastForwardAction != null
                    && action.getId() == _fastForwardAction.getId()) {
                fastForward();
            } else if (_rewindAction != null && action.getId() == _rewindAction.getId()) {
                rewind();
            }
        });
        final ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(playbackControlsRowPresenter);
        _playbackControlsRow = new PlaybackControlsRow();

        _controlsRowAdapter = new ArrayObjectAdapter(new ControlButtonPresenterSelector());

        // Rewind and fast forward sit on either side of play/pause and are added only if the
        // duration is known at this moment.
        if (canSeek()) {
            _rewindAction = new PlaybackControlsRow.RewindAction(this);
            _controlsRowAdapter.add(_rewindAction);
        }

        _playPauseAction = new PlaybackControlsRow.PlayPauseAction(this);
        _controlsRowAdapter.add(_playPauseAction);

        if (canSeek()) {
            _fastForwardAction =
                    new PlaybackControlsRow.FastForwardAction(this);
            _controlsRowAdapter.add(_fastForwardAction);
        }

        _playbackControlsRow.setPrimaryActionsAdapter(_controlsRowAdapter);

        rowAdapter.add(_playbackControlsRow);

        _playbackControlsFragment.setAdapter(rowAdapter);
    }

    /**
     * Fills the details overview's title and body from a MediaItem; other items leave the
     * description unbound.
     */
    private static class MediaDetailsDescriptionPresenter extends
            AbstractDetailsDescriptionPresenter {
        @Override
        protected void onBindDescription(@NonNull final ViewHolder viewHolder,
                                         @NonNull final Object item) {
            if (item instanceof MediaItem) {
                final MediaItem mediaItem = (MediaItem)item;
                viewHolder.getTitle().setText(mediaItem.getName());
                viewHolder.getBody().setText(mediaItem.getSummary());

                // Hide the actions area of the details overview, which lives
                // outside of this presenter's own views.
                final ViewGroup secondLevel = ((ViewGroup)viewHolder.view.getParent().getParent());
                final View actionsView = secondLevel.findViewById(R.id.details_overview_actions);
                if (actionsView != null) {
                    actionsView.setVisibility(View.GONE);
                }
            }
        }
    }

    //region Media manager methods

    private void playPause() {
        // Don't let them press this if we don't have audio focus right now.
        if (_audioFocusLost) {
            return;
        }

        // Toggle play pause
        _player.setPlayWhenReady(!_player.getPlayWhenReady());

        final int index = _controlsRowAdapter.indexOf(_playPauseAction);
        // Refreshes only the play/pause slot of the controls row.
        _controlsRowAdapter.notifyArrayItemRangeChanged(index, 1);
    }

    private void fastForward() {
        // Does nothing until playback has started with a known duration.
        if (canSeek()) {
            // Seek in the right direction.
            seekTo((int) (_player.getCurrentPosition() + SEEK_AMOUNT));
        }
    }

    private void rewind() {
        if (canSeek()) {
            // Seek in the right direction.
            seekTo((int) (_player.getCurrentPosition() - SEEK_AMOUNT));
        }
    }

    private void seekTo(final long msTime) {
        _player.seekTo(msTime);
    }

    /**
     * ExoPlayer reports an unknown duration as a negative constant, so such media gets no seek
     * buttons and ignores seek keys.
     */
    private boolean canSeek() {
        return _playbackStarted
                && _player.getDuration() > 0;
    }

    private void updateMediaSession() {
        final TvMediaSessionManager mediaSessionManager =
                Managers.get(TvMediaSessionManager.class);
        // Only the title is sent; the second argument is passed as null.
        mediaSessionManager.updateMetadata(_mediaItem.getName(), null);
    }

    //endregion

}
