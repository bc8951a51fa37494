/*
 * Before each test's application is created, Robolectric calls onSetupApplicationState. From the
 * second call on, it resets the app's process-wide state by reflection in a fixed order. First it
 * cancels the previous test's HTTP requests and waits for OkHttp to drain them, then ends the
 * AppHost process. It then drops the static instances of AppSettings, AppStateWatcher and the
 * default EventBus and tears down Glide. It also gives NetworkManager fresh field values in place,
 * clears MemoryCache and lets Backend forget which callers have synced.
 */
package com.weldenex;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.weldenex.net.MemoryCache;
import com.weldenex.net.RemoteRequest;
import com.weldenex.net.RequestManager;
import com.weldenex.service.AppStateWatcher;
import com.weldenex.service.NetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Each test is a new process of the app. Robolectric gives every test a new application, but the
 * app's singletons live in the class loader and would hand the next test the settings, network
 * state, listeners and unanswered calls of the one before; this drops them before each test's
 * application is created. Robolectric finds it through META-INF/services (src/test/resources).
 */
public final class FreshProcess implements TestEnvironmentLifecyclePlugin {

	/** The first test of a class loader starts with new singletons (and before its main looper exists). */
	private boolean first = true;

	@Override
	public void onSetupApplicationState() {
		// The flag lives on this plugin instance, so only its first call is skipped.
		if (first) {
			first = false;
			return;
		}
		try {
			// Runs before anything else is dropped, while RequestManager still holds the previous
			// process's request and call lists.
			endCalls();
			AppHost.endProcess();
			set(AppSettings.class, null, "instance", null);
			set(AppStateWatcher.class, null, "instance", null);
			set(EventBus.class, null, "defaultInstance", null);
			Method glideTearDown = Glide.class.getDeclaredMethod("tearDown");
			glideTearDown.setAccessible(true);
			glideTearDown.invoke(null);
			set(RequestManagerRetriever.class, RequestManagerRetriever.get(), "applicationManager", null);
			// its receiver was registered on an application that is gone; ip and server time are that process's
			NetworkManager network = NetworkManager.getInstance();
			// getInstance() keeps returning the same object; every settable field of a newly
			// constructed NetworkManager is copied onto it, so it holds the values of a new one.
			Constructor<NetworkManager> make = NetworkManager.class.getDeclaredConstructor();
			make.setAccessible(true);
			NetworkManager fresh = make.newInstance();
			for (Field f : NetworkManager.class.getDeclaredFields()) {
				// Static fields are shared by both objects and are left alone; final fields keep
				// the old instance's values.
				if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
				f.setAccessible(true);
				f.set(network, f.get(fresh));
			}
			MemoryCache.getInstance().clear();
			Backend.newProcess();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The calls the last process left unanswered are cancelled, so none of them answers into this one. */
	private static void endCalls() throws ReflectiveOperationException {
		RequestManager manager = RequestManager.getInstance();
		Method cancelled = RemoteRequest.class.getDeclaredMethod("setCancelled", boolean.class);
		cancelled.setAccessible(true);
		// The request, call and tag lists are read and emptied under the manager's lock so the app
		// cannot change them in between.
		synchronized (manager) {
			for (Object request : (List<?>) get(manager, "requests")) {
				synchronized (request) {
					// Each request is marked cancelled while holding that request's own lock.
					cancelled.invoke(request, true);
				}
			}
			// Cancelling the OkHttp calls as well ends network work already in flight, not just
			// the app-level request objects.
			for (Object call : (List<?>) get(manager, "calls")) ((okhttp3.Call) call).cancel();
			((List<?>) get(manager, "requests")).clear();
			((List<?>) get(manager, "calls")).clear();
			((List<?>) get(manager, "tags")).clear();
		}
		// Cancelled calls may still be finishing on OkHttp's threads; this polls every 10 ms until
		// none are running or 5 seconds have passed, and then the reset goes on regardless.
		okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) get(manager, "httpClient")).dispatcher();
		for (long end = System.currentTimeMillis() + 5000; calls.runningCallsCount() > 0 && System.currentTimeMillis() < end; ) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// An interrupt stops the wait but keeps the thread's interrupt flag set; the rest
				// of the reset still runs.
				return;
			}
		}
	}

	/**
	 * Looks only at fields declared on the owner's runtime class itself, so an inherited field
	 * raises NoSuchFieldException, which the caller turns into IllegalStateException.
	 */
	private static Object get(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * With a null owner this writes a static field; that is how the singleton instances are
	 * cleared.
	 */
	private static void set(Class<?> cls, Object owner, String name, Object value) throws ReflectiveOperationException {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}
}
