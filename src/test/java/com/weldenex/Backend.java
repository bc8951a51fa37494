/*
 * Keeps one BackendServer on port 8083 and one RfbServer, started lazily by get() and shared by
 * every later call in the same class loader. Tests reach the desktop server through desktop() and
 * read or edit the backend's JSON data through host(). Robolectric sandboxes load their own copy
 * of this class, so a running copy publishes its stop() in the JVM-wide system properties. The
 * next copy can then free the ports before binding them itself.
 */
package com.weldenex;

import stubs.server.BackendServer;
import stubs.server.RfbServer;

import java.net.BindException;

/** The backend stand-in (and the bar host's desktop behind it), started once for every test. */
public final class Backend {

	/** Where the running stand-in leaves its stop, for a Robolectric sandbox of another class loader. */
	private static final String STOP = "stubs.server.stop";

	private static BackendServer server;
	private static RfbServer rfb;

	public static synchronized BackendServer get() {
		if (server == null) {
			// another sandbox (other graphics mode) has its own copy of this class and holds the ports
			Object other = System.getProperties().get(STOP);
			// Runs whichever copy last published a stop, so that its servers release the ports
			// before these are bound.
			if (other instanceof Runnable) ((Runnable) other).run();
			try {
				// The RFB server is created and started first so it can be handed to the backend
				// before the backend starts.
				rfb = new RfbServer(RfbServer.DEFAULT_PORT);
				rfb.start();
				server = new BackendServer(8083);
				server.setRfbServer(rfb);
				server.start();
				// Published only after both servers have started, so a later copy of this class
				// stops these servers and not older ones.
				System.getProperties().put(STOP, (Runnable) Backend::stop);
			} catch (BindException e) {
				throw new IllegalStateException("port 8083 or 5700 is taken: stop the other stand-in", e);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	private static synchronized void stop() {
		server.stop();
		rfb.stop();
		server = null;
		rfb = null;
	}

	/**
	 * A new process of the app has not asked the server time yet: the stand-in, which tells its
	 * callers apart by address only, forgets that the last one did.
	 */
	static synchronized void newProcess() throws ReflectiveOperationException {
		// Before the first get() no server exists, so there is no record of callers to forget.
		if (server == null) return;
		java.lang.reflect.Field synced = BackendServer.class.getDeclaredField("synced");
		synced.setAccessible(true);
		synchronized (server) {
			((java.util.Set<?>) synced.get(server)).clear();
		}
	}

	/** A host of the stand-in's data (live: changes are seen by the next call). */
	public static com.google.gson.JsonObject host(String flag) {
		// get() makes sure the servers run, then every bar's hosts are scanned and the first whose
		// flag matches is returned; an unknown flag fails the test with the flag as its message.
		for (com.google.gson.JsonElement b : get().data().getAsJsonArray("bars")) {
			for (com.google.gson.JsonElement h : b.getAsJsonObject().getAsJsonArray("hosts")) {
				if (h.getAsJsonObject().get("flag").getAsString().equals(flag)) return h.getAsJsonObject();
			}
		}
		throw new AssertionError(flag);
	}

	public static synchronized RfbServer desktop() {
		get();
		return rfb;
	}
}
