/*
 * Steps shared by the desktop tests, all driven through AppHost, whose settle, runFor and runUntil
 * advance the main looper. There are three groups. Navigation goes from home through a bar's
 * server list to a connected VncCanvasActivity, with settings written first. Input covers the
 * phone's network, alert-dialog buttons and multi-finger MotionEvents that move the looper clock
 * between steps. Checking compares what the session received and drew against the RfbServer: its
 * recorded events, filtered by type, and its pixels. session() clears the server's events before
 * connecting, so event counts in a test start from zero.
 */
package com.weldenex.desktop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.AppSettings;
import com.weldenex.Backend;
import com.weldenex.activity.BarServerActivity;
import com.weldenex.vnc.VncCanvasActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import stubs.server.RfbServer;

import static org.robolectric.Shadows.shadowOf;

/** What the desktop tests share: the user's walk to a session, finding views, fingers, the picture. */
final class Desktop {

	/**
	 * The down time of the current gesture: set by ACTION_DOWN and reused by every later event
	 * until the next down, so a gesture must begin with ACTION_DOWN.
	 */
	private static long downTime;

	private Desktop() {
	}

	static AppSettings settings() {
		return AppSettings.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The phone's network: WiFi, mobile data, or none (null). */
	static void network(Integer type) {
		// Robolectric's shadow sets the active network the app sees; a type such as
		// ConnectivityManager.TYPE_WIFI gives a connected network of that type, and null gives
		// none.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Home → the bar → its server list. */
	static BarServerActivity bar(AppHost host, String barName) {
		// Waits up to 10 seconds for the bar's name to appear on the home screen, then clicks it.
		host.home("staff");
		host.runUntil(a -> find(a, barName) != null, 10000);
		AppHost.click(find(host.current(), barName));
		// The 主服务器 row appearing shows that the bar's server list has loaded, not just that the
		// activity started.
		return (BarServerActivity) host.runUntil(a -> a instanceof BarServerActivity && find(a, "主服务器") != null, 10000);
	}

	/** Home → 星际网咖 → its main server → the session showing the desktop, without the course panel. */
	static VncCanvasActivity session(AppHost host, int touchMode) {
		// Written before the session activity opens, so it reads these values when it starts.
		settings().setNet3g4gNotificationState(0);
		settings().setVncCourseState(1);
		settings().setVncTouchMode(touchMode);
		// Events left from earlier steps are dropped, so counts and checks see only what this
		// session sends.
		Backend.desktop().clearEvents();
		AppHost.click(find(bar(host, "星际网咖"), "主服务器"));
		return connected(host);
	}

	/** Waits until the session shows the host's desktop. */
	static VncCanvasActivity connected(AppHost host) {
		// Being in VncCanvasActivity is not enough; mouse_container becoming visible is taken as
		// the sign that the desktop is connected and shown.
		return (VncCanvasActivity) host.runUntil(a -> a instanceof VncCanvasActivity
				&& a.findViewById(R.id.mouse_container).getVisibility() == View.VISIBLE, 15000);
	}

	/** Back, and yes to the question. */
	static void leave(AppHost host, Activity session) {
		// The back key goes straight to the activity's onKeyDown, which brings up the question
		// that press() then answers.
		session.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		press(host, "确定");
		host.runUntil(a -> !(a instanceof VncCanvasActivity), 5000);
	}

	static View find(Activity a, String text) {
		return AppHost.find(a.getWindow().getDecorView(), text);
	}

	/** Presses the button with this text on the newest alert dialog. */
	static void press(AppHost host, String button) {
		host.settle();
		// Only the newest alert dialog is searched, its positive button first and then its
		// negative one; a neutral button is never pressed, and a hidden dialog counts as none.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			Button b = d == null ? null : d.getButton(which);
			if (b != null && d.isShowing() && button.contentEquals(b.getText())) {
				b.performClick();
				host.settle();
				return;
			}
		}
		throw new AssertionError("no button " + button);
	}

	/** The newest shown dialog of this class. */
	static <T extends Dialog> T dialog(Class<T> cls) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Scans from the end of Robolectric's list of shown dialogs, so the most recent match is
		// returned.
		for (int i = shown.size() - 1; i >= 0; i--) if (cls.isInstance(shown.get(i))) return cls.cast(shown.get(i));
		throw new AssertionError("no " + cls.getSimpleName());
	}

	static List<RfbServer.Event> events(String type) {
		List<RfbServer.Event> out = new ArrayList<>();
		// Keeps the server's arrival order, which the pointer and key checks compare against.
		for (RfbServer.Event e : Backend.desktop().getEvents()) if (e.type.equals(type)) out.add(e);
		return out;
	}

	/** Waits until the host has received {@code count} events of the type, and returns them. */
	static List<RfbServer.Event> await(AppHost host, String type, int count) {
		// After the count is reached, 200 ms more lets any extra events arrive, so a session that
		// sends too many fails the caller's size check.
		host.runUntil(a -> events(type).size() >= count, 5000);
		host.runFor(200);
		return events(type);
	}

	/**
	 * Waits for the host's pointer events and checks them: each {x, y, buttons}, the point within
	 * a pixel (the rounding of a scaled picture).
	 */
	static void pointers(AppHost host, int[]... expected) {
		List<RfbServer.Event> got = await(host, "pointer", expected.length);
		boolean same = got.size() == expected.length;
		for (int i = 0; same && i < expected.length; i++) {
			RfbServer.Event e = got.get(i);
			// x and y may each differ by one and buttons must match exactly: for an expected {100,
			// 50, 1}, a received (101, 49, 1) passes and (102, 50, 1) fails.
			same = Math.abs(e.x - expected[i][0]) <= 1 && Math.abs(e.y - expected[i][1]) <= 1 && e.buttons == expected[i][2];
		}
		if (!same) {
			StringBuilder want = new StringBuilder();
			for (int[] p : expected) want.append(java.util.Arrays.toString(p));
			throw new AssertionError("expected " + want + " got " + got);
		}
	}

	/** {x, y, buttons} at the remote point p. */
	static int[] at(int[] p, int buttons) {
		return new int[] {p[0], p[1], buttons};
	}

	/** One touch event on the window, with the fingers at x0, y0, x1, y1...; the clock runs by {@code millis} first. */
	static void touch(AppHost host, Activity a, long millis, int action, float... xy) {
		// idleFor moves the clock by millis, so detectors that look at elapsed time (long presses,
		// gesture speed) see the wait.
		if (millis > 0) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
			host.settle();
		}
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		// xy holds one x, y pair per finger; finger i gets pointer id i, so two pairs give ids 0
		// and 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The event carries no meta or button state, a precision of 1, device 0, no edge flags and
		// the touchscreen source.
		MotionEvent e = MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		a.dispatchTouchEvent(e);
		// The event is recycled after dispatch, so nothing may keep it past dispatchTouchEvent.
		e.recycle();
		host.settle();
	}

	/** A quick tap, then the wait that confirms it is no double tap. */
	static void tap(AppHost host, Activity a, float x, float y) {
		touch(host, a, 0, MotionEvent.ACTION_DOWN, x, y);
		touch(host, a, 0, MotionEvent.ACTION_UP, x, y);
		// 400 ms of looper time passes without a second tap.
		host.runFor(400);
	}

	/** Two fingers moving apart across the middle of the window (a zoom in). */
	static void pinch(AppHost host, Activity a) {
		// Puts pointer index 1 into the index bits of ACTION_POINTER_DOWN; subtracting
		// POINTER_DOWN and adding POINTER_UP later gives POINTER_UP for the same index.
		int second = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(host, a, 0, MotionEvent.ACTION_DOWN, 60, 250);
		touch(host, a, 0, second, 60, 250, 260, 250);
		// Five moves, 50 ms apart, each move both fingers 10 px further out: the fingers start 200
		// px apart (60 and 260) and end 300 px apart (10 and 310).
		for (int d = 10; d <= 50; d += 10) touch(host, a, 50, MotionEvent.ACTION_MOVE, 60 - d, 250, 260 + d, 250);
		touch(host, a, 100, second - MotionEvent.ACTION_POINTER_DOWN + MotionEvent.ACTION_POINTER_UP, 10, 250, 310, 250);
		touch(host, a, 0, MotionEvent.ACTION_UP, 10, 250);
		host.runFor(300);
	}

	/** The remote point drawn under the window point x, y (the canvas's matrix and scroll). */
	static int[] remote(Activity a, float x, float y) {
		ImageView canvas = (ImageView) a.findViewById(R.id.vnc_canvas);
		Matrix inverse = new Matrix();
		// The canvas's scroll is added to the window point and then the inverse of its image
		// matrix is applied, which undoes zoom and offset.
		canvas.getImageMatrix().invert(inverse);
		float[] p = {x + canvas.getScrollX(), y + canvas.getScrollY()};
		inverse.mapPoints(p);
		// Floor, not rounding: a mapped 12.7 becomes pixel 12.
		return new int[] {(int) Math.floor(p[0]), (int) Math.floor(p[1])};
	}

	/** The picture the session's canvas draws (what its drawable hands to the canvas). */
	static Bitmap drawn(Activity a) {
		// A Canvas that only records the bitmap passed to drawBitmap; if the drawable draws some
		// other way, the result is null.
		Bitmap[] drawn = new Bitmap[1];
		((ImageView) a.findViewById(R.id.vnc_canvas)).getDrawable().draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, android.graphics.Paint paint) {
				drawn[0] = bitmap;
			}
		});
		return drawn[0];
	}

	/**
	 * Waits until the session draws the host's picture at points of each of its parts (background,
	 * green square at either place, window, title bar, task bar), each channel within {@code tolerance}.
	 */
	static void showsDesktop(AppHost host, Activity a, int tolerance) {
		// One sample point per part of the host's picture, read at the same coordinates in the
		// drawn bitmap and in the RfbServer's pixels.
		int[][] points = {{30, 30}, {90, 30}, {200, 120}, {200, 66}, {10, 230}, {300, 200}};
		StringBuilder last = new StringBuilder();
		try {
			host.runUntil(x -> {
				Bitmap bmp = drawn(a);
				// Cleared on every attempt, so after a timeout the message lists only the last
				// attempt's mismatches.
				last.setLength(0);
				for (int[] p : points) {
					int shown = bmp.getPixel(p[0], p[1]), want = Backend.desktop().getPixel(p[0], p[1]);
					// Compares the blue, green and red bytes and ignores alpha; a point is
					// reported at its first channel out of range. With tolerance 8, shown 0x102030
					// and wanted 0x10202a differ by 6 in blue, so that point passes.
					for (int shift = 0; shift <= 16; shift += 8) {
						if (Math.abs((shown >> shift & 0xff) - (want >> shift & 0xff)) > tolerance) {
							last.append(p[0]).append(',').append(p[1]).append(": ").append(Integer.toHexString(shown))
									.append(" not ").append(Integer.toHexString(want)).append("; ");
							break;
						}
					}
				}
				return last.length() == 0;
			}, 5000);
		} catch (AssertionError e) {
			// Replaces runUntil's timeout message with the points that still differed.
			throw new AssertionError(last.toString());
		}
	}
}
