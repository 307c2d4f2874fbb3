/*
 * Test host that stands in for the Android system around the app's services. service keeps one
 * live instance per service class for the current Robolectric application. bindable, deliver and
 * the AudioService case all go through it, so binds and started intents reach the same object.
 * await and settle drive everything: each round delivers queued startService intents, idles the
 * background loopers and then the main looper, and tests a condition.
 */
package com.bririzo.nimratnewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part that Robolectric leaves to the host: it creates each real service that an intent
 * names, delivers started intents to its onStartCommand, and registers its real onBind binder for
 * bindService. Broadcasts Robolectric delivers itself.
 */
public final class AppHost {
	/**
	 * The application the services map belongs to; a new one means a new test, so the map is
	 * emptied.
	 */
	private static Application application;
	private static final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Start id passed to onStartCommand, one higher for each delivered intent.
	 */
	private static int startId;

	/** The running instance of a service, created on first use as Android would. */
	@SuppressWarnings("unchecked")
	public static <S extends Service> S service(Class<S> type) {
		Application app = RuntimeEnvironment.getApplication();
		if (app != application) {
			application = app;
			services.clear();
		}
		Service service = services.get(type);
		if (service == null) {
			// The player binds the cache when it is created.
			if (AudioService.class.isAssignableFrom(type))
				bindable(AudioCacheService.class, "com.bririzo.nimratnewsongs.AudioCache.action.START");
			// create() runs onCreate once; the map then hands this same instance to every later
			// bind and start of this class.
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (S) service;
	}

	/** Lets bindService with each of these actions reach the real service's binder. */
	public static void bindable(Class<? extends Service> type, String... actions) {
		Application app = RuntimeEnvironment.getApplication();
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, type);
			// The binder comes from onBind right here, once per action, which creates the service
			// if it is not running yet.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
		}
	}

	/** The binds the screen makes: the player on START and on play, the cache on START. */
	public static void bindAppServices() {
		bindable(AudioService.class, "com.bririzo.nimratnewsongs.audio.action.START", "com.bririzo.nimratnewsongs.audio.action.PLAY");
		bindable(AudioCacheService.class, "com.bririzo.nimratnewsongs.AudioCache.action.START");
	}

	/** Delivers the started intents recorded so far; true if there was any. */
	public static boolean deliver() {
		Application app = RuntimeEnvironment.getApplication();
		boolean any = false;
		// Pulls recorded intents until none is left, and any turns true after the first handled
		// one; intents that an onStartCommand starts join the queue and are delivered in this same
		// call.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				service(type).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				// A component class missing from the classpath fails the test at once.
				throw new IllegalStateException(e);
			}
		}
		return any;
	}

	/** Runs started intents, loopers and background work until the condition holds (5 s at most). */
	public static boolean await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			deliver();
			// Background loopers are idled before the main one, so main-thread work they post is
			// handled in the same round.
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper != Looper.getMainLooper())
					shadowOf(looper).idle();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				// The short sleep lets real threads, such as the tests' local HTTP server, make
				// progress between rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs everything until nothing new has happened for a short while. */
	public static void settle() {
		// A one-element array, so the lambda can move the time of the last activity.
		final long[] quietSince = { System.currentTimeMillis() };
		await(() -> {
			// Calling deliver here also hands out intents started during the idle pass. Either
			// that or a busy main looper restarts the 300 ms quiet window, and await's 5 s limit
			// bounds the whole wait.
			boolean busy = deliver() || !shadowOf(Looper.getMainLooper()).isIdle();
			if (busy)
				quietSince[0] = System.currentTimeMillis();
			return System.currentTimeMillis() - quietSince[0] > 300;
		});
	}
}
