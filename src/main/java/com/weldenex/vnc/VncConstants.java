/*
 * Shared integer flags for enabled and disabled settings, plus a default mode and a 10000 ms
 * default timeout.
 */
package com.weldenex.vnc;

// Defines some hard-coded vncviewer settings
public class VncConstants {

	public static final Integer FLAG_ENABLED = 1;
	public static final Integer FLAG_DISABLED = 0;
	public static final Integer DEFAULT_MODE = 1;

	public static final Integer DEFAULT_TIMEOUT_MS = 10000;

}
