/*
 * Drives the app's activities and services under Robolectric as the system would. start() builds
 * or reuses activities, and settle() repeatedly idles the main looper and acts on what the app
 * asked for until nothing changes: new activities, outside intents, service starts and stops, and
 * finishing screens with their results. runUntil and runFor advance the looper clock around it.
 * The controllers list is the back stack, newest last; foreground and stopped track which screen
 * is resumed and which are paused and stopped. Static helpers read texts, find and click views,
 * and draw screenshots.
 */
package com.weldenex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host for the tests and the start command: starts the activities the app asks for,
 * runs the main looper and its clock, and reads what the screen shows.
 */
public final class AppHost {

	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
	/**
	 * Screens this host paused and stopped when another came in front. Only these are restarted
	 * when they return, and settle destroys them without pausing them again.
	 */
	private final java.util.Set<Activity> stopped = new java.util.HashSet<>();
	private Activity foreground;
	/** Started for a result: the activity → {caller, the intent that started it}. */
	private final java.util.Map<Activity, Object[]> resultTo = new java.util.HashMap<>();
	/** Intents no activity of the app takes (another app's: installer, chat app...), oldest first. */
	public final List<Intent> outside = new ArrayList<>();
	/** The services the app started, once {@link #runServices()} asked for them. */
	private final List<org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new ArrayList<>();
	private boolean runServices;
	/** Home was pressed: no screen of the app is in front until {@link #reopen()} or the app starts one. */
	private boolean home;

	/** The hosts of the running test (a test is a process of the app: see {@link FreshProcess}). */
	private static final List<AppHost> HOSTS = new ArrayList<>();

	/**
	 * The process of the last test ends: the remote desktop connections its screens left open close
	 * (quietly, as with the process), so their threads and the stand-in's host don't run into the next test.
	 */
	static void endProcess() throws ReflectiveOperationException {
		// Neither the canvas field nor closeConnection is public, so both are reached by
		// reflection.
		java.lang.reflect.Field canvas = com.weldenex.vnc.VncCanvasActivity.class.getDeclaredField("canvas");
		canvas.setAccessible(true);
		java.lang.reflect.Method close = com.weldenex.vnc.VncCanvas.class.getDeclaredMethod("closeConnection");
		close.setAccessible(true);
		for (AppHost host : HOSTS) {
			for (ActivityController<? extends Activity> c : host.controllers) {
				// Only activities still held by a controller are closed, and a canvas that was
				// never set is skipped.
				if (c.get() instanceof com.weldenex.vnc.VncCanvasActivity && canvas.get(c.get()) != null) close.invoke(canvas.get(c.get()));
			}
		}
		HOSTS.clear();
	}

	{
		// Registered so endProcess can close what this host's screens left open.
		HOSTS.add(this);
		// each test's application has directories of its own; FileProvider keeps the roots it read first for the process
		try {
			java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((java.util.Map<?, ?>) roots.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Stores {@code username} of the stand-in's data as signed in, as SecurityCodeActivity does on
	 * success (remember, loginState, the signed password, the user, login type 1).
	 */
	public static com.weldenex.model.UserModel signIn(String username) {
		Application app = RuntimeEnvironment.getApplication();
		com.google.gson.JsonObject user = null;
		// The last user whose passportName matches wins; if none matches, user stays null and
		// reading its password throws.
		for (com.google.gson.JsonElement e : Backend.get().data().getAsJsonArray("users")) {
			if (e.getAsJsonObject().get("passportName").getAsString().equals(username)) user = e.getAsJsonObject();
		}
		com.weldenex.model.UserModel model = new com.google.gson.Gson().fromJson(user, com.weldenex.model.UserModel.class);
		com.weldenex.model.UserAccountInfo ai = com.weldenex.util.UserStorage.loadAccountInfo(app);
		ai.remember = true;
		ai.username = username;
		// The stored password is the signed form of the data's plain password.
		ai.password = com.weldenex.util.SignUtils.sign(user.get("password").getAsString());
		ai.loginState = true;
		com.weldenex.util.UserStorage.saveAccountInfo(app, ai);
		com.weldenex.util.UserCache.setUser(app, model);
		AppSettings.getInstance(app).setLoginType(1);
		return model;
	}

	/** Signs {@code username} in and starts the home screen, as a signed-in user's next start does. */
	public com.weldenex.activity.MainActivity home(String username) {
		signIn(username);
		return (com.weldenex.activity.MainActivity) start(new Intent(RuntimeEnvironment.getApplication(), com.weldenex.activity.MainActivity.class));
	}

	/** Starts the manifest's launcher activity. */
	public Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	/** Starts an activity the way the system would, or hands the intent to a running single-task one. */
	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		try {
			// Needs an explicit component; settle routes intents without one to outside instead.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> existing = null;
			for (ActivityController<? extends Activity> c : controllers) {
				// Keeps the newest live instance of the class.
				if (c.get().getClass() == cls && !c.get().isFinishing()) existing = c;
			}
			// An existing instance is reused only for a single-task activity or a CLEAR_TOP
			// intent; otherwise a new instance is stacked, even of the same class. Screens above
			// it are only marked finishing here, and settle destroys them later.
			if (existing != null && (isSingleTask(cls) || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
				// what stands above it is cleared, then it takes the intent
				for (int i = controllers.indexOf(existing) + 1; i < controllers.size(); i++) controllers.get(i).get().finish();
				existing.newIntent(intent);
				return existing.get();
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			controllers.add(c);
			// setup() takes the new activity through create, start and resume, so foreground()
			// only has to stop the previous one.
			c.setup();
			home = false;
			foreground(c.get());
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean isSingleTask(Class<?> cls) {
		try {
			Application app = RuntimeEnvironment.getApplication();
			android.content.pm.ActivityInfo info = app.getPackageManager().getActivityInfo(
					new android.content.ComponentName(app, cls), 0);
			return info.launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK;
		} catch (Exception e) {
			// Any lookup failure counts as the standard launch mode.
			return false;
		}
	}

	/** Pauses and stops the activity in front, then brings {@code a} to the front. */
	private void foreground(Activity a) {
		Activity old = foreground;
		foreground = a;
		if (old == a) return;
		ActivityController<? extends Activity> oc = old == null ? null : controllerOf(old);
		// Finishing or destroyed screens are left alone here; settle pauses, stops and destroys
		// them itself.
		if (oc != null && !old.isFinishing() && !old.isDestroyed()) {
			oc.pause().stop();
			stopped.add(old);
		}
		ActivityController<? extends Activity> ac = a == null ? null : controllerOf(a);
		// Only a screen recorded in stopped is restarted; a just-built one is already resumed.
		if (ac != null && stopped.remove(a)) ac.restart().start().resume();
	}

	private ActivityController<? extends Activity> controllerOf(Activity a) {
		for (ActivityController<? extends Activity> c : controllers) if (c.get() == a) return c;
		return null;
	}

	/** Presses Home: the screen in front pauses and stops. */
	public void pressHome() {
		settle();
		// Passing null stops the front screen and leaves none in front; home keeps settle from
		// bringing one back.
		foreground(null);
		home = true;
	}

	/** Opens the app again from the launcher's recent tasks: the screen that was in front resumes. */
	public void reopen() {
		home = false;
		// settle then finds that current() differs from the empty front and restarts that screen.
		settle();
	}

	/** From now on settle() also creates the services the app starts and destroys those it stops. */
	public void runServices() {
		runServices = true;
	}

	/** The running service of {@code cls}, or null. */
	public <S extends android.app.Service> S service(Class<S> cls) {
		for (org.robolectric.android.controller.ServiceController<? extends android.app.Service> c : services) {
			if (c.get().getClass() == cls) return cls.cast(c.get());
		}
		return null;
	}

	/** Destroys the running services, as the end of the process would (call it after each test that ran them). */
	public void destroyServices() {
		// Destroys the services in start order and forgets them, so service() returns null
		// afterwards.
		for (org.robolectric.android.controller.ServiceController<? extends android.app.Service> c : services) c.destroy();
		services.clear();
	}

	/** Starts the next service the app started, or destroys the next one it stopped; false when there is none. */
	@SuppressWarnings("unchecked")
	private boolean followServices(Application app) throws ClassNotFoundException {
		Intent start = shadowOf(app).getNextStartedService();
		// Handles one change per call, starts before stops; settle calls again until none remain.
		Intent stop = start == null ? shadowOf(app).getNextStoppedService() : null;
		Intent intent = start != null ? start : stop;
		if (intent == null) return false;
		Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
		org.robolectric.android.controller.ServiceController<? extends android.app.Service> running = null;
		for (org.robolectric.android.controller.ServiceController<? extends android.app.Service> c : services) {
			if (c.get().getClass() == cls) running = c;
		}
		if (start != null && running == null) {
			// A new service is created with start id 1; a running one receives the intent again
			// with start id 2.
			services.add(Robolectric.buildService(cls, start).create().startCommand(0, 1));
		} else if (start != null) {
			running.withIntent(start).startCommand(0, 2);
		} else if (running != null) {
			// A stop for a service that is not running is consumed without effect.
			running.destroy();
			services.remove(running);
		}
		return true;
	}

	/** The newest activity that is not finishing. */
	public Activity current() {
		// Returns null when every screen is finishing or destroyed.
		for (int i = controllers.size() - 1; i >= 0; i--) {
			Activity a = controllers.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed()) return a;
		}
		return null;
	}

	/**
	 * Runs the main looper, 100 ms of clock at a time, starting what the app starts and
	 * destroying what it finishes, until {@code until} holds for the current activity.
	 */
	public Activity runUntil(Predicate<Activity> until, long maxMillis) {
		// maxMillis is wall-clock time, while each round advances the looper clock by 100 ms and
		// sleeps 20 ms so background threads, such as a connection thread, can post their work.
		long deadline = System.currentTimeMillis() + maxMillis;
		while (true) {
			settle();
			Activity a = current();
			if (a != null && until.test(a)) return a;
			if (System.currentTimeMillis() > deadline) {
				// The failure names the screen and its texts, showing where it stopped.
				throw new AssertionError("not reached; screen is " + (a == null ? "none" : a.getClass().getSimpleName() + ": " + texts(a)));
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(20);
		}
	}

	/** The user leaves the app (home key) for {@code appMillis} of clock, then comes back to the screen in front. */
	public void away(long appMillis) {
		// Unlike pressHome this bypasses foreground and stopped, so the same screen resumes
		// directly.
		ActivityController<? extends Activity> c = controllerOf(foreground);
		c.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(appMillis));
		c.restart().start().resume();
		settle();
	}

	/** Runs the looper for the given app time, letting background work in. */
	public void runFor(long appMillis) {
		// Advances in whole 100 ms steps, so 250 gives three steps and 300 ms of clock.
		for (long t = 0; t < appMillis; t += 100) {
			settle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(10);
		}
		settle();
	}

	/** Runs what is due now, then starts and finishes activities until nothing changes. */
	public void settle() {
		Application app = RuntimeEnvironment.getApplication();
		boolean changed = true;
		while (changed) {
			changed = false;
			shadowOf(Looper.getMainLooper()).idle();
			// Each round handles at most one started activity, then loops again while anything
			// changed.
			Intent next = shadowOf(app).getNextStartedActivity();
			Activity caller = current();
			// the two logs of started intents go in step: take the request code of the same start
			org.robolectric.shadows.ShadowActivity.IntentForResult forResult = next == null || caller == null ? null
					: shadowOf(caller).getNextStartedActivityForResult();
			if (next != null && next.getComponent() != null) {
				Activity started = start(next);
				// A negative request code means a plain start, so only non-negative ones are
				// tracked for a result.
				if (forResult != null && forResult.requestCode >= 0) resultTo.put(started, new Object[] {caller, next});
				changed = true;
			} else if (next != null) {
				// Intents without a component, such as implicit ones for other apps, are only
				// recorded.
				outside.add(next);
				changed = true;
			}
			try {
				if (runServices && followServices(app)) changed = true;
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Iterates over a copy because finished controllers are removed from the list.
			for (ActivityController<? extends Activity> c : new ArrayList<>(controllers)) {
				Activity a = c.get();
				if (a.isFinishing() && !a.isDestroyed()) {
					if (stopped.remove(a)) c.destroy(); // a screen in the back is already paused and stopped
					else c.pause().stop().destroy();
					controllers.remove(c);
					Object[] to = resultTo.remove(a);
					if (to != null && !((Activity) to[0]).isDestroyed()) {
						// The result goes back with the intent that started the screen, so
						// Robolectric matches it to that start's request code; nothing is
						// delivered to a destroyed caller.
						shadowOf((Activity) to[0]).receiveResult((Intent) to[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
					}
					changed = true;
				}
			}
			// Only once the stack is otherwise stable is the newest live screen brought to the
			// front, which also resumes the screen under one that finished.
			if (!changed && !home && current() != foreground) {
				foreground(current());
				changed = true;
			}
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The texts the screen shows, top to bottom. */
	public static String texts(Activity a) {
		return texts(a.getWindow().getDecorView()).trim();
	}

	/** The texts shown under {@code root} (none: ""), each followed by a space. */
	public static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		if (root != null) collect(root, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// An invisible or gone view hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			CharSequence h = ((TextView) v).getHint();
			// Text shows as [text], and an empty field's hint as (hint), e.g. "[Sign in]
			// (Password) ".
			if (t != null && t.length() > 0) sb.append('[').append(t).append("] ");
			else if (h != null && h.length() > 0) sb.append('(').append(h).append(") ");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
		}
	}

	/** The first shown view under {@code root} whose text is {@code text}, or null. */
	public static View find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) return null;
		// contentEquals compares characters, so styled text matches too.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null) return v;
			}
		}
		return null;
	}

	/** Clicks the view, or the row or nearest ancestor that takes the click. */
	public static void click(View v) {
		while (!v.isClickable() && v.getParent() instanceof View) {
			View parent = (View) v.getParent();
			// List rows are not clickable themselves, so the item click goes through the
			// AdapterView at the position of the row holding v.
			if (parent instanceof android.widget.AdapterView) {
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			v = parent;
		}
		v.performClick();
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity a, File out) throws Exception {
		View root = a.getWindow().getDecorView();
		// A window not yet laid out is drawn at 480×800.
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
	}
}
