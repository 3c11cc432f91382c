package com.jalrafen.audiobible;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app started as the launcher starts it, for the home menu's tests, with helpers to wait for
 * work done on other threads and to sign in the stand-in server's account.
 */
public final class MenuTestSupport
{
    private static final List<ActivityController<? extends Activity>> _opened = new ArrayList<>();

    private MenuTestSupport()
    {
    }

    /**
     * Starts the app as the launcher does and returns its first screen; Managers then holds the
     * app's real managers.
     */
    public static Activity start() throws Exception
    {
        return AppStart.launch(AppStart.launcherIntent());
    }

    /** Ends the screens that the test opened and the app, newest first. */
    public static void stop()
    {
        for (int i = _opened.size() - 1; i >= 0; i--)
        {
            if (!_opened.get(i).get().isDestroyed())
            {
                _opened.get(i).pause().stop().destroy();
            }
        }
        _opened.clear();
        AppStart.close();
        Managers.shutdownManagers();
    }

    /** Starts a screen the way the app starts it; stop() ends it. */
    public static <T extends Activity> T open(Class<T> type, Intent intent)
    {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        _opened.add(controller);
        idle();
        return controller.get();
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(BooleanSupplier condition)
    {
        int tries = 1000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && tries-- > 0)
        {
            idle();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out", met);
    }

    /** Signs in the stand-in server's account. */
    public static void login()
    {
        LoginManager.manager().login("reader@example.com", "psalm23", new ManagerHelper.CallbackWithResult<Boolean>()
        {
            @Override
            public void onSuccess(Boolean firstLogin)
            {
            }

            @Override
            public void onError(int errorCode, String error)
            {
            }
        });
        waitFor(() -> LoginManager.manager().isLoggedIn());
    }

    /** Loads the on-demand catalogue from the stand-in server and waits until it is announced. */
    public static void loadOnDemandCatalog()
    {
        boolean[] loaded = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                loaded[0] = true;
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, new IntentFilter(OnDemandCatalog.ON_DEMAND_CATALOG_LOADED));
        OnDemandCatalog.INSTANCE.load();
        waitFor(() -> loaded[0]);
        broadcasts.unregisterReceiver(receiver);
    }
}
