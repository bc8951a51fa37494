/*
 * Translates Android KeyEvent key codes into the integer codes held in a fixed table. The table is
 * filled once in the static initializer and only read afterwards by mapKeyCode.
 */
package com.weldenex.util;

import android.view.KeyEvent;

import java.util.HashMap;

public class KeyCodeMapper {
    /**
     * Keys are KeyEvent constants. The map is written only in the static block below.
     */
    private final static HashMap<Integer, Integer> keyMap = new HashMap<Integer, Integer>();

    static {
        keyMap.put(KeyEvent.KEYCODE_FUNCTION, 0xffeb);
        // direction keys
        keyMap.put(KeyEvent.KEYCODE_HOME, 0xff50);
        keyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, 0xff51);
        keyMap.put(KeyEvent.KEYCODE_DPAD_UP, 0xff52);
        keyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, 0xff53);
        keyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, 0xff54);
        keyMap.put(KeyEvent.KEYCODE_PAGE_UP, 0xff55);
        keyMap.put(KeyEvent.KEYCODE_PAGE_DOWN, 0xff56);
        keyMap.put(KeyEvent.KEYCODE_MOVE_END, 0xff57);
        keyMap.put(KeyEvent.KEYCODE_INSERT, 0xff63);

        // misc keys
        keyMap.put(KeyEvent.KEYCODE_DEL, 0xff08);
        keyMap.put(KeyEvent.KEYCODE_FORWARD_DEL, 0xffff);
        keyMap.put(KeyEvent.KEYCODE_ESCAPE, 0xff1b);
        keyMap.put(KeyEvent.KEYCODE_ENTER, 0xff0d);
        keyMap.put(KeyEvent.KEYCODE_TAB, 0xff09);

        // BACK maps to the same value as DEL, so both keys produce an identical result.
        keyMap.put(KeyEvent.KEYCODE_BACK, 0xff08);
        // SPACE is the only entry whose value lies below 0xff00.
        keyMap.put(KeyEvent.KEYCODE_SPACE, 0x20);

        // function keys
        keyMap.put(KeyEvent.KEYCODE_F1, 0xffbe);
        keyMap.put(KeyEvent.KEYCODE_F2, 0xffbf);
        keyMap.put(KeyEvent.KEYCODE_F3, 0xffc0);
        keyMap.put(KeyEvent.KEYCODE_F4, 0xffc1);
        keyMap.put(KeyEvent.KEYCODE_F5, 0xffc2);
        keyMap.put(KeyEvent.KEYCODE_F6, 0xffc3);
        keyMap.put(KeyEvent.KEYCODE_F7, 0xffc4);
        keyMap.put(KeyEvent.KEYCODE_F8, 0xffc5);
        keyMap.put(KeyEvent.KEYCODE_F9, 0xffc6);
        keyMap.put(KeyEvent.KEYCODE_F10, 0xffc7);
        keyMap.put(KeyEvent.KEYCODE_F11, 0xffc8);
        keyMap.put(KeyEvent.KEYCODE_F12, 0xffc9);
    }

    public static int mapKeyCode(int androidKey) {
        Integer keysym = keyMap.get(androidKey);
        // A key missing from the table returns 0; KEYCODE_A, for example, is not mapped and gives
        // 0. Callers must treat 0 as meaning no mapping exists.
        return keysym == null ? 0 : keysym;
    }
}
