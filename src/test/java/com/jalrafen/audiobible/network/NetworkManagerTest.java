/*
 * Tests NetworkManager by changing the shadowed active network and sending a connectivity
 * broadcast, then checking both ways the manager reports changes: the registered event sync
 * callbacks and local broadcasts. Each test gets a freshly initialized manager; the
 * ConnectivityManager is taken from NetworkUtils by reflection so the shadow being changed is the
 * one the app code reads.
 */
package com.jalrafen.audiobible.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.util.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest
{
    /**
     * JUnit builds a new test instance per test, so each test has its own manager, shut down in
     * tearDown.
     */
    private final NetworkManager _manager = new NetworkManager();
    private final List<String> _events = new ArrayList<>();
    private final List<String> _broadcasts = new ArrayList<>();
    private ConnectivityManager _connectivity;

    @Before
    public void setUp() throws Exception
    {
        _connectivity = appConnectivity();

        _manager.initialize();
        _manager.addEventSync(new NetworkManager.NetworkManagerEventSync()
        {
            @Override public void onNetworkAvailable(int networkType) { _events.add("available " + networkType); }
            @Override public void onNetworkNotAvailable()            { _events.add("not available"); }
        });

        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Not-available broadcasts carry no type extra, so they record -1, the default
                // given here.
                _broadcasts.add(intent.getAction() + " " + intent.getIntExtra(NetworkManager.NetworkManagerEventSync.NETWORK_AVAILABLE_TYPE_FIELD, -1));
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // Each filter names one action, so the same receiver is registered twice and collects both
        // actions into one ordered list.
        broadcasts.registerReceiver(receiver, new IntentFilter(NetworkManager.NetworkManagerEventSync.NETWORK_AVAILABLE));
        broadcasts.registerReceiver(receiver, new IntentFilter(NetworkManager.NetworkManagerEventSync.NETWORK_NOT_AVAILABLE));
    }

    /** NetworkUtils keeps the ConnectivityManager it found first, so the tests drive that one. */
    public static ConnectivityManager appConnectivity() throws ReflectiveOperationException
    {
        // Reads a private static field by name, so renaming it in NetworkUtils makes this throw
        // NoSuchFieldException; get(null) works because the field is static, and yields null if
        // NetworkUtils has not stored one yet.
        Field field = NetworkUtils.class.getDeclaredField("_connectivityManager");
        field.setAccessible(true);
        return (ConnectivityManager) field.get(null);
    }

    @After
    public void tearDown()
    {
        _manager.shutdown();
    }

    private void connectivityChanges(NetworkInfo active)
    {
        // The active network is set before the broadcast, and idling the main looper runs the
        // receivers so events are recorded before the asserts.
        shadowOf(_connectivity).setActiveNetworkInfo(active);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainLooper.idle();
    }

    @Test
    public void connectivityChangesReachTheListeners()
    {
        connectivityChanges(null);
        connectivityChanges(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // A null active network reports not available; a connected Wi-Fi network reports its type.
        assertEquals(List.of("not available", "available " + ConnectivityManager.TYPE_WIFI), _events);
        assertEquals(List.of("NetworkNOTAvailable -1", "NetworkAvailable " + ConnectivityManager.TYPE_WIFI), _broadcasts);
    }

    @Test
    public void afterShutdownChangesAreNoLongerWatched()
    {
        // Once shut down the manager is expected to ignore connectivity broadcasts, so no event is
        // recorded; tearDown calls shutdown again.
        _manager.shutdown();

        connectivityChanges(null);

        assertEquals(List.of(), _events);
    }
}
