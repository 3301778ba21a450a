/*
 * Drives sign-up, sign-in and password recovery end to end through Phone. Each test starts at the
 * splash from the launcher intent, walks through the intro to a screen, types into fields and
 * clicks, dismissing each error dialog before retrying. DaGame's static player fields are cleared
 * before each test and read afterwards to see who is logged in. relaunchEndsHome clears them again
 * and relaunches, so reaching home proves the stored session logs in by itself. The Facebook
 * properties one test sets are cleared after every test.
 */
package com.nornero.deiduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import com.groboot.pushapps.PushManager;
import com.nornero.deiduit.activities.IntroActivity;
import com.nornero.deiduit.activities.LoginActivity;
import com.nornero.deiduit.activities.MainActivity;
import com.nornero.deiduit.activities.RecuperaPasswordActivity;
import com.nornero.deiduit.activities.RegisterActivity;
import com.nornero.deiduit.activities.SplashScreenActivity;
import com.nornero.deiduit.controllers.LoginController;
import com.nornero.deiduit.model.DaGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2 to 5 and 8: a new player gets in from the launch, and the next launch logs in by itself. */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {

	private Phone phone;
	/**
	 * nanoTime modulo 10,000,000 gives a short name that differs between runs, such as "u4821937".
	 * The server refuses a taken username, as the "marco" step below relies on.
	 */
	private final String user = "u" + System.nanoTime() % 10000000;

	@Before
	public void setUp() {
		phone = new Phone();
		// Clears the player kept in DaGame so nothing from an earlier test in the same JVM counts
		// as logged in.
		Phone.newProcess();
	}

	@After
	public void tearDown() {
		// Only the Facebook test sets these, and clearing them keeps later tests from seeing a
		// Facebook identity.
		System.clearProperty("deiduit.facebook.id");
		System.clearProperty("deiduit.facebook.name");
	}

	/** From the launch to the intro, then to the screen behind the intro's button. */
	private void fromIntro(int button) {
		// launcher() builds the MAIN/LAUNCHER intent, so the splash starts as it would from the
		// home screen.
		phone.open(SplashScreenActivity.class, LaunchTest.launcher());
		phone.until(IntroActivity.class);
		phone.click(button);
	}

	private void dismiss(int message) {
		// untilDialog fails the test after its time limit if no dialog shows this text, so each
		// call also asserts that the message appeared.
		Dialog dialog = phone.untilDialog(phone.string(message));
		dialog.findViewById(R.id.dialogButtonOK).performClick();
	}

	private void relaunchEndsHome() {
		// The player is forgotten as in a fresh process, so only what the app stored can bring
		// them back, and reaching MainActivity shows the automatic login.
		Phone.newProcess();
		phone.open(SplashScreenActivity.class, LaunchTest.launcher());
		phone.until(MainActivity.class);
	}

	@Test
	public void registerChecksItsFieldsThenOpensHome() {
		fromIntro(R.id.lblIntroRegistrati);
		phone.until(RegisterActivity.class);
		// The checks fire in a fixed order: empty fields, bad mail, short password, then a taken
		// username. Each fix changes only the field behind the last message, so the next click
		// reaches the next check.
		phone.click(R.id.btnRegister);
		dismiss(R.string.regValorizzaCampi);
		phone.type(R.id.username, user);
		phone.type(R.id.password, "segreta1");
		phone.type(R.id.mail, "no-mail");
		phone.click(R.id.btnRegister);
		dismiss(R.string.regMailNonValida);
		phone.type(R.id.mail, user + "@example.org");
		phone.type(R.id.password, "corta");
		phone.click(R.id.btnRegister);
		dismiss(R.string.regPasswordCorta);
		phone.type(R.id.password, "segreta1");
		// "marco" has to exist on the server for this click to show the taken-username message.
		phone.type(R.id.username, "marco");
		phone.click(R.id.btnRegister);
		dismiss(R.string.regUsernamePresente);
		phone.type(R.id.username, user);
		phone.click(R.id.btnRegister);
		phone.until(MainActivity.class);
		assertEquals(user, DaGame.username);
	}

	/** Back from the running registration (first off its progress, then off the screen) leaves the player on the intro. */
	@Test
	public void leavingARunningRegistrationKeepsTheIntro() {
		fromIntro(R.id.lblIntroRegistrati);
		RegisterActivity register = phone.until(RegisterActivity.class);
		phone.type(R.id.username, "marco");
		phone.type(R.id.password, "segreta1");
		phone.type(R.id.mail, user + "@example.org");
		// performClick is used without Phone.click's tick, so the registration's progress dialog
		// is still the latest dialog when back is pressed on it.
		register.findViewById(R.id.btnRegister).performClick();
		ShadowDialog.getLatestDialog().onBackPressed();
		register.onBackPressed();
		// The screen is destroyed as the system would after back. drain then lets the pending
		// background task end and report to the dead screen, and the intro must still be in front.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(register);
		phone.drain();
		assertTrue(phone.screen instanceof IntroActivity);
	}

	@Test
	public void loginStoresTheSessionAndSendsThePushRegistration() throws Exception {
		fromIntro(R.id.lblIntroAccedi);
		phone.until(LoginActivity.class);
		phone.click(R.id.login);
		dismiss(R.string.campiMancanti);
		phone.type(R.id.editUsername, "elena");
		phone.type(R.id.editPassword, "sbagliata");
		phone.click(R.id.login);
		dismiss(R.string.loginCredenzialiErrate);
		phone.type(R.id.editPassword, "elena123");
		phone.click(R.id.login);
		phone.until(MainActivity.class);
		assertEquals("elena", DaGame.username);

		// A second login that passes null for the last two arguments must report the same
		// registration id, which shows that the screen's login sent the device's id.
		String registration = PushManager.getInstance(RuntimeEnvironment.getApplication()).getDeviceRegistrationId();
		assertTrue(registration.length() > 0);
		assertEquals(registration, new LoginController().effettuaLogin("elena", "elena123", null, null).getRegistrationId());

		relaunchEndsHome();
		assertEquals("elena", DaGame.username);
	}

	/** The stored password was changed elsewhere: the splash's login fails, and the new one typed here logs in. */
	@Test
	public void aStalePasswordStoredGivesWayToTheTypedOne() {
		// The session is written before the launch so the splash finds a stored username and
		// password and tries them first.
		RuntimeEnvironment.getApplication().getSharedPreferences("DEIDUIT_PREFS", 0).edit()
				.putString("USERNAME", "elena").putString("PASSWORD", "vecchia1").commit();
		fromIntro(R.id.lblIntroAccedi);
		phone.until(LoginActivity.class);
		phone.type(R.id.editUsername, "elena");
		phone.type(R.id.editPassword, "elena123");
		phone.click(R.id.login);
		phone.until(MainActivity.class);
		assertEquals("elena", DaGame.username);
	}

	@Test
	public void thePasswordShownByTheEyeStaysATextField() {
		phone.open(LoginActivity.class);
		// The eye is pressed twice, and after both presses the input type's class bits must still
		// be text.
		phone.click(R.id.layViewPassword);
		phone.click(R.id.layViewPassword);
		EditorInfo keyboard = new EditorInfo();
		phone.screen.findViewById(R.id.editPassword).onCreateInputConnection(keyboard);
		// TYPE_MASK_CLASS keeps only the class bits, so variation flags, such as a password
		// variation, do not affect the comparison.
		assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);
	}

	@Test
	public void facebookCreatesThePlayerOnceAndTheNextLaunchLogsInByIt() {
		// A fresh id on each run, so the first Facebook login has to create a new player.
		String fbid = String.valueOf(System.nanoTime());
		System.setProperty("deiduit.facebook.id", fbid);
		System.setProperty("deiduit.facebook.name", "Fb " + user);
		fromIntro(R.id.lblIntroAccedi);
		phone.until(LoginActivity.class);
		phone.click(R.id.fb);
		phone.until(MainActivity.class);
		long id = DaGame.userid;
		// The expected username is the Facebook name without its space: "Fb u123" must give
		// "Fbu123".
		assertEquals("Fb" + user, DaGame.username);

		relaunchEndsHome();
		// The same userid after the relaunch shows the stored Facebook id logged into the player
		// created above, not into a new one.
		assertEquals(id, DaGame.userid);
		assertEquals(fbid, DaGame.facebookId);
	}

	@Test
	public void passwordRecoveryGivesANewPasswordThatLogsIn() throws Exception {
		fromIntro(R.id.lblIntroAccedi);
		phone.until(LoginActivity.class);
		phone.click(R.id.lblRichiediPassword);
		phone.until(RecuperaPasswordActivity.class);
		phone.type(R.id.username, "matteo");
		phone.type(R.id.mail, "elena@example.com");
		phone.click(R.id.invia);
		dismiss(R.string.mexUsernameMailErrati);
		phone.type(R.id.mail, "matteo@example.com");
		phone.click(R.id.invia);
		phone.untilDialog(phone.string(R.string.mexNuovaPassword)).findViewById(R.id.dialogButtonOK).performClick();
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// The recovery flow leaves the new password on the clipboard, and it is read from there.
		String nuova = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		// The controller login with that password must return "000", the code that successful
		// calls give in these tests.
		assertEquals("000", new LoginController().effettuaLogin("matteo", nuova, null, null).getErrorCode());
	}
}
