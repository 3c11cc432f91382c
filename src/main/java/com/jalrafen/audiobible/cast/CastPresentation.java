/*
 * Renders the Cast second screen as a Presentation, switching view visibility between styled verse
 * HTML and one media item played by an ExoPlayer that this object creates and releases. showText
 * does nothing while a player exists, so stopMedia has to run before text can replace media.
 * playMedia releases any earlier player first. releasePlayer clears the callbacks, start flag and
 * subtitle flag together, so a released player's events reach no caller. onCreate must run before
 * any other method, because they all use the views it looks up.
 */
package com.jalrafen.audiobible.cast;

import android.app.Presentation;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.view.StyleableWebView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.Collections;
import java.util.List;

/**
 * What the Cast screen shows: the current verse (its title and text in the Bible's styles, placed
 * at the top, middle or bottom), or media with its placeholder page or picture for audio, and
 * captions on request. The media plays here, in an ExoPlayer drawing on the Cast display.
 */
class CastPresentation extends Presentation implements Player.EventListener
{
    private StyleableWebView _textView;
    private WebView _placeholderView;
    private TextView _mediaTitleView;
    private SurfaceView _videoSurface;
    private SubtitleView _subtitleView;

    private SimpleExoPlayer _player;
    private MediaCastCallbacks _mediaCallbacks;
    private boolean _mediaStarted;
    private boolean _hasSubtitleFile;

    CastPresentation(Context outerContext, Display display)
    {
        super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cast_presentation);
        _textView = findViewById(R.id.cast_presentation_text_view);
        _textView.setWebViewClient(new StyleableWebView.StyleableWebViewClient());
        _placeholderView = findViewById(R.id.cast_presentation_placeholder_view);
        _mediaTitleView = findViewById(R.id.cast_presentation_media_title_text_view);
        _videoSurface = findViewById(R.id.cast_presentation_video_surface);
        _subtitleView = findViewById(R.id.cast_presentation_subtitle_view);
    }

    /**
     * position is "top", "middle" or "bottom"; anything else is the middle.
     */
    void showText(String title, String html, String position, List<String> styleSheets, String htmlPath)
    {
        // While media is loaded, text requests are dropped, and a null html leaves the screen
        // unchanged.
        if (_player != null || html == null) {
            return;
        }
        // Matching ignores case, so "Bottom" gives flex-end, while null or "left" gives center.
        String alignment = "top".equalsIgnoreCase(position) ? "flex-start"
                : "bottom".equalsIgnoreCase(position) ? "flex-end" : "center";
        // Only the title is HTML-encoded and html goes in as given. The 100vh minimum height gives
        // the flex alignment the whole display height to place the block in.
        String page = "<div class=\"second-screen\" style=\"display:flex;flex-direction:column;"
                + "justify-content:" + alignment + ";min-height:100vh\">"
                + "<h2 class=\"second-screen-title\">" + TextUtils.htmlEncode(title != null ? title : "") + "</h2>"
                + "<div class=\"second-screen-text\">" + html + "</div></div>";
        _textView.setHTML(page, styleSheets, htmlPath);
        _textView.setVisibility(View.VISIBLE);
        _placeholderView.setVisibility(View.GONE);
        _mediaTitleView.setVisibility(View.GONE);
        _videoSurface.setVisibility(View.GONE);
        _subtitleView.setVisibility(View.GONE);
    }

    void playMedia(MediaItem mediaItem, long startTimeMs, String placeholderUrl, MediaCastCallbacks callbacks)
    {
        // This also drops the previous callbacks before the new ones are stored, so the old item's
        // events never reach the new caller.
        releasePlayer();
        _mediaCallbacks = callbacks;

        boolean video = mediaItem.getType() == MediaItem.MediaType.VIDEO;
        _textView.setVisibility(View.GONE);
        _videoSurface.setVisibility(video ? View.VISIBLE : View.GONE);
        _subtitleView.setVisibility(View.GONE);
        // Audio with a placeholder URL shows that page. Audio without one shows the item's name
        // instead. Video shows neither, only the surface.
        if (!video && !TextUtils.isEmpty(placeholderUrl)) {
            _placeholderView.loadUrl(placeholderUrl);
            _placeholderView.setVisibility(View.VISIBLE);
            _mediaTitleView.setVisibility(View.GONE);
        } else {
            _placeholderView.setVisibility(View.GONE);
            _mediaTitleView.setText(mediaItem.getName());
            _mediaTitleView.setVisibility(video ? View.GONE : View.VISIBLE);
        }

        com.google.android.exoplayer2.MediaItem.Builder item = new com.google.android.exoplayer2.MediaItem.Builder()
                .setUri(Uri.parse(mediaItem.getURL()));
        // hasClosedCaption reads this flag, and releasePlayer resets it.
        _hasSubtitleFile = !TextUtils.isEmpty(mediaItem.getSubtitleFileUrl());
        if (_hasSubtitleFile) {
            // The track is declared as WebVTT in English and selected by default. Its cues reach
            // _subtitleView through addTextOutput but stay hidden until
            // setClosedCaptionVisible(true).
            item.setSubtitles(Collections.singletonList(new com.google.android.exoplayer2.MediaItem.Subtitle(
                    Uri.parse(mediaItem.getSubtitleFileUrl()), MimeTypes.TEXT_VTT, "en", C.SELECTION_FLAG_DEFAULT)));
        }

        _player = new SimpleExoPlayer.Builder(getContext()).build();
        _player.addListener(this);
        _player.addTextOutput(_subtitleView);
        if (video) {
            _player.setVideoSurfaceView(_videoSurface);
        }
        // A negative start time is clamped, so -500 starts at 0.
        _player.setMediaItem(item.build(), Math.max(startTimeMs, 0));
        // Playback is requested before prepare, so the player starts by itself once it is ready.
        _player.setPlayWhenReady(true);
        _player.prepare();
    }

    void setPlaying(boolean playing)
    {
        if (_player != null) {
            _player.setPlayWhenReady(playing);
        }
    }

    void seekTo(long positionMs)
    {
        if (_player != null) {
            _player.seekTo(positionMs);
        }
    }

    long getPosition()
    {
        // With no player the position is 0 and the duration is C.TIME_UNSET.
        return _player != null ? _player.getCurrentPosition() : 0;
    }

    long getDuration()
    {
        return _player != null ? _player.getDuration() : C.TIME_UNSET;
    }

    boolean hasClosedCaption()
    {
        // This turns false after stopMedia, even for an item that had subtitles.
        return _player != null && _hasSubtitleFile;
    }

    void setClosedCaptionVisible(boolean visible)
    {
        _subtitleView.setVisibility(visible && _player != null ? View.VISIBLE : View.GONE);
    }

    void stopMedia()
    {
        releasePlayer();
        _videoSurface.setVisibility(View.GONE);
        _subtitleView.setVisibility(View.GONE);
        _placeholderView.setVisibility(View.GONE);
        _mediaTitleView.setVisibility(View.GONE);
    }

    private void releasePlayer()
    {
        if (_player != null) {
            // The listener is detached before release so that the teardown raises no state
            // callbacks.
            _player.removeListener(this);
            _player.release();
            _player = null;
        }
        // These reset even when no player existed, so showText and playMedia always start from a
        // blank media state.
        _mediaCallbacks = null;
        _mediaStarted = false;
        _hasSubtitleFile = false;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {
        if (_mediaCallbacks == null) {
            return;
        }
        // READY can arrive many times per item, after buffering or a seek. The _mediaStarted guard
        // makes onMediaPlaybackStarted fire once, while playing or paused is reported on each
        // arrival according to playWhenReady.
        if (playbackState == Player.STATE_READY) {
            if (!_mediaStarted) {
                _mediaStarted = true;
                _mediaCallbacks.onMediaPlaybackStarted();
            }
            if (playWhenReady) {
                _mediaCallbacks.onMediaPlaying();
            } else {
                _mediaCallbacks.onMediaPaused();
            }
        } else if (playbackState == Player.STATE_ENDED) {
            // ENDED leaves _mediaStarted set, so seeking back after the end does not report a
            // second start.
            _mediaCallbacks.onMediaFinished();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error)
    {
        if (_mediaCallbacks != null) {
            _mediaCallbacks.onMediaError(error);
        }
    }

    @Override
    protected void onStop()
    {
        // The player is released when the presentation stops, so no media keeps playing once the
        // display is gone.
        releasePlayer();
        super.onStop();
    }
}
