package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalrafen.audiobible.MainLooper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test support for the billing stand-in (AppStart makes it bindable): finishPurchase() plays the
 * store's buy screen that a purchase flow opened and hands its result back to the buying activity.
 */
public final class StandInBilling
{
    private StandInBilling()
    {
    }

    /**
     * Runs the buy screen that the activity's purchase flow started and delivers its result.
     */
    public static void finishPurchase(Activity buyActivity)
    {
        ShadowActivity buyer = shadowOf(buyActivity);
        ShadowActivity.IntentSenderRequest request = buyer.getLastIntentSenderRequest();
        if (request == null)
        {
            throw new AssertionError("no purchase flow was started");
        }
        Intent screenIntent;
        do
        {
            screenIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        while (screenIntent != null && !PurchaseScreenStandIn.class.getName().equals(screenIntent.getComponent().getClassName()));
        Activity screen = Robolectric.buildActivity(PurchaseScreenStandIn.class, screenIntent).setup().get();
        buyer.callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        MainLooper.idle();
    }
}
