/*
 * Plays the Android system's part for the app under Robolectric. The constructor resets shared
 * storage and the static cache registry and creates the requested services. service creates one
 * instance per class on first use and registers its binder for the app's bind intents. run drains
 * the started-service and started-activity queues through start and launch, then idles the main
 * looper; waitFor repeats run until a condition holds or time runs out, and await uses it to pick
 * out broadcasts captured by record. close must be called after each test.
 */
package com.belbedex.ghassanalshorbaji;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part for the app under Robolectric, and no more: one instance of each service,
 * its binder registered for bindService; every intent the app starts handed to its service's
 * onStartCommand; every activity it starts launched; the main looper idled while background work
 * runs.
 */
final class AppHost {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A copy-on-write list, so await can iterate and remove while receivers add.
	 */
	final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
	final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	/**
	 * Counts up across every start, giving each onStartCommand call its own id.
	 */
	private int startId;

	/**
	 * A device with its shared storage mounted and no cache index left from an earlier test (the
	 * registry is static); creates the services that activities bind to.
	 */
	AppHost(Class<?>... bound) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clears the registry entry so that no index from an earlier test is found.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		for (Class<?> type : bound) {
			service(type);
		}
	}

	@SuppressWarnings("unchecked")
	<T> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			// create() runs onCreate; the instance is stored so later starts and binds reuse it.
			service = Robolectric.buildService((Class<? extends Service>) type).create().get();
			services.put(type, service);
			IBinder binder = service.onBind(new Intent(app, type));
			if (binder != null) {
				// The intents the app binds this service with.
				String[] actions = type == AudioService.class
						? new String[] { "com.belbedex.ghassanalshorbaji.audio.action.START", "com.belbedex.ghassanalshorbaji.audio.action.PLAY" }
						: new String[] { "com.belbedex.ghassanalshorbaji.AudioCache.action.START" };
				// Both actions map to the one binder, so either bind intent reaches the same
				// service instance.
				for (String action : actions) {
					shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
							new ComponentName(app, type), binder);
				}
			}
		}
		return (T) service;
	}

	void start(Intent intent) {
		// The component's class name picks the service, which is created on first use; a class
		// that does not exist fails the test.
		try {
			((Service) service(Class.forName(intent.getComponent().getClassName()))).onStartCommand(intent, 0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T launch(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start and resume and makes it visible.
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			activities.add(controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Ends the test's screens and services, so that none of them hears the next test's
	 * broadcasts: LocalBroadcastManager outlives a test.
	 */
	void close() {
		for (ActivityController<? extends Activity> controller : activities) {
			// Activities that are already destroyed are skipped, so destroy never runs twice.
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		for (Service service : services.values()) {
			// The services stay in the map, so service() would hand back a destroyed instance
			// after close.
			service.onDestroy();
		}
	}

	/** Runs what the app asked for since the last call, then the main looper's due work. */
	void run() {
		// Each queue is drained until it is empty, so services started during another start run in
		// the same pass; services started by activities launched below wait for the next run.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			start(intent);
		}
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			launch(intent);
		}
		// Runs the main looper's tasks that are due now, which is where results posted by
		// background threads arrive.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls every 10 ms and calls run before each check; the condition is tested before the
	 * deadline, so one that is already true gives true even with millis 0.
	 */
	boolean waitFor(BooleanSupplier condition, long millis) {
		long deadline = System.currentTimeMillis() + millis;
		while (true) {
			run();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Keeps the local broadcasts with these actions in broadcasts. */
	void record(String... actions) {
		IntentFilter filter = new IntentFilter();
		// The app adds CATEGORY_DEFAULT to its broadcasts, as sendResult does, and a filter must
		// list every category an intent carries or the intent does not match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** The first recorded broadcast with this action, waiting up to ten seconds for it. */
	Intent await(String action) {
		// A one-element array, so the lambda can hand back the match.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent intent : broadcasts) {
				if (action.equals(intent.getAction())) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		}, 10000);
		if (found[0] == null) {
			// The message lists everything recorded, to show what did arrive.
			throw new AssertionError("no " + action + " among " + broadcasts);
		}
		// Removed, so a later await for the same action finds the next broadcast and not this one.
		broadcasts.remove(found[0]);
		return found[0];
	}
}
