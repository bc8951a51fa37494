/*
 * Holds the helpers the remote-tab tests share. home signs in and waits for the first bar list;
 * openBar taps a bar and waits for its panel to slide in and fill. Both rely on rows, which forces
 * a measure and layout before reading a RecyclerView's children. calls reads the list that
 * BackendServer fills with each request, and home clears it, so call indices in a test count from
 * sign-in. swipe and frames replace a finger and drawn frames, which the host does not produce.
 */
package com.weldenex.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.activity.MainActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.server.BackendServer;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the remote-side tests share: the signed-in home screen, the calls the stand-in saw, rows, gestures. */
final class Remote {

	/** The calls the stand-in got ("name {params}"), oldest first. */
	static final List<String> calls = BackendServer.RECEIVED;

	private Remote() {
	}

	/** Calls of that name the stand-in got since the list was last cleared. */
	static List<String> calls(String name) {
		// The list is locked while it is copied, since the server may append to it while the test
		// reads; the trailing space keeps a name from matching longer names that start with it.
		List<String> r = new ArrayList<>();
		synchronized (calls) {
			for (String c : calls) if (c.startsWith(name + " ")) r.add(c);
		}
		return r;
	}

	/** Signs {@code user} in and opens the home screen (its remote tab) once the first group's bars show. */
	static MainActivity home(AppHost host, String user) {
		// Cleared first so each test's calls start with this sign-in.
		calls.clear();
		MainActivity main = host.home(user);
		// Up to 15 s, because sign-in and the first group's bar load both go through the backend.
		host.runUntil(a -> rows(main, R.id.bar_barlist_rcv).size() > 0, 15000);
		return main;
	}

	/** Taps the bar in that row of the home screen's list; returns its machines screen once they show. */
	static Activity openBar(AppHost host, MainActivity main, int row) {
		rows(main, R.id.bar_barlist_rcv).get(row).performClick();
		// The activity alone isn't enough: the panel must be visible with its slide-in ended and
		// rows laid out, or later touches and row reads would hit a moving or empty panel.
		return host.runUntil(a -> a instanceof com.weldenex.activity.BarServerActivity
				&& slidIn(a.findViewById(R.id.barserver_content)) && rows(a, R.id.barserver_list_rcv).size() > 0, 5000);
	}

	private static boolean slidIn(View panel) {
		// A panel with no animation counts as not slid in, so this waits until the slide-in has
		// been set and has finished.
		return panel.getVisibility() == View.VISIBLE && panel.getAnimation() != null && panel.getAnimation().hasEnded();
	}

	/** The laid-out rows of the RecyclerView with that id. */
	static List<View> rows(Activity a, int id) {
		RecyclerView rv = (RecyclerView) a.findViewById(id);
		// The host draws no frames, so the decor view is measured and laid out by hand at its
		// current size; without this the RecyclerView would not place rows for newly loaded data.
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		List<View> r = new ArrayList<>();
		// Only attached children are returned, that is rows that fit on the screen, so long lists
		// need a tall screen.
		for (int i = 0; i < rv.getChildCount(); i++) r.add(rv.getChildAt(i));
		return r;
	}

	/** The texts a row shows, space-separated. */
	static String text(View row) {
		StringBuilder sb = new StringBuilder();
		collect(row, sb);
		// trim removes the space left after the last text.
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		// The view's own text first, then its children's, depth first; an empty TextView still
		// adds a space, which is why callers may collapse repeated spaces.
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The showing alert dialog with that title or message, or null. */
	static AlertDialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Either the title or the message may match; String.valueOf turns the CharSequence
			// into a String so equals can compare it.
			if (d instanceof AlertDialog && d.isShowing() && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
					|| text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) return (AlertDialog) d;
		}
		return null;
	}

	/** A finger moved across the window from (x0, y0) to (x1, y1) in 10 steps (a tap when both are the same). */
	static void swipe(Activity a, float x0, float y0, float x1, float y1) {
		View d = a.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// A tap sends only down and up at one point. A swipe sends ten moves, each i/10 of the way
		// and 20 ms apart, then up at 220 ms; e.g. from x 300 to 40 each step moves 26 px.
		int steps = x0 == x1 && y0 == y1 ? 0 : 10;
		for (int i = 1; i <= steps; i++) {
			d.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		d.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** Window position of a view's centre. */
	static int[] centre(View v) {
		int[] p = new int[2];
		v.getLocationInWindow(p);
		// Window position of the top-left corner plus half the size in each direction.
		return new int[]{p[0] + v.getWidth() / 2, p[1] + v.getHeight() / 2};
	}

	/**
	 * Runs the app for about {@code ms}, and lets {@code v} scroll as each drawn frame would: the host
	 * draws no frames, so computeScroll (called from draw on a device) is called here.
	 */
	static void frames(AppHost host, View v, long ms) {
		// One computeScroll for every 50 ms run, e.g. 400 ms gives eight calls; a time that isn't
		// a multiple of 50 is rounded up.
		for (long t = 0; t < ms; t += 50) {
			host.runFor(50);
			v.computeScroll();
		}
	}
}
