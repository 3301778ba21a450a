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
		TestServer.get().setVersionCode(1);
	}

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

	@Test
	public void aStoredSessionLogsInAgainWithTheUnreadCount() {
		RuntimeEnvironment.getApplication().getSharedPreferences("DEIDUIT_PREFS", 0).edit()
				.putString("USERNAME", "chiara").putString("PASSWORD", "chiara123").commit();
		phone.open(SplashScreenActivity.class, launcher());
		phone.until(MainActivity.class);
		assertEquals("chiara", DaGame.username);
	}
}
