package com.jalrafen.audiobible.app;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the sleep timer. Starting a timer sends "sleepTimerStarted" (the player starts its audio if
 * it is not playing); when the time is up "sleepTimerStopped" is sent (the player pauses). Turning
 * the timer off cancels it without a broadcast.
 */
public class SleepTimerService extends Service
{
    public static final String ACTION_START = "startSleepTimer";
    public static final String ACTION_CANCEL = "cancelSleepTimer";
    public static final String EXTRA_MINUTES = "sleepTimerMinutes";

    public static final String SLEEP_TIMER_STARTED = "sleepTimerStarted";
    public static final String SLEEP_TIMER_STOPPED = "sleepTimerStopped";

    /** SystemClock.uptimeMillis() at which the running timer ends, 0 when no timer runs. */
    private static long _endTime;

    private final Logger _logger = LoggerFactory.getLogger(SleepTimerService.class);
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _expired = () -> {
        _endTime = 0;
        _logger.info("Sleep timer expired.");
        sendBroadcast(SLEEP_TIMER_STOPPED);
    };

    /** Milliseconds left on the running timer, or 0 when none runs. */
    public static long getRemainingTime()
    {
        return _endTime == 0 ? 0 : Math.max(0, _endTime - SystemClock.uptimeMillis());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_START.equals(action)) {
            int minutes = intent.getIntExtra(EXTRA_MINUTES, 0);
            if (minutes > 0) {
                _handler.removeCallbacks(_expired);
                long duration = minutes * 60000L;
                _endTime = SystemClock.uptimeMillis() + duration;
                _handler.postDelayed(_expired, duration);
                _logger.info("Sleep timer set for " + minutes + " minutes.");
                sendBroadcast(SLEEP_TIMER_STARTED);
            }
        }
        else if (ACTION_CANCEL.equals(action)) {
            _handler.removeCallbacks(_expired);
            _endTime = 0;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        _handler.removeCallbacks(_expired);
        _endTime = 0;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void sendBroadcast(String action)
    {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(action));
    }
}
