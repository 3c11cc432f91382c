/*
 * Shows remote playback controls for one audio or video item played through the CastManager.
 * onCreate builds the MediaItem from a parcelable extra or from URL extras, derives start and end
 * times in milliseconds, and hands the item to the CastManager with this activity as the
 * MediaCastCallbacks listener. Those callbacks set the flags _playbackStarted and _mediaPlaying,
 * which decide what the play button does and when the control panel starts refreshing.
 * updateControlPanel re-posts itself every 250 ms through the handler until the activity finishes,
 * the user starts dragging the seek bar, or onPause removes the message. When the cast route is
 * unselected, playback moves to MediaPlayerActivity.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.cast.MediaCastCallbacks;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.TimeUtils;
import com.jalrafen.audiobible.util.WeakHandler;
import com.google.android.exoplayer2.C;
import com.google.android.gms.cast.CastMediaControlIntent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaCastControllerActivity
    extends BaseActivity
    implements MediaCastCallbacks,
               SeekBar.OnSeekBarChangeListener
{
    public static final String AUDIO_URL = "audioURL";
    public static final String VIDEO_URL = "videoURL";
    public static final String MEDIA_TITLE = "mediaTitle";
    public static final String PLACE_HOLDER_URL = "placeHolderURL";
    public static final String PLACE_HOLDER_IMAGE_URL = "placeHolderImageURL";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String MEDIA_ITEM = "mediaItem";
    public static final String MEDIA_LENGTH_SECONDS = "mediaLengthSeconds";
    public static final String FEED_DESCRIPTION = "feedDescription";
    public static final String LIVE_FEED = "liveFeed";

    private final Logger _logger = LoggerFactory.getLogger(MediaCastControllerActivity.class);
    private final CastManager _castManager = Managers.get(CastManager.class);
    /**
     * Delivers the UPDATE_CONTROL_PANEL messages that keep the control panel refreshing; onPause
     * and onStartTrackingTouch remove them.
     */
    private final Handler _handler = new MediaPlayerHandler(this);

    /**
     * Start and end times in milliseconds; parseVideoUrl can set them before onCreate reads the
     * extras, and an end time of 0 or -1 means there is no end limit.
     */
    private long _startTime;
    private long _endTime;
    private boolean _liveFeed;
    /**
     * Set by onMediaPlaybackStarted and cleared by onMediaFinished; it gates the play button, the
     * refresh restart in onResume and the start time handed to the local player.
     */
    private boolean _playbackStarted;
    private boolean _mediaPlaying;
    /**
     * True while the user drags the seek bar; updateControlPanel then shows the thumb position and
     * stops re-posting.
     */
    private boolean _userSeeking;

    private ProgressBar _loadingIndicator;
    private SeekBar _seekBar;
    private ImageButton _playButton;
    private ImageButton _subtitlesButton;
    private TextView _currentTimeTextView;
    private TextView _totalTimeTextView;

    private MediaRouter _mediaRouter;
    private MediaRouteSelector _mediaRouteSelector;
    private MediaRouter.Callback _mediaRouteCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String placeHolderURL = intent.getStringExtra(PLACE_HOLDER_URL);
        String placeHolderImageURL = intent.getStringExtra(PLACE_HOLDER_IMAGE_URL);
        _liveFeed = intent.getBooleanExtra(LIVE_FEED, false);

        // A parcelable MediaItem extra takes precedence; otherwise one is built from the URL
        // extras, and with neither the activity finishes.
        MediaItem mediaItem = getIntent().getParcelableExtra(MEDIA_ITEM);
        if (mediaItem == null) {
            mediaItem = createMediaItem();
            if (mediaItem == null) {
                finish();
                return;
            }
        }

        // Read the time codes from the extras, unless the URL already supplied them.
        if (_startTime == 0) {
            // The extra is in seconds, e.g. START_TIME 90 gives 90000 ms, and a negative value is
            // clamped to 0. The multiplication is done in int before widening, so values above
            // 2147483 seconds overflow.
            _startTime = Math.max(intent.getIntExtra(START_TIME, 0) * 1000, 0);
        }

        if (_endTime == 0) {
            // No clamp here, so a missing or zero END_TIME leaves 0.
            _endTime = intent.getIntExtra(END_TIME, 0) * 1000;
        }

        // An end at or before the start becomes -1 (no limit); e.g. start 60000 and end 30000
        // gives -1, and end 0 with start 0 also gives -1.
        if (_endTime >= 0 && _endTime <= _startTime) {
            _endTime = -1;
            _logger.warn("end time < start time, setting to -1.");
        }

        // Both layout methods inflate the same layout.
        if (mediaItem.getType() == MediaItem.MediaType.VIDEO) {
            layoutForVideo();
        }
        else {
            layoutForAudio();
        }

        _loadingIndicator = findViewById(R.id.media_player_loading_indicator);

        TextView titleTextView = findViewById(R.id.media_player_title_text_view);
        titleTextView.setText(mediaItem.getName());

        _seekBar = findViewById(R.id.media_player_seek_bar);
        _seekBar.setOnSeekBarChangeListener(this);

        _currentTimeTextView = findViewById(R.id.media_player_current_time_text_view);
        _totalTimeTextView = findViewById(R.id.media_player_total_time_text_view);

        _playButton = findViewById(R.id.media_player_play_button);
        // Taps before onMediaPlaybackStarted do nothing; afterwards the button pauses or plays
        // depending on the last onMediaPlaying or onMediaPaused callback.
        _playButton.setOnClickListener((View v) -> {
            if (_playbackStarted) {
                if (_mediaPlaying) {
                    _castManager.pauseMedia();
                }
                else {
                    _castManager.playMedia();
                }
            }
        });

        _subtitlesButton = findViewById(R.id.media_player_subtitles_button);
        _subtitlesButton.setOnClickListener((View v) -> {
            toggleSubtitles();
        });

        MediaRouteButton mediaRouteButton = findViewById(R.id.media_player_cast_button);
        // Route discovery is set up only when casting is supported; otherwise _mediaRouter stays
        // null and onResume and onPause skip the router callback.
        if (_castManager.isCastingSupported()) {
            _mediaRouter = MediaRouter.getInstance(getApplicationContext());

            // Matches routes that can run the default Cast media receiver application.
            _mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
                .build();
            _mediaRouteCallback = new MediaRouterCallback();

            mediaRouteButton.setRouteSelector(_mediaRouteSelector);
            mediaRouteButton.setVisibility(View.VISIBLE);
        }
        else {
            mediaRouteButton.setVisibility(View.GONE);
        }

        // PLACE_HOLDER_URL wins when non-empty; otherwise PLACE_HOLDER_IMAGE_URL is used, which
        // may be null.
        String placeHolderUrl = !TextUtils.isEmpty(placeHolderURL) ? placeHolderURL : placeHolderImageURL;

        // Hand the media to the cast manager.
        _castManager.setMedia(mediaItem, _startTime, placeHolderUrl, this);
        // updateControlPanel also reads _liveFeed: for live media the duration is not shown and
        // the seek bar is disabled.
        _castManager.setMediaIsLive(_liveFeed);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_mediaRouter != null) {
            // CALLBACK_FLAG_REQUEST_DISCOVERY keeps scanning for routes while the activity is
            // resumed; onPause removes the callback again.
            _mediaRouter.addCallback(_mediaRouteSelector,
                                     _mediaRouteCallback,
                                     MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        }

        // Restart the update loop that onPause stopped.
        if (_playbackStarted) {
            updateControlPanel();
        }
    }

    @Override
    protected void onPause() {
        // Be sure to unregister the callback or this will leak memory.
        if (_mediaRouter != null) {
            _mediaRouter.removeCallback(_mediaRouteCallback);
        }

        super.onPause();

        // Stops the refresh loop; onResume restarts it only if playback had started.
        _handler.removeMessages(UPDATE_CONTROL_PANEL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop the cast media when this activity is destroyed.
        _castManager.stopMedia();
    }

    // MediaCastCallbacks

    @Override
    public void onMediaPlaybackStarted() {
        _playbackStarted = true;

        // Update UI
        _loadingIndicator.setVisibility(View.INVISIBLE);
        // The subtitles button appears only when the cast media has closed captions.
        _subtitlesButton.setVisibility(_castManager.hasClosedCaption() ? View.VISIBLE : View.GONE);

        // Start updating the media controls
        updateControlPanel();
    }

    @Override
    public void onMediaPlaying() {
        _mediaPlaying = true;

        _playButton.setImageResource(R.drawable.ic_media_pause);
    }

    @Override
    public void onMediaPaused() {
        _mediaPlaying = false;

        _playButton.setImageResource(R.drawable.ic_media_play);
    }

    @Override
    public void onMediaFinished() {
        _playbackStarted = false;

        finish();
    }

    @Override
    public void onMediaError(Exception e) {
        // The dialog cannot be cancelled, so the only way out is OK, which finishes the activity.
        new AlertDialog.Builder(this)
            .setTitle(R.string.playback_error)
            .setMessage(R.string.video_playback_error_message)
            .setPositiveButton(R.string.ok, (DialogInterface dialogInterface, int i) -> {
                finish();
            })
            .setCancelable(false)
            .show();
    }

    // SeekBar.OnSeekBarChangeListener

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Also fires for the setProgress call inside updateControlPanel when the value changes;
        // each call first removes pending messages, so only one refresh stays queued.
        updateControlPanel();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        _userSeeking = true;

        // Stops the refresh loop so the seek bar is not moved under the user's finger.
        _handler.removeMessages(UPDATE_CONTROL_PANEL);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        _userSeeking = false;
        // Progress is in milliseconds because updateControlPanel sets the maximum to the media
        // duration in milliseconds.
        _castManager.setMediaPosition(_seekBar.getProgress());

        updateControlPanel();
    }

    private void startDefaultPlayer() {
        // Reuses the original intent with all its extras, so MediaPlayerActivity gets the same
        // media; START_TIME is replaced by the current position in seconds, e.g. progress 125400
        // gives 125, and before playback starts the original START_TIME is kept.
        Intent intent = getIntent().setClass(this, MediaPlayerActivity.class);
        if (_playbackStarted) {
            intent.putExtra(START_TIME, _seekBar.getProgress() / 1000);
        }

        startActivity(intent);

        finish();
    }

    private void layoutForVideo() {
        setContentView(R.layout.activity_media_cast_controller);
    }

    private void layoutForAudio() {
        setContentView(R.layout.activity_media_cast_controller);
    }

    /**
     * VIDEO_URL is preferred over AUDIO_URL; a video URL goes through parseVideoUrl, which can
     * also set the start and end times.
     */
    private MediaItem createMediaItem() {
        Intent intent = getIntent();
        String mediaTitle = intent.getStringExtra(MEDIA_TITLE);

        MediaItem.MediaType type;
        String url;

        if (intent.hasExtra(VIDEO_URL)) {
            url = parseVideoUrl(intent.getStringExtra(VIDEO_URL));
            type = MediaItem.MediaType.VIDEO;
        }
        else if (intent.hasExtra(AUDIO_URL)) {
            url = intent.getStringExtra(AUDIO_URL);
            type = MediaItem.MediaType.AUDIO;
        }
        else {
            // We don't have a valid media item.
            return null;
        }

        MediaItem item = new MediaItem();
        item.setType(type);
        item.setURL(url);
        item.setName(mediaTitle);
        return item;
    }

    private String parseVideoUrl(String url) {
        if (url.startsWith("video")) {
            boolean secure = url.startsWith("videos://");

            String trimmed;
            String protocol;

            if (secure) {
                trimmed = url.replace("videos://", "");
                protocol = "https://";
            }
            else {
                trimmed = url.replace("video://", "");
                protocol = "http://";
            }

            // The time codes (one or two comma-separated values, in seconds) come before the
            // first slash.
            String server = trimmed.substring(0, trimmed.indexOf("/"));
            // Anything after a colon in the leading segment is dropped before splitting the times.
            int idx = server.indexOf(":");
            if (idx > -1)
                server = server.substring(0, idx);

            String[] times = server.split(",");
            // Exactly two values set start and end; one value, or more than two, sets only the
            // start from the first value.
            if (times.length == 2) {
                _startTime = Long.parseLong(times[0]) * 1000;
                _endTime = Long.parseLong(times[1]) * 1000;
            }
            else {
                _startTime = Long.parseLong(times[0]) * 1000;
            }

            // Put the url back together.
            trimmed = trimmed.substring(trimmed.indexOf("/") + 1);
            url = protocol + trimmed;
        }

        return url;
    }

    /**
     * Removes any queued refresh first, so at most one UPDATE_CONTROL_PANEL message is pending
     * after each call.
     */
    private void updateControlPanel() {
        _handler.removeMessages(UPDATE_CONTROL_PANEL);

        long mediaDuration = _castManager.getMediaDuration();

        if (!_userSeeking) {
            // Update the current time.
            long position = _castManager.getMediaPosition();
            _currentTimeTextView.setText(TimeUtils.millisToDurationString(position, true));

            // C.TIME_UNSET marks an unknown duration.
            if (_liveFeed == false && mediaDuration != C.TIME_UNSET) {
                // Update the duration.
                _totalTimeTextView.setText(TimeUtils.millisToDurationString(mediaDuration, true));

                // Update seek bar position.
                _seekBar.setMax((int) mediaDuration);
                // Duration and position are cast to int, so the seek bar counts milliseconds.
                _seekBar.setProgress((int) position);

                // Check if we've reached our end time.  If so - finish.
                if (_endTime > 0 && _endTime > _startTime && position >= _endTime) {
                    // E.g. start 30000, end 90000 and position 90250 finishes the activity; an end
                    // of 0 or -1 never does.
                    finish();
                }
            }
            else
                _seekBar.setEnabled(false);

            // Continue updating the control panel while we're not finishing.
            if (!isFinishing())
                _handler.sendEmptyMessageDelayed(UPDATE_CONTROL_PANEL, 250);
        }
        else {
            // While the user is seeking, keep current time updated to reflect the seek bar position.
            _currentTimeTextView.setText(TimeUtils.millisToDurationString(_seekBar.getProgress(), true));
        }
    }

    /**
     * Reads the current caption state from the CastManager, flips it, and sets the icon to show
     * the new state.
     */
    private void toggleSubtitles() {
        if (_castManager.isClosedCaptionEnabled()) {
            _castManager.setClosedCaptionEnabled(false);
            _subtitlesButton.setImageResource(R.drawable.ic_closed_caption_off);
        }
        else {
            _castManager.setClosedCaptionEnabled(true);
            _subtitlesButton.setImageResource(R.drawable.ic_closed_caption);
        }
    }

    /**
     * Only unselecting a route acts; selection just calls super.
     */
    private class MediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteUnselected(router, route);

            // Leaving the cast route hands playback to the local player and closes this screen.
            startDefaultPlayer();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
            // The androidx base implementation of this overload forwards to the two-argument
            // onRouteUnselected, so the local player is still started.
            super.onRouteUnselected(router, route, reason);
        }
    }

    /**
     * The only message code the handler acts on.
     */
    private final static int UPDATE_CONTROL_PANEL = 0;

    private static class MediaPlayerHandler extends WeakHandler<MediaCastControllerActivity> {

        public MediaPlayerHandler(MediaCastControllerActivity owner) {
            super(owner);
        }

        @Override
        public void onHandleMessage(Message msg) {
            // Every UPDATE_CONTROL_PANEL message runs updateControlPanel on the owning activity,
            // which posts the next one.
            MediaCastControllerActivity activity = (MediaCastControllerActivity)getOwner();
            if (msg.what == UPDATE_CONTROL_PANEL)
                activity.updateControlPanel();
        }
    }
}
