/*
 * Checks the home screen and its drawer after an automatic login. setUp stores luca's credentials,
 * launches from the launcher intent and waits for MainActivity. One test changes the server's data
 * through controllers, sending a message to the player and adding coins. It then reopens home
 * until the unread count rises and reads the visible texts. The other test clicks each drawer row
 * in turn and waits for the matching screen. It then opens Help from the chat screen's menu and
 * checks that back returns to chat and that DaGame.classeHelp records the caller.
 */
package com.nornero.deiduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.nornero.deiduit.activities.AvversariActivity;
import com.nornero.deiduit.activities.ChatActivity;
import com.nornero.deiduit.activities.ClassificaActivity;
import com.nornero.deiduit.activities.HelpActivity;
import com.nornero.deiduit.activities.MainActivity;
import com.nornero.deiduit.activities.NegozioActivity;
import com.nornero.deiduit.activities.ObiettiviActivity;
import com.nornero.deiduit.activities.ProfiloActivity;
import com.nornero.deiduit.activities.RicercaUtentiChatActivity;
import com.nornero.deiduit.activities.SfideActivity;
import com.nornero.deiduit.activities.SplashScreenActivity;
import com.nornero.deiduit.activities.TorneiActivity;
import com.nornero.deiduit.controllers.ConversazioneController;
import com.nornero.deiduit.controllers.NegozioController;
import com.nornero.deiduit.model.DaGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Jobs 6 and 7: home shows what the server holds; the drawer and Help reach every screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private Phone phone;

	/** Luca's session is stored: the launch logs him in and opens home. */
	@Before
	public void setUp() {
		phone = new Phone();
		Phone.newProcess();
		RuntimeEnvironment.getApplication().getSharedPreferences("DEIDUIT_PREFS", 0).edit()
				.putString("USERNAME", "luca").putString("PASSWORD", "luca123").commit();
		phone.open(SplashScreenActivity.class, LaunchTest.launcher());
		phone.until(MainActivity.class);
	}

	@Test
	public void homeRefreshesTheStatusFromTheServer() throws Exception {
		// Read before the message is sent, so the expected count is the previous one plus one; for
		// example, 2 unread before means 3 are expected.
		long before = DaGame.nuoviMessaggi;
		// Id 4 is used as a seeded sender, and the message goes from it to the logged-in player.
		long sofia = 4; // the fourth of the stand-in's seed players
		new ConversazioneController().inviaMessaggio(sofia, DaGame.userid, "ciao luca");
		new NegozioController().aggiornaCoins(DaGame.userid, 3);
		// DaGame.coins still holds the value from the launch, so the expected total is that value
		// plus the 3 just added.
		long coins = DaGame.coins + 3;

		phone.open(MainActivity.class);
		// Waits on DaGame rather than on the views, because the refresh writes the count there,
		// and the texts are read only after it has changed.
		phone.until("the status", () -> DaGame.nuoviMessaggi == before + 1);
		String shown = phone.describe();
		// The shown texts are the assertion message, so a failure prints what the screen
		// displayed.
		assertTrue(shown, shown.contains(phone.string(R.string.homeLblMonete) + ": " + coins));
		assertTrue(shown, shown.contains(phone.string(R.string.homeLblMessaggi) + ": " + (before + 1)));
		assertTrue(shown, shown.contains(phone.string(R.string.homeLblLivello) + " " + DaGame.livello));
	}

	private void drawer(int position) {
		AppCompatActivity screen = (AppCompatActivity) phone.screen;
		// The drawer's list sits in the fragment's view and is reached through the support
		// fragment manager.
		ListView items = (ListView) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer)
				.getView().findViewById(R.id.lisDrawer);
		// The row's view, position and id are all given as the position.
		items.performItemClick(items.getChildAt(position), position, position);
	}

	@Test
	public void theDrawerOpensEachScreenAndHelpComesBack() {
		Class<?>[] screens = { MainActivity.class, AvversariActivity.class, SfideActivity.class, TorneiActivity.class,
				ClassificaActivity.class, ObiettiviActivity.class, ChatActivity.class, RicercaUtentiChatActivity.class,
				NegozioActivity.class, ProfiloActivity.class };
		for (int position = 0; position < screens.length; position++) {
			// Row 0 leads to MainActivity, so it is clicked from ChatActivity; from MainActivity
			// that screen would already be in front and prove nothing.
			Class<? extends Activity> host = position == 0 ? ChatActivity.class : MainActivity.class;
			phone.open(host);
			// One tick lets the freshly opened screen run what is due before its drawer rows are
			// read with getChildAt.
			phone.tick();
			drawer(position);
			Class<?> expected = screens[position];
			phone.until(expected.getSimpleName(), () -> expected.isInstance(phone.screen));
		}
		Activity chat = phone.open(ChatActivity.class);
		// The help item is selected directly with a RoboMenuItem that carries its id.
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.imgHomeHelp));
		phone.until(HelpActivity.class);
		phone.back();
		phone.until(ChatActivity.class);
		// classeHelp must name the screen that opened Help.
		assertEquals(ChatActivity.class, DaGame.classeHelp);
	}
}
