/*
 * Checks the two pointer modes picked from a session's touch-mode menu. In cursor mode, a drag
 * moves a visible cursor and a tap clicks under it. With the on-screen mouse, its left and right
 * buttons press at its tip, and dragging its middle moves it without scrolling the zoomed picture.
 * choose opens the menu and picks an option, and each pick must be stored in the settings as touch
 * mode 2 or 3. The expected remote points come from corner, which maps the top-left of the cursor
 * or mouse through Desktop.remote.
 */
package com.weldenex.desktop;

import android.view.View;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.Backend;
import com.weldenex.dialog.TouchModeDialog;
import com.weldenex.vnc.VncCanvasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.weldenex.desktop.Desktop.at;
import static org.junit.Assert.assertEquals;

/** Job 4: cursor mode and the on-screen mouse, chosen in the touch-mode menu and kept in the settings. */
@RunWith(RobolectricTestRunner.class)
public class MouseModesTest {

	private final AppHost host = new AppHost();

	/**
	 * Opens the menu through its icon and settles so the dialog exists before it is looked up. It
	 * then clicks the option and runs 500 so the mode change applies.
	 */
	private void choose(VncCanvasActivity s, int option) {
		s.findViewById(R.id.kbv_touch_type_menu_iv).performClick();
		host.settle();
		Desktop.dialog(TouchModeDialog.class).findViewById(option).performClick();
		host.runFor(500);
	}

	/** The remote point under the view's top-left corner. */
	private static int[] corner(VncCanvasActivity s, View v) {
		// Adds the translation because the cursor and mouse are moved by translation, so left and
		// top alone would give only their laid-out place.
		return Desktop.remote(s, v.getLeft() + v.getTranslationX(), v.getTop() + v.getTranslationY());
	}

	@Test
	public void cursorModeAndOnScreenMouseClickWhereTheyPoint() {
		VncCanvasActivity s = Desktop.session(host, 1);
		View cursor = s.findViewById(R.id.mouse_cursor);

		// cursor mode: the finger moves the cursor, a tap clicks under the cursor
		choose(s, R.id.touch_type_cursor_tv);
		assertEquals(2, Desktop.settings().getVncTouchMode());
		assertEquals(View.VISIBLE, cursor.getVisibility());
		Desktop.touch(host, s, 0, ACTION_DOWN, 100, 150);
		for (int i = 1; i <= 5; i++) Desktop.touch(host, s, 30, ACTION_MOVE, 100 + 10 * i, 150 + 40 * i);
		Desktop.touch(host, s, 300, ACTION_MOVE, 150, 350); // the finger rests before it lifts: no glide
		Desktop.touch(host, s, 20, ACTION_UP, 150, 350);
		host.runFor(500);
		// The cursor moved by the finger's travel, not to the finger. The finger went from
		// (100,150) to (150,350), which gives a translation of (50,200).
		assertEquals(new android.graphics.PointF(50, 200), new android.graphics.PointF(cursor.getTranslationX(), cursor.getTranslationY()));
		int[] point = corner(s, cursor);
		Backend.desktop().clearEvents();
		// The tap at (250,300) is away from the cursor, yet the expected presses are at the
		// cursor's point: button 1 down, then all buttons up.
		Desktop.tap(host, s, 250, 300);
		Desktop.pointers(host, at(point, 1), at(point, 0));

		// the on-screen mouse (on a zoomed picture): its buttons press at its tip, the middle drags it
		// along and leaves the view where it was
		Desktop.pinch(host, s);
		View canvas = s.findViewById(R.id.vnc_canvas);
		int scrollX = canvas.getScrollX(), scrollY = canvas.getScrollY();
		choose(s, R.id.touch_type_touch_cursor_tv);
		assertEquals(3, Desktop.settings().getVncTouchMode());
		View mouse = s.findViewById(R.id.mouse);
		assertEquals(View.VISIBLE, mouse.getVisibility());
		assertEquals(View.INVISIBLE, cursor.getVisibility());
		float[] left = middle(s.findViewById(R.id.mouse_left)), right = middle(s.findViewById(R.id.mouse_right));
		float[] center = middle(s.findViewById(R.id.mouse_center));
		Desktop.touch(host, s, 0, ACTION_DOWN, center[0], center[1]);
		Desktop.touch(host, s, 50, ACTION_MOVE, center[0] - 20, center[1] - 30);
		Desktop.touch(host, s, 50, ACTION_UP, center[0] - 20, center[1] - 30);
		// Compares both scroll values as one string, so a failure shows both.
		assertEquals(scrollX + "," + scrollY, canvas.getScrollX() + "," + canvas.getScrollY());
		point = corner(s, mouse);
		Backend.desktop().clearEvents();
		// Offsets the button touches by the same (-20,-30) the mouse was dragged, because the
		// middles were measured before the drag.
		Desktop.touch(host, s, 0, ACTION_DOWN, left[0] - 20, left[1] - 30);
		Desktop.touch(host, s, 100, ACTION_UP, left[0] - 20, left[1] - 30);
		Desktop.touch(host, s, 100, ACTION_DOWN, right[0] - 20, right[1] - 30);
		Desktop.touch(host, s, 100, ACTION_UP, right[0] - 20, right[1] - 30);
		// Expected: a left press (1) and release, then a right press (4) and release, all at the
		// mouse's tip.
		Desktop.pointers(host, at(point, 1), at(point, 0), at(point, 4), at(point, 0));
	}

	/** The window point at the middle of a view. */
	private static float[] middle(View v) {
		// getLocationInWindow gives the view's top-left in window coordinates, and half the width
		// and height are added to it. For example, a view at (40,600) that is 80 by 60 gives
		// (80,630).
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return new float[] {at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
	}
}
