/*
 * Tells YouTube URLs apart by host and, as a screen with no layout, passes a video URL to whatever
 * app opens it, then finishes at once.
 */
package com.jalrafen.audiobible.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands a YouTube video to the YouTube app (or the browser), starting at the given position, and
 * closes.
 */
public class YouTubeActivity extends BaseActivity {
    private static final Logger _logger = LoggerFactory.getLogger(YouTubeActivity.class);

    public static boolean isYouTubeVideo(String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        return host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("url");
        long startMs = getIntent().getLongExtra("video_start", 0);
        if (url != null) {
            Uri uri = Uri.parse(url);
            if (startMs > 0) {
                // The start goes in whole seconds, rounded down: 95500 ms gives t=95.
                uri = uri.buildUpon().appendQueryParameter("t", String.valueOf(startMs / 1000)).build();
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                // With no app for the link, the error is only logged and the screen still
                // finishes.
                _logger.error("No app to play " + uri, e);
            }
        }
        finish();
    }
}
