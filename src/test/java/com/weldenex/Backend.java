package com.weldenex;

import stubs.server.BackendServer;
import stubs.server.RfbServer;

import java.net.BindException;

/** The backend stand-in (and the bar host's desktop behind it), started once for every test. */
public final class Backend {

	private static BackendServer server;
	private static RfbServer rfb;

	public static synchronized BackendServer get() {
		if (server == null) {
			try {
				rfb = new RfbServer(RfbServer.DEFAULT_PORT);
				rfb.start();
				server = new BackendServer(8083);
				server.setRfbServer(rfb);
				server.start();
			} catch (BindException e) {
				throw new IllegalStateException("port 8083 or 5700 is taken: stop the other stand-in", e);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	public static synchronized RfbServer desktop() {
		get();
		return rfb;
	}
}
