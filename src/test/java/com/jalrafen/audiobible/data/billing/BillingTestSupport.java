package com.jalrafen.audiobible.data.billing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.manager.Managers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The billing manager as InitActivity starts it, and a recorder of its local broadcasts.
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

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work the store does on its threads; at
     * most about 20 s (counted in steps, since Robolectric's clock stands still while idle).
     */
    public static void waitFor(BooleanSupplier condition)
    {
        boolean met = condition.getAsBoolean();
        for (int step = 0; step < 2000 && !met; step++)
        {
            idle();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }

    /**
     * The next started activity of this class, skipping others that were started before it;
     * null when there is none.
     */
    public static Intent nextStarted(Class<?> screen)
    {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
        {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()))
            {
                return next;
            }
        }
        return null;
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
