package com.jalrafen.audiobible;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Presentation;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.cast.CastPresentationService;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * For the TV and Cast tests: the app started on a television, and a Cast device on this machine (a
 * MediaRouter route that carries it, and the session Android would start for it).
 */
public final class TvCastTestSupport
{
    private static final java.util.List<MediaRouteProvider> PROVIDERS = new java.util.ArrayList<>();

    private TvCastTestSupport()
    {
    }

    /** Starts the app as the launcher starts it on a television, and returns its first screen. */
    public static Activity startOnTv() throws Exception
    {
        AppStart.actAs("television");
        return AppStart.launch(AppStart.launcherIntent());
    }

    /** Presses the TV home's section button (R.id.tv_main_*_button) and returns the section's view. */
    public static View showSection(int button)
    {
        TvMainActivity home = AppStart.screen(TvMainActivity.class);
        home.findViewById(button).performClick();
        MainLooper.idle();
        Fragment section = home.getSupportFragmentManager().findFragmentById(R.id.tv_main_fragment_container);
        return section.requireView();
    }

    /**
     * The app started on a television before each test and ended after it, even when the start
     * fails (for the TV screens' tests): {@code @Rule public final TestRule _tv = TvCastTestSupport.appOnTv();}
     */
    public static TestRule appOnTv()
    {
        return (test, description) -> new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                try
                {
                    startOnTv();
                    test.evaluate();
                }
                finally
                {
                    AppStart.stop();
                }
            }
        };
    }

    /** Publishes a Cast device's route, as the Cast discovery does, and returns it. */
    public static MediaRouter.RouteInfo addCastRoute(String deviceId, String name)
    {
        Application application = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        new CastDevice(deviceId, name).putInBundle(extras);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID));
        MediaRouteProvider provider = new MediaRouteProvider(application)
        {
            @Override
            public RouteController onCreateRouteController(String routeId)
            {
                return new RouteController()
                {
                };
            }
        };
        provider.setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder(deviceId, name)
                        .addControlFilter(filter)
                        .setExtras(extras)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setEnabled(true)
                        .build())
                .build());
        MediaRouter router = MediaRouter.getInstance(application);
        router.addProvider(provider);
        PROVIDERS.add(provider);
        final MediaRouter.RouteInfo[] found = new MediaRouter.RouteInfo[1];
        waitFor("the Cast route", () -> {
            for (MediaRouter.RouteInfo route : router.getRoutes())
            {
                CastDevice device = CastDevice.getFromBundle(route.getExtras());
                if (device != null && deviceId.equals(device.getDeviceId()))
                {
                    found[0] = route;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Takes the Cast routes away again; MediaRouter keeps its routes for the whole JVM. */
    public static void removeCastRoutes()
    {
        MediaRouter router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        router.getDefaultRoute().select();
        for (MediaRouteProvider provider : PROVIDERS)
        {
            router.removeProvider(provider);
        }
        PROVIDERS.clear();
        MainLooper.idle();
    }

    /** Starts the remote display session that casting asked Android for; returns its screen. */
    public static Presentation startCastSession()
    {
        Intent start = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
        {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(CastPresentationService.class.getName()))
            {
                start = next;
            }
        }
        assertTrue("casting started no session", start != null);
        Robolectric.buildService(CastPresentationService.class, start).create().startCommand(0, 1);
        waitFor("the Cast screen", () -> ShadowDialog.getLatestDialog() instanceof Presentation
                && ShadowDialog.getLatestDialog().isShowing());
        return (Presentation) ShadowDialog.getLatestDialog();
    }
}
