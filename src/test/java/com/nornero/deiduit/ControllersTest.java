/*
 * Calls the login, registration and profile controllers directly against the running TestServer,
 * without screens. It checks both the returned DTOs and the static DaGame fields they change.
 * TestServer.get() runs once before the class so the server is up before any call. One test points
 * DaGame.urlServer at a closed port and restores it in finally, so later tests reach the server
 * again.
 */
package com.nornero.deiduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.nornero.deiduit.controllers.LoginController;
import com.nornero.deiduit.controllers.ProfiloController;
import com.nornero.deiduit.controllers.RegisterController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.LoginResultDTO;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The controllers with the real JSONParser against the game server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControllersTest {

	@BeforeClass
	public static void server() {
		TestServer.get();
	}

	@Test
	public void loginFillsDaGameAndWrongPasswordLeavesItUnchanged() throws Exception {
		// nanoTime modulo 100000 gives a suffix of up to five digits, and the registration below
		// must succeed, so the name has to be new.
		String user = "ctrl" + System.nanoTime() % 100000;
		LoginController login = new LoginController();
		assertEquals("000", new RegisterController(null).effettuaRegistrazione(user, "segreta1",
				user + "@example.org", "M", null, "it_IT", null, "1", "dev").getErrorCode());

		// Zeroed first, so a nonzero userid afterwards can only come from this login.
		DaGame.userid = 0;
		LoginResultDTO ok = login.effettuaLogin(user, "segreta1", "reg", "dev");
		assertEquals("000", ok.getErrorCode());
		assertNotEquals(0, DaGame.userid);
		assertEquals(user, DaGame.username);
		assertEquals(user + "@example.org", DaGame.email);

		long before = DaGame.userid;
		LoginResultDTO wrong = login.effettuaLogin(user, "sbagliata", "reg", "dev");
		assertNotEquals("000", wrong.getErrorCode());
		// A refused login must leave the session of the player logged in before untouched.
		assertEquals(before, DaGame.userid);
	}

	@Test
	public void unreachableServerThrowsACaughtException() throws Exception {
		String saved = DaGame.urlServer;
		// Nothing listens on loopback port 1, so the connection is refused.
		DaGame.urlServer = "http://127.0.0.1:1/srv/";
		try {
			new LoginController().effettuaLogin("x", "y", "reg", "dev");
			fail("no exception");
		} catch (IOException e) {
			// one of the four that the screens catch: all are IOExceptions, and the compiler
			// allows nothing else out of effettuaLogin
		} finally {
			DaGame.urlServer = saved;
		}
	}

	@Test
	public void refusedRematchUpdateReportsFalseAndKeepsTheSetting() throws Exception {
		// Set beforehand, so an unchanged 1 afterwards shows that the refused update did not touch
		// it.
		DaGame.rivincita = 1;
		// the server refuses the update for a player that it doesn't know
		assertFalse(new ProfiloController().aggiornaRivincita(-5L, 0));
		assertEquals(1, DaGame.rivincita);
	}
}
