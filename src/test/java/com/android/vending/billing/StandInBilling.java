package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.jalrafen.audiobible.MainLooper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test support for the billing stand-in: install() makes the store's billing service bindable the
 * way IabHelper binds it (the store's BIND action in the store's package), answered by the given
 * stand-in; finishPurchase() plays the store's buy screen that a purchase flow opened and hands its
 * result back to the buying activity.
 */
public final class StandInBilling
{
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    private StandInBilling()
    {
    }

    public static <T extends InAppBillingServiceStandIn> T install(Class<T> serviceClass)
    {
        T service = Robolectric.setupService(serviceClass);
        Application application = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = STORE_PACKAGE;
        resolveInfo.serviceInfo.name = serviceClass.getName();
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(STORE_PACKAGE, serviceClass.getName()), service.onBind(bind));
        return service;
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
