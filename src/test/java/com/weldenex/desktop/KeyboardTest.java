/*
 * Tests the session's key input, checked through the key events the RfbServer records, written as
 * "+keysym" for a press and "-keysym" for a release. The first test drives the on-screen panel:
 * one-shot modifiers, the function keyboard, text typed into the assist field, shortcut
 * combinations and the rotate button. The second sends hardware key codes, with and without Shift,
 * to the activity. keys() waits for a given number of events and then clears them, so each check
 * sees only the events of its own step.
 */
package com.weldenex.desktop;

import android.content.pm.ActivityInfo;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.Backend;
import com.weldenex.vnc.VncCanvasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 5: the keyboard panel; then the rule that maps the phone's keys to the host's keys. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

	/**
	 * Key symbol values for the modifier keys, as carried in RFB key events.
	 */
	private static final int CTRL = 0xffe3, ALT = 0xffe9, SHIFT = 0xffe1, SUPER = 0xffeb;

	private final AppHost host = new AppHost();

	/** The host's key events since the last clear, as "+keysym" (down) and "-keysym" (up), hex. */
	private String keys(int count) {
		// Waits for at least count key events, then reports all of them, so extra ones show up in
		// the mismatch.
		Desktop.await(host, "key", count);
		StringBuilder sb = new StringBuilder();
		for (stubs.server.RfbServer.Event e : Desktop.events("key")) sb.append(e.down ? '+' : '-').append(Integer.toHexString(e.keysym)).append(' ');
		// Clearing here makes each call start from an empty list.
		Backend.desktop().clearEvents();
		return sb.toString().trim();
	}

	/**
	 * Takes pairs of (pressed flag, keysym); a positive flag gives '+'. For example, k(1, CTRL, 0,
	 * CTRL) gives "+ffe3 -ffe3".
	 */
	private static String k(int... keysyms) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keysyms.length; i += 2) sb.append(keysyms[i] > 0 ? '+' : '-').append(Integer.toHexString(keysyms[i + 1])).append(' ');
		return sb.toString().trim();
	}

	/** Touches the key with this label on the panel's keyboard. */
	private void touchKey(VncCanvasActivity s, String label) {
		// Fails with AssertionError when no key on the current keyboard has this label.
		KeyboardView view = (KeyboardView) s.findViewById(R.id.kbv_keyboard_kv);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		for (Keyboard.Key key : view.getKeyboard().getKeys()) {
			if (label.contentEquals(key.label)) {
				// Aims at the key's centre in window coordinates: the view's window position plus
				// its padding plus the key's offset and half its size. A key at x 40 with width
				// 60, in a view at 0 with no padding, is touched at x 70.
				float x = at[0] + view.getPaddingLeft() + key.x + key.width / 2f, y = at[1] + view.getPaddingTop() + key.y + key.height / 2f;
				Desktop.touch(host, s, 0, MotionEvent.ACTION_DOWN, x, y);
				// The finger is lifted 50 ms after it goes down.
				Desktop.touch(host, s, 50, MotionEvent.ACTION_UP, x, y);
				return;
			}
		}
		throw new AssertionError("no key " + label);
	}

	@Test
	public void panelSendsKeysWithModifiersCombinationsAndText() {
		VncCanvasActivity s = Desktop.session(host, 1);
		Backend.desktop().clearEvents();
		// Opens the keyboard panel.
		s.findViewById(R.id.kbv_keyboard_toogle_iv).performClick();
		host.settle();
		CheckBox ctrl = (CheckBox) s.findViewById(R.id.kbv_ctrl_cb);
		// Ctrl is pressed before any key; the expected events show it wrapped around the next
		// key's press and release.
		ctrl.performClick();
		host.runFor(200);
		touchKey(s, "c");
		// After that key the Ctrl box must be unchecked again, so the modifier applies to one key
		// only.
		assertEquals(k(1, CTRL, 1, 'c', 0, 'c', 0, CTRL), keys(4));
		assertFalse(ctrl.isChecked());

		// Alt with a key of the function keyboard
		s.findViewById(R.id.kbv_alt_cb).performClick();
		// Alt is checked, then kbv_more_cb switches the panel to the keyboard that has the F keys.
		s.findViewById(R.id.kbv_more_cb).performClick();
		host.runFor(200);
		touchKey(s, "F4");
		assertEquals(k(1, ALT, 1, 0xffc1, 0, 0xffc1, 0, ALT), keys(4));

		// typed text goes as keys; a deletion as one BackSpace press
		EditText input = (EditText) s.findViewById(R.id.kbv_assist_textInput);
		// Appending text sends each character as a press and a release; an upper-case letter goes
		// as its own keysym with no Shift around it.
		input.append("Ok");
		assertEquals(k(1, 'O', 0, 'O', 1, 'k', 0, 'k'), keys(4));
		// A delete key on the field sends a single BackSpace press and release, not one per
		// character.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		assertEquals(k(1, 0xff08, 0, 0xff08), keys(2));

		// the shortcut panel's combination keys
		s.findViewById(R.id.kbv_hide_keyboard_iv).performClick();
		// Opens the shortcut panel after hiding the keyboard; it is opened again before the second
		// combination.
		s.findViewById(R.id.kbv_convenient_imv).performClick();
		host.runFor(200);
		AppHost.click(Desktop.find(s, "Ctrl+Alt+Del"));
		// Both modifiers are held (Alt, then Ctrl), the key is pressed and released, then Alt and
		// Ctrl are released in that same order.
		assertEquals(k(1, ALT, 1, CTRL, 1, 0xffff, 0, 0xffff, 0, ALT, 0, CTRL), keys(6));
		s.findViewById(R.id.kbv_convenient_imv).performClick();
		host.runFor(200);
		// Win+D gives the Super modifier around the key 'd'.
		AppHost.click(Desktop.find(s, "Win+D"));
		assertEquals(k(1, SUPER, 1, 'd', 0, 'd', 0, SUPER), keys(4));

		// the rotate button turns the screen the other way
		s.findViewById(R.id.kbv_turn_and_lock_screen).performClick();
		// Only the orientation requested after the click is checked.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, s.getRequestedOrientation());
	}

	@Test
	public void phoneKeysMapToTheHostsKeys() {
		VncCanvasActivity s = Desktop.session(host, 1);
		Backend.desktop().clearEvents();
		// Each case is {key code, meta state, expected keysym}; a meta state of 1 is
		// META_SHIFT_ON, which makes the session wrap the key in Shift.
		int[][] cases = {{KeyEvent.KEYCODE_F5, 0, 0xffc2}, {KeyEvent.KEYCODE_DPAD_LEFT, 0, 0xff51}, {KeyEvent.KEYCODE_ENTER, 0, 0xff0d},
				{KeyEvent.KEYCODE_DEL, 0, 0xff08}, {KeyEvent.KEYCODE_FORWARD_DEL, 0, 0xffff}, {KeyEvent.KEYCODE_ESCAPE, 0, 0xff1b},
				{KeyEvent.KEYCODE_7, 0, '7'}, {KeyEvent.KEYCODE_A, 1, 'A'}};
		for (int[] c : cases) {
			// The KeyEvent arguments are down time, event time, action, code, repeat count and
			// meta state.
			s.onKeyDown(c[0], new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, c[0], 0, c[1]));
			s.onKeyUp(c[0], new KeyEvent(0, 0, KeyEvent.ACTION_UP, c[0], 0, c[1]));
			// Without Shift two events are expected (press and release of the keysym); with it
			// four, with Shift pressed first and released last.
			assertEquals(c[1] == 0 ? k(1, c[2], 0, c[2]) : k(1, SHIFT, 1, c[2], 0, c[2], 0, SHIFT), keys(c[1] == 0 ? 2 : 4));
		}
		// a key the host has no keysym for is left to the phone
		assertFalse(s.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}
}
