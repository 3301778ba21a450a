package com.nornero.deiduit;

import stub.server.GameServer;

/**
 * Starts the game server's stand-in once, on a free loopback port, and points the app's
 * deiduit.server setting at it before DaGame reads it.
 */
public final class TestServer {

	private static GameServer server;

	private TestServer() {
	}

	public static synchronized GameServer get() {
		if (server == null) {
			try {
				server = GameServer.start(Integer.getInteger("deiduit.port", 0));
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("deiduit.server", "http://127.0.0.1:" + server.port());
		}
		return server;
	}
}
