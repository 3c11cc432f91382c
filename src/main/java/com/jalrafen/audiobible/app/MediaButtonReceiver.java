package com.jalrafen.audiobible.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Receives media button and "audio becoming noisy" broadcasts and hands them to the one listener
 * set, which is the audio service while it runs.
 */
public class MediaButtonReceiver extends BroadcastReceiver
{
    public interface MediaKeyPressedListener
    {
        boolean onHandleMediaKey(int keyCode);
        void onHandleAudioBecomingNoisy();
    }

    private static MediaKeyPressedListener _listener;

    public static void setListener(MediaKeyPressedListener listener)
    {
        _listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        MediaKeyPressedListener listener = _listener;
        if (listener == null || intent == null) {
            return;
        }

        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-down events are acted on, so a press and its release give one command.
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (listener.onHandleMediaKey(keyEvent.getKeyCode()) && isOrderedBroadcast()) {
                    abortBroadcast();
                }
            }
        }
        else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            listener.onHandleAudioBecomingNoisy();
        }
    }
}
