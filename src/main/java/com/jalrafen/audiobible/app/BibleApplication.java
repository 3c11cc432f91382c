package com.jalrafen.audiobible.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.DeviceUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's Application. It gives the rest of the app its context, loads the settings stores
 * before the first activity starts, and sends the local "enteredForeground" and
 * "enteredBackground" broadcasts when the app's first activity starts and its last one stops.
 */
public class BibleApplication extends Application implements Application.ActivityLifecycleCallbacks
{
    public static final String ENTERED_FOREGROUND = "enteredForeground";
    public static final String ENTERED_BACKGROUND = "enteredBackground";

    private static BibleApplication _instance;

    /** Made in onCreate: the logging set-up finds the app's files folder only once the context is attached. */
    private Logger _logger;

    private int _startedActivities;
    private boolean _inBackground = true;

    @Override
    public void onCreate()
    {
        super.onCreate();
        _instance = this;
        _logger = LoggerFactory.getLogger(BibleApplication.class);

        AppSettings.initialize();
        UserSettings.initialize();

        registerActivityLifecycleCallbacks(this);
        _logger.info("Application started, version " + getVersion() + ".");
    }

    public static Context getContext()
    {
        return _instance.getApplicationContext();
    }

    public static Application getApplication()
    {
        return _instance;
    }

    public static boolean isInBackground()
    {
        return _instance == null || _instance._inBackground;
    }

    /** The platform name that server-side item types carry. */
    public static String getPlatform()
    {
        return DeviceUtils.isKindleDevice() ? "amazon" : "android";
    }

    /** The installed version name, as AppSettings read it at start. */
    public static String getVersion()
    {
        return AppSettings.getString(AppSettings.CURRENT_VERSION);
    }

    /**
     * Shuts the managers down and starts the app again from its launcher activity, on a new task,
     * so settings that are read only at startup (language, storage location) take effect. The
     * change that asks for it has queued local broadcasts ("userSettingsChanged"): posted behind
     * them, the shutdown comes once the screens have had them, while the managers still run.
     */
    public static void restart()
    {
        Context context = getContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            Managers.shutdownManagers();

            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        });
    }

    // Activity lifecycle.

    @Override
    public void onActivityStarted(Activity activity)
    {
        _startedActivities++;
        if (_startedActivities == 1 && _inBackground) {
            _inBackground = false;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ENTERED_FOREGROUND));
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        _startedActivities = Math.max(0, _startedActivities - 1);
        // A configuration change stops and restarts the activity at once: that is no trip to the
        // background.
        if (_startedActivities == 0 && !activity.isChangingConfigurations()) {
            _inBackground = true;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ENTERED_BACKGROUND));
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
