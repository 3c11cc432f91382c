/*
 * The application id is only checked to be present; unlike the SDK, this service launches no
 * receiver application with it.
 */
package com.google.android.gms.cast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the Cast SDK's remote display service (com.google.android.gms:play-services-cast),
 * which mirrors a Presentation to a Cast device. No Cast device can be reached here, so the
 * session's display is a virtual presentation display on this machine (1280x720, no output
 * surface): the app draws its Presentation on it as it would on the Cast screen. startService
 * starts the app's subclass; when Android hands it the start command, the session starts on the
 * main thread: onCreatePresentation(display), the foreground notification and
 * onRemoteDisplaySessionStarted.
 * stopService ends it: onDismissPresentation, the display released, onRemoteDisplaySessionEnded.
 */
public abstract class CastRemoteDisplayLocalService extends Service {

    public interface Callbacks {
        void onServiceCreated(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionError(Status errorReason);

        void onRemoteDisplaySessionEnded(CastRemoteDisplayLocalService service);
    }

    public static final class NotificationSettings {
        private PendingIntent _pendingIntent;

        private NotificationSettings() {
        }

        /**
         * Unlike the SDK's builder, this one can set only the content intent; the notification's
         * title and text are fixed to the app label and "Casting to" plus the device name.
         */
        public static final class Builder {
            private final NotificationSettings _settings = new NotificationSettings();

            public Builder setNotificationPendingIntent(PendingIntent pendingIntent) {
                _settings._pendingIntent = pendingIntent;
                return this;
            }

            public NotificationSettings build() {
                return _settings;
            }
        }
    }

    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    private static final int DENSITY_DPI = 213;
    private static final int NOTIFICATION_ID = 0xca57;
    private static final String CHANNEL_ID = "cast_remote_display";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Session _pendingSession;
    private static CastRemoteDisplayLocalService _instance;

    private static class Session {
        final CastDevice device;
        final NotificationSettings notificationSettings;
        final Callbacks callbacks;

        Session(CastDevice device, NotificationSettings notificationSettings, Callbacks callbacks) {
            this.device = device;
            this.notificationSettings = notificationSettings;
            this.callbacks = callbacks;
        }
    }

    private Session _session;
    private VirtualDisplay _virtualDisplay;

    public static void startService(Context context, Class<? extends CastRemoteDisplayLocalService> serviceClass,
                                    String applicationId, CastDevice castDevice,
                                    NotificationSettings notificationSettings, Callbacks callbacks) {
        if (context == null || serviceClass == null || castDevice == null || notificationSettings == null
                || callbacks == null || applicationId == null || applicationId.isEmpty()) {
            throw new IllegalArgumentException("startService: missing argument");
        }
        stopService();
        synchronized (CastRemoteDisplayLocalService.class) {
            _pendingSession = new Session(castDevice, notificationSettings, callbacks);
        }
        context.startService(new Intent(context, serviceClass));
    }

    public static void stopService() {
        final CastRemoteDisplayLocalService service;
        synchronized (CastRemoteDisplayLocalService.class) {
            _pendingSession = null;
            service = _instance;
        }
        if (service != null) {
            MAIN.post(() -> service.endSession(true));
        }
    }

    public abstract void onCreatePresentation(Display display);

    public abstract void onDismissPresentation();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Session session;
        synchronized (CastRemoteDisplayLocalService.class) {
            _instance = this;
            session = _pendingSession;
            _pendingSession = null;
        }
        if (session != null) {
            if (_session != null) {
                endSession(true);
            }
            _session = session;
            session.callbacks.onServiceCreated(this);
            MAIN.post(this::startSession);
        } else if (_session == null) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void startSession() {
        if (_session == null) {
            return;
        }
        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        _virtualDisplay = displayManager.createVirtualDisplay("Cast: " + _session.device.getFriendlyName(),
                WIDTH, HEIGHT, DENSITY_DPI, null, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        if (_virtualDisplay == null) {
            Callbacks callbacks = _session.callbacks;
            endSession(false);
            callbacks.onRemoteDisplaySessionError(new Status(2201, "Remote display could not be started"));
            return;
        }
        startForeground(NOTIFICATION_ID, buildNotification());
        onCreatePresentation(_virtualDisplay.getDisplay());
        _session.callbacks.onRemoteDisplaySessionStarted(this);
    }

    private void endSession(boolean notify) {
        Session session = _session;
        _session = null;
        if (_virtualDisplay != null) {
            onDismissPresentation();
            _virtualDisplay.release();
            _virtualDisplay = null;
            stopForeground(true);
        }
        synchronized (CastRemoteDisplayLocalService.class) {
            if (_instance == this) {
                _instance = null;
            }
            if (_pendingSession == null) {
                stopSelf();
            }
        }
        if (notify && session != null) {
            session.callbacks.onRemoteDisplaySessionEnded(this);
        }
    }

    private Notification buildNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Cast", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText("Casting to " + _session.device.getFriendlyName())
                .setContentIntent(_session.notificationSettings._pendingIntent)
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (_session != null || _virtualDisplay != null) {
            endSession(true);
        }
        super.onDestroy();
    }
}
