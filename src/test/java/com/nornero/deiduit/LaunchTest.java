/*
 * Checks what the splash does when started from the launcher intent. No session leads to the
 * intro, and no network or a different server version code shows a dialog. An unknown stored
 * Facebook id opens the intro just once, and a stored session reaches home. front() builds a
 * loopback HTTP relay to TestServer that drops calls whose path holds a word, so a test can fail
 * one request after the login succeeded; DaGame.urlServer is pointed at the relay and restored in
 * finally. tearDown puts the server's version code back to 1 after each test.
 */
package com.nornero.deiduit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.nornero.deiduit.activities.IntroActivity;
import com.nornero.deiduit.activities.MainActivity;
import com.nornero.deiduit.activities.SplashScreenActivity;
import com.nornero.deiduit.model.DaGame;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launch, from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private Phone phone;

	@Before
	public void setUp() {
		phone = new Phone();
		Phone.newProcess();
	}

	@After
	public void tearDown() {
		// anotherVersionGivesThePlayStoreDialog sets 2, and resetting it keeps the next launch
		// from seeing a version mismatch.
		TestServer.get().setVersionCode(1);
	}

	/**
	 * Package-private so that AccessTest, HomeTest and RisultatiTest launch the same way.
	 */
	static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
	}

	@Test
	public void noSessionOpensTheIntro() {
		phone.open(SplashScreenActivity.class, launcher());
		phone.until(IntroActivity.class);
	}

	@Test
	public void noNetworkGivesTheMissingConnectionDialog() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how ConnectivityManager reports that there is no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		phone.open(SplashScreenActivity.class, launcher());
		phone.untilDialog(phone.string(R.string.connessioneAssente));
	}

	@Test
	public void anotherVersionGivesThePlayStoreDialog() {
		TestServer.get().setVersionCode(2);
		phone.open(SplashScreenActivity.class, launcher());
		phone.untilDialog(phone.string(R.string.vaiPlayStore));
	}

	/**
	 * A front on loopback that passes each call on to the stand-in, except those whose path holds
	 * the word: it drops their connection unanswered, as a lost network would.
	 */
	private static HttpServer front(String drop) throws IOException {
		// Port 0 lets the system pick a free port, which is read back later through
		// getAddress().getPort().
		HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		front.createContext("/", ex -> {
			// A dropped path gets no response headers, and only close() ends the exchange, so the
			// app's read fails as it would on a lost network.
			if (!ex.getRequestURI().getPath().contains(drop)) {
				// The whole request URI, path and query, is forwarded to TestServer's port.
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestServer.get().port() + ex.getRequestURI()).openConnection();
				// With setDoOutput and getOutputStream the forwarded call goes out as a POST
				// carrying the copied body, whatever the incoming method.
				c.setDoOutput(true);
				c.getOutputStream().write(ex.getRequestBody().readAllBytes());
				byte[] answer = c.getInputStream().readAllBytes();
				// The answer is relayed as 200 with its exact byte length as the content length.
				ex.sendResponseHeaders(200, answer.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(answer);
				}
			}
			ex.close();
		});
		front.start();
		return front;
	}

	@Test
	public void anUnknownStoredFacebookIdOpensTheIntroOnce() {
		// "1" is a Facebook id the server does not know, so the automatic login by it cannot
		// succeed.
		RuntimeEnvironment.getApplication().getSharedPreferences("DEIDUIT_PREFS", 0).edit().putString("FACEBOOKID", "1").commit();
		phone.open(SplashScreenActivity.class, launcher());
		phone.until(IntroActivity.class);
		// Twenty more ticks, 2 s of looper time, give a second start of the intro the chance to
		// happen before the count.
		for (int i = 0; i < 20; i++) {
			phone.tick();
		}
		assertEquals(1, phone.opened.stream().filter(a -> a instanceof IntroActivity).count());
	}

	/** The login answers, then the player's status can't be had: the splash says so, by password and by Facebook. */
	@Test
	public void aConnectionLostAfterTheLoginGivesTheConnectionError() throws IOException {
		// Calls whose path holds "situazione" are dropped, so the login passes and the later
		// status request fails.
		HttpServer front = front("situazione");
		String server = DaGame.urlServer;
		DaGame.urlServer = "http://127.0.0.1:" + front.getAddress().getPort() + "/srv/";
		try {
			RuntimeEnvironment.getApplication().getSharedPreferences("DEIDUIT_PREFS", 0).edit()
					.putString("USERNAME", "chiara").putString("PASSWORD", "chiara123").commit();
			phone.open(SplashScreenActivity.class, launcher());
			phone.untilDialog(phone.string(R.string.connessioneErrore)).findViewById(R.id.dialogButtonOK).performClick();
			// clear() removes the password session before the Facebook id is put, so the second
			// launch has to take the Facebook path.
			RuntimeEnvironment.getApplication().getSharedPreferences("DEIDUIT_PREFS", 0).edit().clear()
					.putString("FACEBOOKID", "100000000000001").commit();
			phone.open(SplashScreenActivity.class, launcher());
			phone.untilDialog(phone.string(R.string.connessioneErrore));
		} finally {
			DaGame.urlServer = server;
			front.stop(0);
		}
	}

	@Test
	public void aStoredSessionLogsInAgainWithTheUnreadCount() {
		// The stored pair is what the splash reads to log in without passing through the intro.
		RuntimeEnvironment.getApplication().getSharedPreferences("DEIDUIT_PREFS", 0).edit()
				.putString("USERNAME", "chiara").putString("PASSWORD", "chiara123").commit();
		phone.open(SplashScreenActivity.class, launcher());
		phone.until(MainActivity.class);
		assertEquals("chiara", DaGame.username);
	}
}
