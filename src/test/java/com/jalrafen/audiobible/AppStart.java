package com.jalrafen.audiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.MediaPlayerService;
import com.jalrafen.audiobible.data.sync.SyncItemDatabase;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.googlebilling.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: runs the app the way Android would, with Robolectric as the device.
 *
 * <pre>mvn -B test -Dtest=AppStart [-Dstart.qualifiers=television]</pre>
 *
 * The stand-in server comes up, the Play Store's billing stand-in (unpaid) is bindable, the
 * launcher intent is resolved from the manifest, InitActivity initializes the managers and routes,
 * and each screen it opens is started in turn. Each of those screens has its visible texts printed
 * and its window saved as target/start[-qualifiers]-&lt;screen&gt;.png. Tests start the app through {@link #launch(Intent)}
 * the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	/** Every screen that launch() started, oldest first, so that close() can end them. */
	private static final List<ActivityController<? extends Activity>> _started = new ArrayList<>();

	@Test
	public void start() throws Exception
	{
		String qualifiers = System.getProperty("start.qualifiers", "");
		if (!qualifiers.isEmpty())
		{
			actAs(qualifiers);
		}
		launch(launcherIntent());

		// Each screen that the start opened, bottom to top.
		for (ActivityController<? extends Activity> controller : _started.subList(1, _started.size()))
		{
			Activity screen = controller.get();
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			for (String text : visibleTexts(screen))
			{
				System.out.println("  " + text);
			}
			File png = new File("target", "start" + (qualifiers.isEmpty() ? "" : "-" + qualifiers) + "-" + screen.getClass().getSimpleName() + ".png");
			savePng(screen, png);
			System.out.println("  window saved to " + png.getPath());
		}
	}

	/**
	 * Makes the device these resource qualifiers describe; a television also reports TV mode, and
	 * has a landscape screen unless the qualifiers say otherwise.
	 */
	public static void actAs(String qualifiers)
	{
		boolean television = qualifiers.contains("television");
		if (television && !qualifiers.contains("land") && !qualifiers.contains("port"))
		{
			qualifiers = "w960dp-h540dp-land-" + qualifiers;
		}
		RuntimeEnvironment.setQualifiers("+" + qualifiers);
		if (television)
		{
			UiModeManager uiModeManager = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
			shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		}
	}

	/** The intent that the launcher sends, resolved from the manifest. */
	public static Intent launcherIntent()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo launcher = context.getPackageManager().queryIntentActivities(intent, 0).get(0);
		return intent.setClassName(context, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Starts InitActivity with this intent, waits for its managers, then starts each screen that it
	 * opens, and returns the one on top.
	 */
	public static Activity launch(Intent intent) throws Exception
	{
		// Up before the first request, so that no lookup of a server host fails and is cached.
		StubServerRule.start();
		// Every device has an id; Robolectric's has none until one is set.
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f1c0a9e5b7d2468");
		// Android hands a bound service's binder to whoever binds it; Robolectric only when told.
		for (Class<? extends Service> service : List.of(AudioService.class, DownloadService.class, MediaPlayerService.class))
		{
			Intent bind = new Intent(app, service);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, service),
				Robolectric.buildService(service, bind).create().get().onBind(bind));
		}
		// A device has its Play Store, whose billing service answers unpaid, unless a test has put
		// the paid one in its place.
		if (app.getPackageManager().resolveService(new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.STORE_PACKAGE), 0) == null)
		{
			installStore(InAppBillingServiceStandIn.class);
		}
		// A new process starts with no media router; Robolectric's class loader keeps the last one.
		forget(androidx.mediarouter.media.MediaRouter.class, "sGlobal");
		if (!Managers.areInitialized())
		{
			// Nor a sync database or a running sync; the class loader keeps the last test's.
			SyncItemDatabase database = SyncItemDatabase.Companion.getINSTANCE();
			if (database != null)
			{
				database.close();
			}
			SyncItemDatabase.Companion.destroyDatabase();
			SyncManager.INSTANCE.setSyncing(false);
		}
		Activity init = start(InitActivity.class, intent);
		List<Intent> opened = new ArrayList<>();
		long deadline = System.currentTimeMillis() + 120_000;
		while (opened.isEmpty())
		{
			if (System.currentTimeMillis() > deadline)
			{
				throw new IllegalStateException("InitActivity opened no screen");
			}
			Thread.sleep(20);
			MainLooper.idle();
			// Robolectric hands back the most recently started screen first.
			for (Intent next; (next = shadowOf(init).getNextStartedActivity()) != null; )
			{
				opened.add(0, next);
			}
		}
		Activity top = init;
		for (Intent next : opened)
		{
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			top = start(screen, next);
		}
		MainLooper.idle();
		return top;
	}

	/**
	 * Makes the Play Store's billing service bindable as IabHelper binds it (the store's BIND action
	 * in the store's package), answered by this stand-in, which it returns.
	 */
	public static <T extends InAppBillingServiceStandIn> T installStore(Class<T> serviceClass)
	{
		T service = Robolectric.setupService(serviceClass);
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.STORE_PACKAGE);
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.serviceInfo = new ServiceInfo();
		resolveInfo.serviceInfo.packageName = IabHelper.STORE_PACKAGE;
		resolveInfo.serviceInfo.name = serviceClass.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
			new ComponentName(IabHelper.STORE_PACKAGE, serviceClass.getName()), service.onBind(bind));
		return service;
	}

	private static void forget(Class<?> owner, String staticField)
	{
		try
		{
			Field field = owner.getDeclaredField(staticField);
			field.setAccessible(true);
			field.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Activity start(Class<? extends Activity> screen, Intent intent)
	{
		return open(screen, intent).get();
	}

	/**
	 * Starts a screen as the app would (created, started, resumed) and keeps it, so that close()
	 * ends it with the others.
	 */
	public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		_started.add(controller);
		return controller.setup();
	}

	/** The screen of this class that launch() or open() started last (its newest instance after a recreate), or null. */
	public static <T extends Activity> T screen(Class<T> type)
	{
		for (int i = _started.size() - 1; i >= 0; i--)
		{
			if (type.isInstance(_started.get(i).get()))
			{
				return type.cast(_started.get(i).get());
			}
		}
		return null;
	}

	/**
	 * Ends the screens that launch() started, newest first, as leaving the app does, so that
	 * their receivers don't outlive the test (for tests' @After).
	 */
	public static void close()
	{
		for (int i = _started.size() - 1; i >= 0; i--)
		{
			ActivityController<? extends Activity> controller = _started.get(i);
			if (!controller.get().isDestroyed())
			{
				controller.pause().stop().destroy();
			}
		}
		_started.clear();
		// The app's process ends with its screens, and its local broadcast receivers with it.
		forget(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance");
	}

	/** Leaves the screens of this one's class (pause, stop, destroy), as the back key does. */
	public static void close(Activity screen)
	{
		for (ActivityController<? extends Activity> controller : _started)
		{
			if (controller.get().getClass() == screen.getClass() && !controller.get().isDestroyed())
			{
				controller.pause().stop().destroy();
			}
		}
		MainLooper.idle();
	}

	/** Comes back to this screen from those opened over it: it stops and starts again, as Android does. */
	public static void returnTo(Activity screen)
	{
		for (ActivityController<? extends Activity> controller : _started)
		{
			if (controller.get() == screen)
			{
				controller.pause().stop().restart().start().resume();
			}
		}
		MainLooper.idle();
	}

	/** Ends the screens and the app's managers, as the app's process ends (for tests' @After). */
	public static void stop()
	{
		close();
		Managers.shutdownManagers();
	}

	/** The texts of the shown text views, top to bottom. */
	public static List<String> visibleTexts(Activity activity)
	{
		List<String> texts = new ArrayList<>();
		collectTexts(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts)
	{
		if (!view.isShown())
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static void savePng(Activity activity, File file) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
