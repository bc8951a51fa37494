/*
 * Tests how touch mode turns gestures into the events the RFB server records. A tap clicks. A long
 * press sends the phone's clipboard and then a right click. A hold soon after a tap drags with the
 * left button. A tremble within the slop still counts as a long press. The third test checks that
 * two fingers moving together turn the wheel, a pinch scales the canvas image matrix, a pan and a
 * fling move the scroll, and a tap after zoom and pan still maps to the point Desktop.remote
 * gives. Events are cleared before each gesture so each expected list starts at that gesture.
 */
package com.weldenex.desktop;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.Backend;
import com.weldenex.vnc.VncCanvasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.server.RfbServer;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static com.weldenex.desktop.Desktop.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 3: touch mode, and the rules that turn a touch into a remote point, a wheel turn or a view move. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {

	/**
	 * Builds the action for a second pointer going down. Pointer index 1 is shifted into the index
	 * bits and combined with ACTION_POINTER_DOWN, which is how MotionEvent encodes multi-touch
	 * actions.
	 */
	private static final int SECOND = ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	/**
	 * Uses the same encoding for the second pointer lifting.
	 */
	private static final int SECOND_UP = ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

	private final AppHost host = new AppHost();

	@Test
	public void tapClicksLongPressRightClicksHoldAfterTapDrags() {
		VncCanvasActivity s = Desktop.session(host, 1);
		// Computes the expected remote point before the tap, while the view is still unmoved.
		int[] p = Desktop.remote(s, 220, 250);
		Backend.desktop().clearEvents();
		Desktop.tap(host, s, 220, 250);
		// Button mask 1 is the left button. The expected pair is a press and then a release at the
		// mapped point.
		Desktop.pointers(host, at(p, 1), at(p, 0));

		// long press: the phone's clipboard goes over first, then the right button
		((ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", "from phone"));
		host.runFor(3000); // past the time in which a hold after the tap would drag
		Backend.desktop().clearEvents();
		Desktop.touch(host, s, 0, ACTION_DOWN, 220, 250);
		Desktop.touch(host, s, 800, ACTION_UP, 220, 250);
		// Waits for two pointer events, which come after the cut-text event.
		Desktop.await(host, "pointer", 2);
		// The cut-text event must come first, and the right button uses mask 4.
		assertEquals("[cuttext \"from phone\", pointer x=" + p[0] + " y=" + p[1] + " buttons=4, pointer x=" + p[0] + " y=" + p[1] + " buttons=0]",
				Backend.desktop().getEvents().toString());

		// a hold soon after a tap is a drag with the left button down, released where the finger lifts
		Desktop.tap(host, s, 150, 250);
		// Clears after the first tap so only the hold-drag's events are compared.
		Backend.desktop().clearEvents();
		Desktop.touch(host, s, 0, ACTION_DOWN, 150, 250);
		// Holds for 800 before moving. The moves then drag with the left button down.
		Desktop.touch(host, s, 800, ACTION_MOVE, 170, 260);
		Desktop.touch(host, s, 100, ACTION_MOVE, 190, 270);
		Desktop.touch(host, s, 300, ACTION_UP, 190, 270);
		// Maps each expected point at its own finger position. The release is expected where the
		// finger lifts.
		Desktop.pointers(host, at(Desktop.remote(s, 150, 250), 1), at(Desktop.remote(s, 170, 260), 1),
				at(Desktop.remote(s, 190, 270), 0));
	}

	/** A finger held still but for a tremble within the touch slop right-clicks where it went down. */
	@Test
	public void longPressWithATrembleRightClicksWhereTheFingerWentDown() {
		VncCanvasActivity s = Desktop.session(host, 1);
		int[] p = Desktop.remote(s, 220, 250);
		Backend.desktop().clearEvents();
		Desktop.touch(host, s, 0, ACTION_DOWN, 220, 250);
		// A 6-pixel sideways move still counts as a long press. The right click therefore lands at
		// the down point (220,250), not at (226,250).
		Desktop.touch(host, s, 100, ACTION_MOVE, 226, 250);
		Desktop.touch(host, s, 700, ACTION_UP, 226, 250);
		Desktop.pointers(host, at(p, 4), at(p, 0));
	}

	@Test
	public void pinchPanFlingAndWheelKeepTouchesOnThePointDrawnUnderThem() {
		VncCanvasActivity s = Desktop.session(host, 1);
		ImageView canvas = (ImageView) s.findViewById(R.id.vnc_canvas);
		// two fingers moving up together turn the wheel down (at the first finger's point), then back up
		Backend.desktop().clearEvents();
		Desktop.touch(host, s, 0, ACTION_DOWN, 130, 250);
		Desktop.touch(host, s, 0, SECOND, 130, 250, 190, 250);
		// Moves both fingers up from 250 to 200 in steps of 10, then back down to 250 in steps of
		// 10.
		for (int y = 240; y >= 200; y -= 10) Desktop.touch(host, s, 200, ACTION_MOVE, 130, y, 190, y);
		for (int y = 210; y <= 250; y += 10) Desktop.touch(host, s, 200, ACTION_MOVE, 130, y, 190, y);
		Desktop.touch(host, s, 300, SECOND_UP, 130, 250, 190, 250);
		Desktop.touch(host, s, 0, ACTION_UP, 130, 250);
		List<RfbServer.Event> wheel = Desktop.await(host, "pointer", 4);
		// The first wheel event uses mask 16 followed by a release, and the last pair uses mask 8
		// followed by a release.
		assertEquals(16, wheel.get(0).buttons);
		assertEquals(0, wheel.get(1).buttons);
		assertEquals(8, wheel.get(wheel.size() - 2).buttons);
		assertEquals(0, wheel.get(wheel.size() - 1).buttons);
		// Only x is checked, against the first finger's column at 130.
		assertEquals(Desktop.remote(s, 130, 220)[0], wheel.get(0).x);

		// pinch: the fingers move apart, the picture grows
		float before = scale(canvas);
		Desktop.pinch(host, s);
		// The pinch must grow the horizontal scale by more than 20 percent.
		assertTrue(scale(canvas) > before * 1.2f);

		// pan: the finger drags the picture along
		int scrollX = canvas.getScrollX();
		Desktop.touch(host, s, 0, ACTION_DOWN, 200, 250);
		for (int x = 180; x >= 100; x -= 20) Desktop.touch(host, s, 100, ACTION_MOVE, x, 250);
		Desktop.touch(host, s, 300, ACTION_UP, 100, 250);
		// Dragging left from 200 to 100 must raise scrollX.
		assertTrue(canvas.getScrollX() > scrollX);

		// a touch still lands on the remote point drawn under it (within the rounding of a pixel)
		Backend.desktop().clearEvents();
		int[] p = Desktop.remote(s, 100, 200);
		Desktop.tap(host, s, 100, 200);
		Desktop.pointers(host, at(p, 1), at(p, 0));

		// fling: the picture goes on moving after the finger has left
		scrollX = canvas.getScrollX();
		Desktop.touch(host, s, 0, ACTION_DOWN, 100, 250);
		// Moves right by 10 every 20, fast enough for the lift to start a fling.
		for (int x = 110; x <= 140; x += 10) Desktop.touch(host, s, 20, ACTION_MOVE, x, 250);
		Desktop.touch(host, s, 20, ACTION_UP, 150, 250);
		int afterLift = canvas.getScrollX();
		host.runFor(500);
		// The scroll dropped during the drag and must keep dropping in the 500 after the lift. The
		// message shows all three values.
		assertTrue(scrollX + " " + afterLift + " " + canvas.getScrollX(), canvas.getScrollX() < afterLift && afterLift < scrollX);
	}

	private static float scale(ImageView canvas) {
		float[] v = new float[9];
		// getValues fills the 3x3 matrix row by row, and MSCALE_X picks out the horizontal scale.
		canvas.getImageMatrix().getValues(v);
		return v[Matrix.MSCALE_X];
	}
}
