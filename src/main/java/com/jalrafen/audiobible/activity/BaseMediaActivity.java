/*
 * Gives the streaming players two things: ExoPlayer media sources built from a URL, and playback
 * analytics. The analytics are a start event, preroll events and a repeating "playing" event. The
 * repeating event comes from a runnable on a main-looper handler, which re-posts itself every
 * minute while _trackTime is set. startAnalyticsTimer and stopAnalyticsTimer flip that flag and
 * add or remove the pending post, and onDestroy calls the stop so no post outlives the screen.
 * buildMediaSource picks a source type from inferContentType, and each type gets data source
 * factories from buildDataSourceFactory.
 */
package com.jalrafen.audiobible.activity;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.FileUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the streaming players: the ExoPlayer media sources for a URL and the playback analytics
 * (a start event, preroll events and a "playing" event for each minute played).
 */
public abstract class BaseMediaActivity extends BaseActivity {
    /**
     * One minute between "playing" events; each event carries the value 1, so their sum counts the
     * minutes played.
     */
    private static final long ANALYTICS_INTERVAL_MS = 60000;

    protected MediaItem _mediaItem;
    /** The label of the analytics events; the media item's name (or URL) when not set. */
    protected String _analyticsTitle;

    /**
     * Bound to the main looper, so the runnable and its events run on the UI thread.
     */
    private final Handler _analyticsHandler = new Handler(Looper.getMainLooper());
    private boolean _trackTime;
    /**
     * Re-posts itself only while _trackTime is true, so clearing the flag also stops a run that is
     * already in flight.
     */
    private final Runnable _analyticsRunnable = new Runnable() {
        @Override
        public void run() {
            if (_trackTime) {
                AnalyticsTracker.Tracker().sendEventWithCategory("media", "playing", getAnalyticsTitle(), 1L);
                _analyticsHandler.postDelayed(this, ANALYTICS_INTERVAL_MS);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Removes the pending post before the screen goes away.
        stopAnalyticsTimer();
        super.onDestroy();
    }

    /**
     * Prefers the set title, then the item's name, then its URL. For example, a null title and an
     * item named "" give the item's URL; with no item the label is null.
     */
    protected String getAnalyticsTitle() {
        if (_analyticsTitle != null && !_analyticsTitle.isEmpty()) {
            return _analyticsTitle;
        }
        if (_mediaItem != null) {
            return _mediaItem.getName() != null && !_mediaItem.getName().isEmpty() ? _mediaItem.getName() : _mediaItem.getURL();
        }
        return null;
    }

    protected void startAnalyticsTimer() {
        // The guard keeps a second call from queuing a second runnable, which would double the
        // events per minute.
        if (!_trackTime) {
            _trackTime = true;
            _analyticsHandler.postDelayed(_analyticsRunnable, ANALYTICS_INTERVAL_MS);
        }
    }

    protected void stopAnalyticsTimer() {
        _trackTime = false;
        _analyticsHandler.removeCallbacks(_analyticsRunnable);
    }

    protected void sendStartEvent() {
        AnalyticsTracker.Tracker().sendEventWithCategory("media", "start", getAnalyticsTitle(), 0L);
    }

    protected void sendPrerollStartEvent() {
        AnalyticsTracker.Tracker().sendEventWithCategory("media", "preroll start", getAnalyticsTitle(), 0L);
    }

    protected void sendPrerollFinishedEvent() {
        AnalyticsTracker.Tracker().sendEventWithCategory("media", "preroll finished", getAnalyticsTitle(), 0L);
    }

    //region Exoplayer Helpers

    protected MediaSource buildMediaSource(Uri uri) {
        // The type from inferContentType chooses the source; any value other than the four cases
        // throws.
        @C.ContentType
        int type = inferContentType(uri);
        switch (type) {
            case C.TYPE_DASH:
                // Chunk loads for DASH and SmoothStreaming get a bandwidth meter, while the
                // manifest loads use a factory without one.
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(
                        buildDataSourceFactory(true)), buildDataSourceFactory(false))
                        .createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(
                        buildDataSourceFactory(true)), buildDataSourceFactory(false))
                        .createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(buildDataSourceFactory(false))
                        .createMediaSource(uri);
            case C.TYPE_OTHER:

                // Progressive files use the default extractors to detect the container from the
                // data.
                return new ProgressiveMediaSource.Factory(
                        buildDataSourceFactory(false),
                        new DefaultExtractorsFactory())
                        .createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    protected DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // A fresh meter is built on each call that asks for one.
        DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter
                ? new DefaultBandwidthMeter.Builder(this).build() : null;
        // The HTTP factory waits up to 8000 ms to connect and to read, and its last argument
        // allows redirects between http and https.
        return new DefaultDataSourceFactory(this, bandwidthMeter,
                new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "AudioBible"),
                        bandwidthMeter, 8000, 8000, true));
    }

    protected int inferContentType(Uri uri) {
        int contentType = Util.inferContentType(uri.getLastPathSegment());
        // A URL whose last segment has no known extension but contains "m3u" anywhere is treated
        // as HLS.
        if (contentType == C.TYPE_OTHER && uri.toString().toLowerCase().contains("m3u")) {
            contentType = C.TYPE_HLS;
        }
        return contentType;
    }

    /** The entries of a plain ".m3u" list: each non-empty line not starting with "#", trimmed. */
    protected static List<String> readM3u(String url) throws IOException {
        List<String> entries = new ArrayList<>();
        // The "#" test runs on the untrimmed line, so a comment with leading spaces is kept as an
        // entry.
        for (String line : FileUtils.read(new URL(url).openStream()).split("\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                entries.add(line.trim());
            }
        }
        return entries;
    }

    // follows redirects to get the final URL
    protected static String getRealURL(String url) {
        try {
            while (true) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0...");
                final int status = conn.getResponseCode();
                // Only 301 and 302 are followed; any other status ends the loop with the current
                // URL.
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM) {
                    final String next = conn.getHeaderField("Location");
                    conn.disconnect();
                    // A relative Location such as "/next" is resolved against the current URL
                    // before the next request.
                    url = new URL(new URL(url), next).toExternalForm();
                    continue;
                }
                conn.disconnect();
                break;
            }
        } catch (Exception e) {
            // On any failure the last URL reached is returned rather than an error.
            e.printStackTrace();
        }

        return url;
    }

    //endregion
}
