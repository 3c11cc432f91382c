package com.jalrafen.audiobible.cast;

/**
 * What CastManager reports about the media it plays on the Cast device. Called on the main
 * thread.
 */
public interface MediaCastCallbacks
{
    void onMediaPlaybackStarted();

    void onMediaPlaying();

    void onMediaPaused();

    void onMediaFinished();

    void onMediaError(Exception e);
}
