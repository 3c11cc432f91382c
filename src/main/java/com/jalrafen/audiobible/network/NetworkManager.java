/*
 * Tracks connectivity by registering a receiver for airplane-mode and connectivity-change
 * broadcasts on the application context. Each broadcast re-queries NetworkUtils and then tells the
 * notifier either that the network is available, with its type, or that it is not. Whether the
 * manager is initialized depends only on whether that receiver is registered, so initialize
 * registers it once, shutdown removes it, and a later initialize registers it again.
 * NetworkManagerEventSync supplies event names and empty callbacks for listeners to override.
 */
package com.jalrafen.audiobible.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.NetworkUtils;

public class NetworkManager extends ManagerHelper<NetworkNotifier> implements IManager
{
    /**
     * Besides holding the receiver, its non-null state serves as the initialized flag.
     */
    private BroadcastReceiver _networkChangeReceiver;

    @Override
    protected NetworkNotifier createNotifier()
    {
        return new NetworkNotifier();
    }

    // IManager interface.

    @Override
    public void initialize()
    {
        getLogger().info("Initializing NetworkManager.");

        // This guard makes a second initialize call only log.
        if (!isInitialized())
        {
            startWatchingNetwork();
        }
    }

    @Override
    public void postInitialize()
    {

    }

    @Override
    public void doUpdate()
    {

    }

    @Override
    public boolean isInitialized()
    {
        return _networkChangeReceiver != null;
    }

    @Override
    public void shutdown()
    {
        stopWatchingNetwork();
    }

    // Methods.

    private void startWatchingNetwork()
    {
        // Set up a receiver for network status changes.
        if (_networkChangeReceiver == null)
        {
            _networkChangeReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    getLogger().info("Network change detected.");
                    // The intent is not inspected, so either action leads to the same full status
                    // query.
                    updateNetworkStatus();
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // The registration stays until shutdown calls stopWatchingNetwork.
            BibleApplication.getContext().registerReceiver(_networkChangeReceiver, filter);
        }
    }

    private void stopWatchingNetwork()
    {
        if (_networkChangeReceiver != null)
        {
            BibleApplication.getContext().unregisterReceiver(_networkChangeReceiver);
            _networkChangeReceiver = null;
        }
    }

    private void updateNetworkStatus()
    {
        boolean connected = NetworkUtils.isConnected();
        if (connected)
        {
            // The label is only used for logging: on wifi it logs "Connected to wifi.", and on a
            // connection that is neither wifi nor mobile it logs "Connected to unknown network
            // type."
            String typeDescription = NetworkUtils.isNetworkWifi() ? "wifi" : (NetworkUtils.isNetworkMobile() ? "mobile" : "unknown network type");
            getLogger().info(String.format("Connected to %s.", typeDescription));
            // Listeners receive the numeric type from NetworkUtils, not the label above.
            getNotifier().notifyNetworkAvailable(NetworkUtils.getNetworkType());
        }
        else
        {
            getNotifier().notifyNetworkNotAvailable();
            getLogger().info("Not connected to network.");
        }
    }

    // Event support

    public static abstract class NetworkManagerEventSync extends EventSync
    {
        public static final String NETWORK_AVAILABLE            = "NetworkAvailable";
        public static final String NETWORK_AVAILABLE_TYPE_FIELD = "NetworkTypeField";
        public static final String NETWORK_NOT_AVAILABLE        = "NetworkNOTAvailable";

        /**
         * The empty default bodies let a subclass override only the callbacks it needs.
         */
        public void onNetworkNotAvailable() { }

        public void onNetworkAvailable(int networkType) { }
    }
}
