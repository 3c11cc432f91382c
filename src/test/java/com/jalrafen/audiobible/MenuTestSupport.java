package com.jalrafen.audiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * The home menu's tests: the app started as the launcher starts it before each test (Managers then
 * holds the app's real managers) and ended after it, with a helper that loads the on-demand
 * catalogue.
 */
public abstract class MenuTestSupport
{
    @Before
    public void startApp() throws Exception
    {
        AppStart.launch(AppStart.launcherIntent());
    }

    @After
    public void stopApp()
    {
        AppStart.stop();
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
        MainLooper.waitFor(() -> loaded[0]);
        broadcasts.unregisterReceiver(receiver);
    }
}
