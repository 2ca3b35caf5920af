package com.app.hered;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host of the app here: Robolectric stands in for Android. It starts the backend stand-in on
 * this machine, does the device's part, launches the launcher activity and then each activity that
 * the app starts by its action, as the manifest resolves it, and prints what each screen shows.
 * Run it with the README's start command; the tests use its steps too.
 */
@RunWith(RobolectricTestRunner.class)
public class HeredHost {
	public static final String DEFAULT_LOCATION = "22.5625,113.9540,广东省,深圳市,南山区,科技园路";

	private static BackendServer server;
	private static final AtomicInteger in_flight = new AtomicInteger();
	private static final ExecutorService pool = Executors.newCachedThreadPool();
	private static int toasts_seen;
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	@Test
	public void run() {
		prepareDevice(System.getProperty("hered.location", DEFAULT_LOCATION));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		Activity screen = launch(launcher);
		while (screen != null) {
			settle();
			System.out.println(describe(screen));
			screen = next();
		}
	}

	/** The stand-in server, started once, and the app's directory-server setting pointed at it. */
	public static BackendServer server() {
		if (server == null) {
			server = BackendServer.start(0);
			System.setProperty("hered.dir_server", server.dirUrl());
		}
		return server;
	}

	/** External storage mounted, READ_PHONE_STATE granted, a connected network, a location fix. */
	public static void prepareDevice(String location) {
		server();
		System.setProperty("hered.location", location);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The app's AsyncTasks run on background threads that the host counts, so that it can
		// wait for their replies.
		toasts_seen = 0;
		controllers.clear();
		services.clear();
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			in_flight.incrementAndGet();
			pool.execute(() -> {
				try {
					task.run();
				} finally {
					in_flight.decrementAndGet();
				}
			});
		});
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets the app's background work finish and the main looper run until nothing is left. */
	public static void settle() {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (in_flight.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle())
				return;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Starts the activity that the manifest resolves for the intent, as Android would. */
	public static Activity launch(Intent intent) {
		// An implicit start asks for the category DEFAULT, the launcher for its own category.
		int flags = intent.hasCategory(Intent.CATEGORY_LAUNCHER) ? 0 : PackageManager.MATCH_DEFAULT_ONLY;
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, flags);
		if (info == null) {
			System.out.println("-> " + intent.getAction() + ": no activity of this app answers it");
			return null;
		}
		System.out.println("-> " + intent.getAction() + " starts " + info.activityInfo.name);
		try {
			Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			controllers.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Closes an activity that the host launched, as Android does when it goes away: pause, stop, destroy. */
	public static void close(Activity activity) {
		ActivityController<? extends Activity> controller = controllers.remove(activity);
		if (controller != null)
			controller.pause().stop().destroy();
		settle();
	}

	/**
	 * Runs the services that the app started, then launches the next activity it started, if any.
	 * As on a device, a service is created once and each later start goes to the running instance.
	 */
	public static Activity next() {
		Intent service;
		while ((service = shadowOf(app()).getNextStartedService()) != null) {
			String name = service.getComponent().getClassName();
			try {
				if (services.containsKey(name))
					services.get(name).withIntent(service).startCommand(0, 1);
				else
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create().startCommand(0, 1));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		Intent started = shadowOf(app()).getNextStartedActivity();
		if (started == null)
			return null;
		Activity activity = launch(started);
		settle();
		return activity;
	}

	/** The activity, its visible texts (list rows included) and the toasts shown since last time. */
	public static String describe(Activity activity) {
		StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName()
				+ (activity.isFinishing() ? " (finished)" : "") + "\n");
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		for (String text : texts)
			out.append("  ").append(text).append("\n");
		for (String toast : toasts())
			out.append("  toast: ").append(toast).append("\n");
		return out.toString();
	}

	/** The texts of the toasts shown since the last call. */
	public static List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		List<Toast> shown = shadowOf(app()).getShownToasts();
		for (; toasts_seen < shown.size(); ++toasts_seen)
			texts.add((String) ReflectionHelpers.getField(Shadow.extract(shown.get(toasts_seen)), "text"));
		return texts;
	}

	public static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); ++i) {
				List<String> cells = new ArrayList<String>();
				collect(adapter.getView(i, null, (ViewGroup) view), cells);
				texts.add("[" + i + "] " + String.join(" | ", cells));
			}
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0)
				texts.add(text.toString());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); ++i)
				collect(group.getChildAt(i), texts);
		}
	}
}
