/*
 * Covers the social screens by registering fresh players through the controllers and then driving
 * the app with the Phone helper. Names come from a per-test tag plus a suffix, so they don't clash
 * on the shared server. Each registration logs that player in, so the player acting as "me" is
 * always registered last or logged in again. Outcomes are checked on screen and also through
 * controllers that ask the server. Two tests point DaGame.urlServer at a loopback port that
 * refuses connections to force the connection error dialog, then restore it in a finally block so
 * later tests still reach the server.
 */
package com.nornero.deiduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.nornero.deiduit.activities.ChatActivity;
import com.nornero.deiduit.activities.ConversazioneActivity;
import com.nornero.deiduit.activities.IntroActivity;
import com.nornero.deiduit.activities.LoginActivity;
import com.nornero.deiduit.activities.MainActivity;
import com.nornero.deiduit.activities.MasterActivity;
import com.nornero.deiduit.activities.ProfiloActivity;
import com.nornero.deiduit.activities.RicercaUtentiChatActivity;
import com.nornero.deiduit.activities.SplashScreenActivity;
import com.nornero.deiduit.controllers.ChatController;
import com.nornero.deiduit.controllers.ConversazioneController;
import com.nornero.deiduit.controllers.HomeController;
import com.nornero.deiduit.controllers.LoginController;
import com.nornero.deiduit.controllers.MasterController;
import com.nornero.deiduit.controllers.ProfiloController;
import com.nornero.deiduit.controllers.RegisterController;
import com.nornero.deiduit.model.DaGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Chat, friends and blocks, finding players, Facebook invite, master programme, profile, log out. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	private Phone phone;
	private String tag;

	@Before
	public void setUp() {
		phone = new Phone();
		// Example: nanoTime 123456789012 mod 10,000,000 is 6789012, giving "s6789012", to which
		// the tests add a, b, c, m or sN.
		tag = String.format("s%07d", System.nanoTime() % 10000000);
	}

	/** Registers a fresh player and logs it in as the login screen does; returns its id. */
	private static long player(String name) throws Exception {
		new RegisterController(null).effettuaRegistrazione(name, "segreta1", name + "@example.org", "M", null, "it_IT", null, "1", "d" + name);
		// The login that follows register is what leaves DaGame holding this player, replacing any
		// player logged in before.
		return login(name, "segreta1");
	}

	private static long login(String name, String password) throws Exception {
		// "000" is the success code the tests require, so a failed login stops the test here with
		// the code shown.
		assertEquals("000", new LoginController().effettuaLogin(name, password, "reg", "d" + name).getErrorCode());
		return DaGame.userid;
	}

	private void drawer(int position) {
		((ListView) phone.screen.findViewById(R.id.lisDrawer)).performItemClick(null, position, 0);
		phone.tick();
	}

	private void dialogButton(int id) {
		// Only the latest dialog is used, so callers first wait for the right one with
		// untilDialog.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		phone.tick();
	}

	/** Chooses an entry of the list dialog in front (a menu). */
	private void menu(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, 0);
		phone.tick();
	}

	private void answer(String text) {
		phone.untilDialog(text);
		dialogButton(R.id.dialogButtonOK);
	}

	private static View row(ListView list, int i) {
		// Builds the row afresh with no recycled view, so rows off screen can be read too.
		return list.getAdapter().getView(i, null, list);
	}

	private static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Assumes the given id is a TextView in every row.
			texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	private ListView list(int id, int count) {
		ListView list = (ListView) phone.screen.findViewById(id);
		// The adapter may be unset until the server answers, so the wait checks both that it is
		// set and that the count is exact.
		phone.until(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	private String text(int id) {
		return ((TextView) phone.screen.findViewById(id)).getText().toString();
	}

	private static List<String> friends(long me) throws Exception {
		List<String> names = new ArrayList<String>();
		for (HashMap<String, String> f : new ChatController().getListaAmici(me)) {
			names.add(f.get("username"));
		}
		return names;
	}

	@Test
	public void conversationsListReadSendAndDelete() throws Exception {
		long other = player(tag + "b");
		// Registered last so that "me" is the player logged in when the app opens.
		long me = player(tag + "a");
		// Both messages reach me's chat as one conversation with b, which is why the chat list
		// below has one row.
		new ConversazioneController().inviaMessaggio(other, me, "ciao");
		new ConversazioneController().inviaMessaggio(other, me, "giochi?");
		phone.open(MainActivity.class);
		drawer(6);
		phone.until(ChatActivity.class);
		ListView chat = list(R.id.lisChat, 1);
		View first = row(chat, 0);
		// A conversation row shows the other player's name first and then the latest message.
		assertEquals(Arrays.asList(tag + "b", "giochi?"), Phone.texts(first).subList(0, 2));
		assertEquals(0xFF3F51B5, ((TextView) first.findViewById(R.id.lblRowTesto)).getCurrentTextColor());

		chat.performItemClick(first, 0, 0);
		phone.until(ConversazioneActivity.class);
		ListView messages = list(R.id.lisMessaggiConversazione, 2);
		assertEquals(tag + "b", text(R.id.lblConvTitolo));
		// Opening the conversation marks its messages read on the server.
		assertEquals(0, (long) new LoginController().getNumeroMessaggiNonLetti(me));

		phone.click(R.id.btnConvInvia);
		// Sending an empty text gives a toast and sends nothing.
		assertEquals(phone.string(R.string.convLblInserireMessaggio), ShadowToast.getTextOfLatestToast());
		phone.type(R.id.txtConv, "sì, dopo");
		phone.click(R.id.btnConvInvia);
		phone.until("the sent message", () -> messages.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("ciao", "giochi?", "sì, dopo"), rows(messages, R.id.lblRowTesto));
		assertEquals(3, new ConversazioneController().getConversazione(other, me).size());

		phone.click(R.id.btnConvMenu);
		menu(0);
		phone.untilDialog(phone.string(R.string.convLblVuoiCancellare));
		dialogButton(R.id.dialogButtonSi);
		phone.until("an empty conversation", () -> messages.getAdapter().getCount() == 0);
		// Deleting clears the conversation only on this player's screens. The server still returns
		// all 3 messages, while the conversation list for me is empty.
		assertEquals(3, new ConversazioneController().getConversazione(other, me).size());
		phone.back();
		phone.until(ChatActivity.class);
		assertEquals(0, new ChatController().getListaConversazioni(me).size());

		String server = DaGame.urlServer;
		// Port 1 on loopback is expected to refuse connections, which must end in the connection
		// error dialog.
		DaGame.urlServer = "http://127.0.0.1:1/srv/";
		try {
			phone.open(ChatActivity.class);
			phone.untilDialog(phone.string(R.string.connessioneErrore));
		} finally {
			DaGame.urlServer = server;
		}
	}

	@Test
	public void friendsAndBlocksFromTheConversationMenu() throws Exception {
		long other = player(tag + "b");
		long me = player(tag + "a");
		phone.open(MainActivity.class);
		drawer(7);
		phone.until(RicercaUtentiChatActivity.class);
		phone.type(R.id.txtRicercaUtenti, tag + "b");
		// Tapping the chat label in a search row opens the conversation with that player.
		row(list(R.id.lisRicercaUtenti, 1), 0).findViewById(R.id.lblChat).performClick();
		phone.until(ConversazioneActivity.class);
		phone.until("the title", () -> text(R.id.lblConvTitolo).equals(tag + "b"));

		// Each triple holds a menu entry, its confirm text and the expected answer. Every action
		// runs twice, and the second attempt must fail, because b is already a friend, no longer a
		// friend, already blocked or no longer blocked.
		int[][] steps = {{1, R.string.convLblVuoiAggiungereAmico, R.string.alertSuccesso}, {1, R.string.convLblVuoiAggiungereAmico, R.string.convLblImpossibileAggiungere},
				{2, R.string.convLblVuoiEliminareAmico, R.string.alertSuccesso}, {2, R.string.convLblVuoiEliminareAmico, R.string.convLblImpossibileEliminare},
				{3, R.string.convLblVuoiBloccare, R.string.alertSuccesso}, {3, R.string.convLblVuoiBloccare, R.string.convLblImpossibileBloccare},
				{4, R.string.convLblVuoiSbloccare, R.string.alertSuccesso}, {4, R.string.convLblVuoiSbloccare, R.string.convLblImpossibileSbloccare}};
		List<List<String>> friends = new ArrayList<List<String>>();
		List<Integer> blocked = new ArrayList<Integer>();
		for (int[] step : steps) {
			phone.click(R.id.btnConvMenu);
			menu(step[0]);
			phone.untilDialog(phone.string(step[1]));
			dialogButton(R.id.dialogButtonSi);
			answer(phone.string(step[2]));
			// After each step the server's friend names and blocked count are recorded, so the two
			// lists below trace all eight steps.
			friends.add(friends(me));
			blocked.add(new ProfiloController().getUtentiBloccati(me).size());
			// While b is blocked, after the second block attempt, sending a message must be
			// refused.
			if (step[2] == R.string.convLblImpossibileBloccare) {
				phone.type(R.id.txtConv, "ciao");
				phone.click(R.id.btnConvInvia);
				answer(phone.string(R.string.convLblImpossibileInviareMessaggio));
			}
		}
		List<String> none = Collections.emptyList(), him = Collections.singletonList(tag + "b");
		assertEquals(Arrays.asList(him, him, none, none, none, none, none, none), friends);
		// Only the two steps after the successful block leave one player blocked. Unblocking
		// brings the count back to 0.
		assertEquals(Arrays.asList(0, 0, 0, 0, 1, 1, 0, 0), blocked);
		phone.back();
		phone.until(RicercaUtentiChatActivity.class);
	}

	@Test
	public void findPlayersFromTheChatLeavesOutThePlayer() throws Exception {
		long friend = player(tag + "b");
		player(tag + "c");
		long me = player(tag + "a");
		// Only b is a friend, so the search screen first lists b alone, under the friends heading.
		new HomeController().aggiungiAmico(me, friend);
		phone.open(MainActivity.class);
		drawer(6);
		phone.until(ChatActivity.class);
		phone.click(R.id.lblRicercautenti);
		phone.until(RicercaUtentiChatActivity.class);
		assertEquals(Arrays.asList(tag + "b"), rows(list(R.id.lisRicercaUtenti, 1), R.id.lblChatUsername));
		assertEquals(phone.string(R.string.ricLblAmici), text(R.id.lblRicElenco));

		// Searching the tag matches b and c but not a. The player searching never appears among
		// the results.
		phone.type(R.id.txtRicercaUtenti, tag);
		ListView found = list(R.id.lisRicercaUtenti, 2);
		assertEquals(Arrays.asList(tag + "b", tag + "c"), rows(found, R.id.lblChatUsername));
		assertEquals(phone.string(R.string.ricLblRisultati), text(R.id.lblRicElenco));
		row(found, 1).findViewById(R.id.lblChat).performClick();
		phone.until(ConversazioneActivity.class);
		phone.until("the title", () -> text(R.id.lblConvTitolo).equals(tag + "c"));
		phone.back();
		phone.until(RicercaUtentiChatActivity.class);
		phone.back();
		phone.until(ChatActivity.class);
	}

	@Test
	public void facebookInviteFromHomeIsRecorded() throws Exception {
		long me = player(tag + "a");
		phone.open(MainActivity.class);
		phone.click(R.id.lblHomeInvita);
		// The server counts one Facebook invite for this player.
		phone.until("the invite on the server", () -> TestServer.get().invitiFb(me) == 1);
		String server = DaGame.urlServer;
		DaGame.urlServer = "http://127.0.0.1:1/srv/";
		try {
			phone.click(R.id.lblHomeInvita);
			phone.untilDialog(phone.string(R.string.connessioneErrore));
		} finally {
			DaGame.urlServer = server;
		}
	}

	@Test
	public void masterBadgeChoiceOnceAndBonusCoins() throws Exception {
		// m is registered first so there is someone to choose as master. me is registered next.
		player(tag + "m");
		long me = player(tag + "a");
		for (int i = 0; i < 3; i++) {
			// Registering each of the three players logs that player in, so me is logged in again
			// below before reading the coins.
			player(tag + "s" + i);
			new MasterController().getBonusSlave(me);
		}
		login(tag + "a", "segreta1");
		long coins = DaGame.coins;
		phone.open(MainActivity.class);
		phone.click(R.id.lblHomeMaster);
		phone.until(MasterActivity.class);
		// fromHtml followed by toString strips the markup, giving the plain text the label shows.
		String silver = Html.fromHtml(phone.string(R.string.masterSilver)).toString();
		phone.until("the silver badge", () -> text(R.id.lblUtenteMaster).equals(silver));

		phone.type(R.id.txtRicercaUtenti, tag + "m");
		ListView found = list(R.id.lisAmici, 1);
		// The first choice earns the bonus and the second is refused, so a master can be chosen
		// only once.
		for (int answer : new int[] {R.string.msgMoneteMaster, R.string.masterGiaScelto}) {
			row(found, 0).performClick();
			phone.untilDialog(phone.string(R.string.confermaMaster));
			dialogButton(R.id.dialogButtonSi);
			answer(phone.string(answer));
		}
		phone.back();
		phone.until(MainActivity.class);
		// Example: with 40 coins before, the label must read the coins label followed by ": 45",
		// the 5 coins given for choosing a master.
		String shown = phone.string(R.string.homeLblMonete) + ": " + (coins + 5);
		phone.until("the bonus coins", () -> text(R.id.lblHomeMonete).equals(shown));
	}

	@Test
	public void masterBadgeHiddenGoldAndPlatinum() throws Exception {
		long me = player(tag + "a");
		int slaves = 0;
		// Slave counts add up as the loop goes: at 2 the label is hidden (marked by 0), at 7 it
		// shows gold, and at 10 platinum.
		int[][] badges = {{2, 0}, {7, R.string.masterGold}, {10, R.string.masterPlatinum}};
		for (int[] badge : badges) {
			while (slaves < badge[0]) {
				player(tag + "s" + slaves++);
				new MasterController().getBonusSlave(me);
			}
			// The last registration left that player logged in, so me logs in again before each
			// badge check.
			login(tag + "a", "segreta1");
			phone.open(MasterActivity.class);
			String shown = badge[1] == 0 ? "" : Html.fromHtml(phone.string(badge[1])).toString();
			View label = phone.screen.findViewById(R.id.lblUtenteMaster);
			phone.until("the badge of " + badge[0], () -> badge[1] == 0 ? label.getVisibility() == View.INVISIBLE : text(R.id.lblUtenteMaster).equals(shown));
		}
	}

	@Test
	public void profileInfoChecksUpdateAndRematches() throws Exception {
		long me = player(tag + "a");
		phone.open(MainActivity.class);
		drawer(9);
		phone.until(ProfiloActivity.class);
		assertEquals(tag + "a", text(R.id.txtProfUsername));
		assertEquals(tag + "a@example.org", text(R.id.txtProfEmail));

		String[][] forms = {{"", tag + "a@example.org", ""}, {tag + "a", "nonvalida", ""}, {tag + "a", tag + "a@example.org", "abc"},
				{"marco", tag + "a@example.org", ""}, {tag + "a", "marco@example.com", ""}, {tag + "n", tag + "n@example.org", "nuova123"}};
		int[] answers = {R.string.profValorizzareCampi, R.string.regMailNonValida, R.string.regPasswordCorta,
				R.string.registrazioneUtentePresente, R.string.registrazioneMailPresente, R.string.profiloAggiornamentoSuccesso};
		for (int i = 0; i < forms.length; i++) {
			phone.type(R.id.txtProfUsername, forms[i][0]);
			phone.type(R.id.txtProfEmail, forms[i][1]);
			phone.type(R.id.txtProfUpdatePassword, forms[i][2]);
			phone.click(R.id.btnProfUpdateInfo);
			answer(phone.string(answers[i]));
		}
		assertEquals(tag + "n", DaGame.username);

		phone.click(R.id.disabilitaRivincita);
		phone.until("rematches off", () -> text(R.id.disabilitaRivincita).equals(phone.string(R.string.profAbilitaRivincita)));
		// Logging in with the new name and password shows the changes were saved and that the
		// account id did not change.
		login(tag + "n", "nuova123");
		assertEquals(tag + "n@example.org", DaGame.email);
		assertEquals(0, DaGame.rivincita);
		assertEquals(me, DaGame.userid);
	}

	@Test
	public void profileAvatarAndBlockedTabs() throws Exception {
		long other = player(tag + "b");
		long me = player(tag + "a");
		new HomeController().aggiungiBlocco(me, other);
		phone.open(MainActivity.class);
		drawer(9);
		phone.until(ProfiloActivity.class);

		phone.click(R.id.lblAvatar);
		ListView avatars = list(R.id.lisAvatar, 8);
		// Row 2 is picked, and the saved avatar becomes 3, one more than the row index.
		assertEquals("Sophia Loren", rows(avatars, R.id.attore).get(2));
		row(avatars, 2).performClick();
		phone.untilDialog(phone.string(R.string.cambioAvatar));
		dialogButton(R.id.dialogButtonSi);
		phone.until("the new avatar", () -> DaGame.avatar == 3);

		phone.click(R.id.lblBlocchi);
		ListView blocked = list(R.id.listProfUtentiBloccati, 1);
		assertEquals(Arrays.asList(tag + "b"), rows(blocked, R.id.lblUsernameAvversario));
		// Tapping a blocked player opens a menu whose entry 0 is unblock.
		blocked.performItemClick(row(blocked, 0), 0, 0);
		menu(0);
		phone.untilDialog(phone.string(R.string.convLblVuoiSbloccare));
		dialogButton(R.id.dialogButtonSi);
		phone.until("no one blocked", () -> blocked.getAdapter().getCount() == 0);

		// Logging in again reloads from the server, showing that the avatar and the unblock were
		// both saved.
		login(tag + "a", "segreta1");
		assertEquals(3, DaGame.avatar);
		assertEquals(0, new ProfiloController().getUtentiBloccati(me).size());
	}

	@Test
	public void logoutClearsTheSessionAndTheNextLaunchDoesNotLogIn() throws Exception {
		player(tag + "a");
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DEIDUIT_PREFS", 0);
		// Saved credentials make the splash screen log in by itself, which is how this launch
		// reaches home.
		prefs.edit().putString("USERNAME", tag + "a").putString("PASSWORD", "segreta1").commit();
		Phone.newProcess();
		phone.open(SplashScreenActivity.class, LaunchTest.launcher());
		phone.until(MainActivity.class);
		// A Facebook token is set so the test can check that logout clears it too.
		AccessToken.setCurrentAccessToken(new AccessToken("100000000000009"));
		drawer(9);
		phone.until(ProfiloActivity.class);
		phone.click(R.id.btnLogout);
		phone.untilDialog(phone.string(R.string.homeLblUscire));
		dialogButton(R.id.dialogButtonSi);
		phone.until(LoginActivity.class);
		// Logout must remove all four saved keys.
		assertFalse(prefs.contains("USERNAME") || prefs.contains("PASSWORD") || prefs.contains("ID") || prefs.contains("FACEBOOKID"));
		assertNull(AccessToken.getCurrentAccessToken());

		phone.open(SplashScreenActivity.class, LaunchTest.launcher());
		// With nothing saved, the next launch stops at the intro instead of logging in.
		phone.until(IntroActivity.class);
	}
}
