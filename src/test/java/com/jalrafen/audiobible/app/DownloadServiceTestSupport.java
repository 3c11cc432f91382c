package com.jalrafen.audiobible.app;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.PaidBillingService;
import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.billing.BaseStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app as the launcher does, on its Bible tab (from whose menu the Bibles, their books
 * and their audio are reached), runs DownloadService so that the screens that bind it get it,
 * records its broadcasts, and buys testament audio through the test's paid billing stand-in.
 */
public final class DownloadServiceTestSupport
{
	public final ServiceController<DownloadService> controller;
	public final List<Intent> broadcasts = new ArrayList<>();

	public DownloadServiceTestSupport() throws Exception
	{
		AppStart.launch(AppStart.launcherIntent());
		AppStart.screen(MainActivity.class).findViewById(R.id.main_tab_bible).performClick();
		MainLooper.idle();
		Application app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildService(DownloadService.class).create();
		Intent intent = new Intent(app, DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, DownloadService.class), controller.get().onBind(intent));
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		};
		for (String action : new String[] {DownloadService.ACTION_DOWNLOAD_FINISHED, DownloadService.ACTION_DOWNLOAD_FAILED})
		{
			LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
		}
	}

	public DownloadService service()
	{
		return controller.get();
	}

	public List<String> actions()
	{
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts)
		{
			actions.add(intent.getAction());
		}
		return actions;
	}

	/** Ends the screens, the service and the app. */
	public void stop()
	{
		AppStart.close();
		controller.destroy();
		AppStart.stop();
	}

	/** Makes the store report the product (e.g. "audio_ot") as bought earlier. */
	public static void buy(String productId)
	{
		PaidBillingService store = AppStart.installStore(PaidBillingService.class);
		store.own(RuntimeEnvironment.getApplication().getPackageName(), "com.jalrafen.audiobible." + productId, "inapp");
		BaseStore.getStore().setStoreKey(PaidBillingService.publicKey());
		BillingManager.manager().restorePurchases(true);
		waitFor(() -> BillingManager.manager().isOwned(productId));
	}
}
