/*
 * Helpers that act as the user in Robolectric sign-in tests. They rewrite the stored account
 * through UserStorage on the Robolectric application, and they type into, read and click views and
 * dialog buttons. They also give a PatternView a one-finger touch sequence built from cell centres
 * that are read by reflection. waitFor lets the host settle in a polling loop until a condition
 * holds, and fails the test if it never does.
 */
package com.weldenex.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.weldenex.model.UserAccountInfo;
import com.weldenex.util.UserStorage;
import com.weldenex.view.PatternView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertTrue;

/** What a user does on the sign-in screens: types, taps, answers dialogs, draws patterns. */
final class Ui {

	static UserAccountInfo account() {
		return UserStorage.loadAccountInfo(RuntimeEnvironment.getApplication());
	}

	/** Stores a gesture for the remembered account, as SetGestureActivity does (here the cells' digits, which the screens also take). */
	static void gesture(String cells) {
		// Load, change, save: the rest of the stored account is written back as it was loaded.
		UserAccountInfo ai = account();
		ai.gesturePassword = cells;
		ai.hasGesturePassword = true;
		UserStorage.saveAccountInfo(RuntimeEnvironment.getApplication(), ai);
	}

	/** Runs what comes in while the clock stands (a picture, an answer), until {@code done} or ten seconds. */
	static void waitFor(com.weldenex.AppHost host, java.util.function.BooleanSupplier done) {
		// 200 rounds with a 50 ms sleep make the ten seconds, plus whatever settle takes. The
		// closing assert fails the test on a timeout.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			host.settle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		assertTrue(done.getAsBoolean());
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return String.valueOf(((android.widget.TextView) a.findViewById(id)).getText());
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** The dialog on screen, or null. */
	static AlertDialog dialog() {
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The list keeps dialogs in the order they were shown, so scanning from its end returns
		// the topmost one still showing. A showing dialog that is neither a ProgressDialog nor an
		// AlertDialog makes the cast throw.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && !(d instanceof android.app.ProgressDialog)) return (AlertDialog) d;
		}
		return null;
	}

	static void answer(int which) {
		assertTrue(dialog().getButton(which).performClick());
	}

	/** Draws through the cells numbered 1..9 (left to right, top to bottom) with one finger. */
	static void draw(PatternView v, int... cells) {
		long t = SystemClock.uptimeMillis();
		float x = 0, y = 0;
		for (int k = 0; k < cells.length; k++) {
			// Cell n sits at row (n-1)/3 and column (n-1)%3, so cell 5 gives [1][1] and cell 7
			// gives [2][0].
			Object cell = v.getCells()[(cells[k] - 1) / 3][(cells[k] - 1) % 3];
			x = coord(cell, "centerX");
			y = coord(cell, "centerY");
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// With no cells, only an ACTION_UP at (0, 0) is sent.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static float coord(Object cell, String name) {
		try {
			Field f = cell.getClass().getField(name);
			f.setAccessible(true);
			// getField sees only public fields, and the int value read here is widened to float.
			return f.getInt(cell);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
