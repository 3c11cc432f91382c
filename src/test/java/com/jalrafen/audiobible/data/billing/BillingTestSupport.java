package com.jalrafen.audiobible.data.billing;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.StandInBilling;
import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.googlebilling.GoogleBuyActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * The billing manager as InitActivity starts it, the app started with its billing stand-in, the
 * store's buy screen run, and a recorder of the billing manager's local broadcasts.
 */
public final class BillingTestSupport
{
    private BillingTestSupport()
    {
    }

    public static BillingManager start()
    {
        BillingManager billing = new BillingManager();
        billing.initialize();
        Managers.set(BillingManager.class, billing);
        return billing;
    }

    /**
     * Starts the app as the launcher does, and waits until its start-up restore of purchases is
     * done.
     */
    public static void startApp() throws Exception
    {
        Broadcasts restored = new Broadcasts(BillingManager.BILLING_ALL_PRODUCTS_RESTORED);
        AppStart.launch(AppStart.launcherIntent());
        MainLooper.waitFor(() -> restored.has(BillingManager.BILLING_ALL_PRODUCTS_RESTORED));
    }

    /**
     * Runs the store's buy screen that this intent starts: opens it, waits until it has started the
     * purchase flow, and hands it the billing stand-in's answer (StandInBilling.finishPurchase).
     */
    public static void runBuyScreen(Intent buyScreen)
    {
        GoogleBuyActivity buyer = Screens.open(GoogleBuyActivity.class, buyScreen);
        MainLooper.waitFor("the store's buy screen", () -> shadowOf(buyer).getLastIntentSenderRequest() != null);
        StandInBilling.finishPurchase(buyer);
    }

    /** Records the local broadcasts with the given actions. */
    public static final class Broadcasts extends BroadcastReceiver
    {
        public final List<Intent> received = new ArrayList<>();

        public Broadcasts(String... actions)
        {
            for (String action : actions)
            {
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, new IntentFilter(action));
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }

        public Intent last(String action)
        {
            for (int i = received.size() - 1; i >= 0; i--)
            {
                if (action.equals(received.get(i).getAction()))
                {
                    return received.get(i);
                }
            }
            return null;
        }

        public boolean has(String action)
        {
            return last(action) != null;
        }
    }
}
