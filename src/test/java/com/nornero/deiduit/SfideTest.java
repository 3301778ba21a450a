/*
 * Drives the app's challenge flow under Robolectric against the live game server: registering and
 * logging in players, choosing opponents and categories, playing the five quote rounds, and
 * checking summaries, lists, lives, coins and standings. A shared Phone object holds the screen in
 * front and the list of opened activities, and the helpers click, tap and wait through it. Many
 * assertions read the static DaGame state that the app fills while it runs. Phone.newProcess() is
 * called to mimic a restart, so flows that must survive closing the app call login() rather than
 * loginAs(). Helpers assume the order of the real screens: home, ScegliActivity, categories,
 * CiakActivity, rounds, winner, summary.
 */
package com.nornero.deiduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornero.deiduit.activities.AvversariActivity;
import com.nornero.deiduit.activities.CategorieActivity;
import com.nornero.deiduit.activities.CiakActivity;
import com.nornero.deiduit.activities.MainActivity;
import com.nornero.deiduit.activities.NegozioActivity;
import com.nornero.deiduit.activities.RicercaUtentiChatActivity;
import com.nornero.deiduit.activities.RoundActivity;
import com.nornero.deiduit.activities.RoundRiepilogoActivity;
import com.nornero.deiduit.activities.RoundSplashActivity;
import com.nornero.deiduit.activities.RoundWinnerActivity;
import com.nornero.deiduit.activities.ScegliActivity;
import com.nornero.deiduit.activities.SfidaSingolaActivity;
import com.nornero.deiduit.activities.TorneiActivity;
import com.nornero.deiduit.activities.InfoTorneiActivity;
import com.nornero.deiduit.activities.SfideActivity;
import com.nornero.deiduit.controllers.HomeController;
import com.nornero.deiduit.controllers.LoginController;
import com.nornero.deiduit.controllers.ProfiloController;
import com.nornero.deiduit.controllers.RegisterController;
import com.nornero.deiduit.controllers.RiepilogoController;
import com.nornero.deiduit.controllers.SfidaController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.PunteggioRoundDTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Issue 5: challenges chosen, played, submitted, resumed and browsed through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class SfideTest {

	/**
	 * The simulated device that every helper and test goes through; setUp() makes a new one for
	 * each test.
	 */
	private Phone phone;

	/**
	 * Runs before each test: a new Phone, a new process, and media info for the sounds the app
	 * plays on answers and results.
	 */
	@Before
	public void setUp() {
		phone = new Phone();
		Phone.newProcess();
		// Each raw sound is named by an android.resource URI built from the package name and
		// resource id, so the shadow player knows a 500 ms duration with no preparation delay for
		// each.
		for (int raw : new int[] {R.raw.right, R.raw.wrong, R.raw.coins, R.raw.applause, R.raw.boo, R.raw.pareggio}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + raw),
					new ShadowMediaPlayer.MediaInfo(500, 0));
		}
	}

	/** A fresh player, registered and logged in (not yet at home). */
	private String register() throws Exception {
		// The name is "sf" plus the last seven digits of the nano clock, for example "sf1234567",
		// so repeated runs against the same server seldom collide.
		String user = "sf" + System.nanoTime() % 10000000;
		// a device of its own: the server takes few players a device
		new RegisterController(null).effettuaRegistrazione(user, "segreta1", user + "@example.org", "M", null, "it_IT", null, "1", user);
		// Logging in straight after registering leaves DaGame.userid set to the new player, which
		// the tests read right after register() returns.
		loginAs(user);
		return user;
	}

	/**
	 * Logs in through the controller alone, with no screen, and returns the id the login stored in
	 * DaGame.userid; the user name is passed again as the device argument, matching register().
	 */
	private static long loginAs(String user) throws Exception {
		new LoginController().effettuaLogin(user, "segreta1", "reg", user);
		return DaGame.userid;
	}

	/** The player logs in again, as after the app was closed, and is at home. */
	private void login(String user) throws Exception {
		// A new process first, so no state of the previous session is left in memory when home
		// opens.
		Phone.newProcess();
		loginAs(user);
		home();
	}

	/** A challenge of first's against second that both submit with no points: a closed draw (through the controllers). */
	private static void closedDraw(String first, String second) throws Exception {
		// The second player logs in first only to learn his id; the first player then creates the
		// challenge in the comedy category.
		long other = loginAs(second);
		loginAs(first);
		DaGame.codicePartita = new SfidaController().creaSfida(DaGame.userid, other, "commedia_it", DaGame.userid).getId();
		// Two passes: the first submits for first and switches to second, the second submits for
		// second and switches to second again, so second is logged in on return.
		for (int i = 0; i < 2; i++) {
			// Five empty round scores, one per round, as the challenge has five rounds.
			PunteggioRoundDTO[] nessuno = new PunteggioRoundDTO[5];
			for (int k = 0; k < 5; k++) {
				nessuno[k] = new PunteggioRoundDTO();
			}
			// Marks the result as a two-player challenge, not a single one, before loadRisultato
			// submits it for the challenge stored in DaGame.codicePartita.
			DaGame.sfidaSingola = false;
			new RiepilogoController().loadRisultato(nessuno, false);
			loginAs(second);
		}
	}

	/** Home, once it has read the player's situation from the server. */
	private void home() {
		// Zero is the marker for "not read yet": home counts as updated only once the server's
		// free-play threshold, always positive, has been written.
		DaGame.sogliaSfideGratis = 0;
		phone.open(MainActivity.class);
		phone.until("home updated", () -> DaGame.sogliaSfideGratis > 0);
	}

	/** Clicks the view with this id in the front dialog that has it. */
	private void dialogClick(int id) {
		// Walks the shown dialogs from the latest back, so the front-most showing dialog with the
		// id wins over older ones still holding the same view.
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			Dialog d = ShadowDialog.getShownDialogs().get(i);
			if (d.isShowing() && d.findViewById(id) != null) {
				d.findViewById(id).performClick();
				phone.tick();
				return;
			}
		}
		// No showing dialog had the view: the test fails here instead of clicking on nothing.
		throw new AssertionError("no dialog with " + id);
	}

	/** Home, Gioca, a random opponent. */
	private void gioca() {
		phone.click(R.id.lblHomeGioca);
		phone.until(ScegliActivity.class);
		phone.click(R.id.lblAvversario);
	}

	/** On the categories: Italian, the category, yes; until the quotes are ready (registered with the host's MediaPlayer). */
	private void categoria(String categoria) {
		// Leaves the confirmation dialog open; the Si button then starts the challenge.
		italiano(categoria);
		dialogClick(R.id.dialogButtonSi);
		quotes();
	}

	/** On the categories: Italian, then the category, to be confirmed. */
	private void italiano(String categoria) {
		// The list is waited for before the language dialog is clicked, since the categories
		// screen may still be opening.
		phone.until("categories", () -> phone.screen.findViewById(R.id.lvCatElencoCategorie) != null);
		dialogClick(R.id.italiano);
		tap(R.id.lvCatElencoCategorie, row(R.id.lvCatElencoCategorie, "descrizione", categoria));
	}

	/** Until the countdown, with the challenge's quotes registered with the host's MediaPlayer. */
	private void quotes() {
		// By the countdown DaGame.arrayCitazioni and DaGame.duration are filled; each of the five
		// quotes is given its own duration so the shadow player can advance through it during the
		// rounds.
		phone.until(CiakActivity.class);
		for (int i = 0; i < 5; i++) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DaGame.arrayCitazioni[i]), new ShadowMediaPlayer.MediaInfo(DaGame.duration[i], 0));
		}
	}

	/** Plays rounds from the current one, each answer right or wrong as given, after letting the quote play a while. */
	private int playRounds(boolean... right) {
		// Returns the sum of the round scores the app recorded, for comparison with the summary
		// and home.
		int total = 0;
		Activity previous = null;
		for (boolean r : right) {
			final Activity last = previous;
			// Waits for a RoundActivity that is not the previous round's screen and whose fourth
			// choice has text, that is, the next round with its answers shown.
			phone.until("a round", () -> phone.screen instanceof RoundActivity && phone.screen != last && !text(R.id.txtRoundScelta4).isEmpty());
			previous = phone.screen;
			// Ten ticks let the quote play, so its position is past zero and a right answer scores
			// less than the full 1000.
			for (int t = 0; t < 10; t++) {
				phone.tick();
			}
			int k = DaGame.numeroRound;
			String film = DaGame.getCurrentRound().getRispostaEsatta();
			int position = DaGame.arrayMediaPlayer[k].getCurrentPosition();
			int durata = DaGame.duration[k];
			for (int id : new int[] {R.id.txtRoundScelta1, R.id.txtRoundScelta2, R.id.txtRoundScelta3, R.id.txtRoundScelta4}) {
				TextView b = (TextView) phone.screen.findViewById(id);
				// Clicks the first choice whose match with the right title equals r: the right one
				// when r is true, the first wrong one when false.
				if (film.equals(b.getText().toString()) == r) {
					b.performClick();
					break;
				}
			}
			// the time left when the answer is picked, within a frame (the screen's redraw moves the clock)
			double expected = r ? 1000.0 * (durata - position) / durata : 0;
			assertEquals(expected, DaGame.punteggio[k].getPunteggio(), 5);
			// After each answer the game in progress must be saved, which is what lets a closed
			// app resume the challenge.
			assertTrue(DaGame.isGameSaved(phone.screen));
			total += DaGame.punteggio[k].getPunteggio();
		}
		return total;
	}

	/** Picks an item of the navigation drawer. */
	private void drawer(int position) {
		((ListView) phone.screen.findViewById(R.id.lisDrawer)).performItemClick(null, position, position);
		phone.tick();
	}

	/** Waits for the row of the list whose key has this value, and returns its position. */
	private int row(int listId, String key, String value) {
		ListView list = (ListView) phone.screen.findViewById(listId);
		// A one-slot array so the lambda can record the position it finds.
		int[] found = {-1};
		phone.until(key + " " + value, () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Only rows backed by a HashMap are compared; a row lacking the key gives null,
				// which never equals the value.
				if (list.getAdapter().getItem(i) instanceof HashMap && value.equals(((HashMap<?, ?>) list.getAdapter().getItem(i)).get(key))) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The view that the list's adapter makes for this row. */
	private View rowView(int listId, int position) {
		ListView list = (ListView) phone.screen.findViewById(listId);
		// A null convertView makes the adapter build a fresh view for the row, so its texts and
		// icons can be read even if the row is not laid out on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private void tap(int listId, int position) {
		((ListView) phone.screen.findViewById(listId)).performItemClick(null, position, position);
		phone.tick();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) phone.screen.findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		// The resource id the shadow says the image's drawable was created from, so tests compare
		// icons by R.drawable id.
		return shadowOf(((ImageView) phone.screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Past the free plays a tournament offers the shop; with no lives a challenge offers either
	 * the shop or the wait until the next life.
	 */
	@Test
	public void scegliOffersTheShopPastTheFreePlaysAndLivesOrWaitingWithoutLives() throws Exception {
		String user = register();
		home();
		// One more than the threshold, so the app treats the free plays as used up.
		DaGame.giocate = DaGame.sogliaSfideGratis + 1;
		phone.click(R.id.lblHomeGioca);
		phone.until(ScegliActivity.class);
		phone.click(R.id.lblTorneo);
		phone.untilDialog(phone.string(R.string.limiteSfideGratis));
		dialogClick(R.id.dialogButtonSi);
		phone.until(NegozioActivity.class);
		phone.back();
		phone.until(ScegliActivity.class);

		// five challenges spend the five lives
		for (int i = 0; i < 5; i++) {
			// Opponent -1L with the player's own id as creator; the lives are read from the server
			// only at the next login.
			new SfidaController().creaSfida(DaGame.userid, -1L, "commedia_it", DaGame.userid);
		}
		login(user);
		assertEquals(phone.string(R.string.homeLblVite) + ": 0", text(R.id.lblHomeVite));
		gioca();
		// The wait message ends with the time of the next free challenge in HH.mm form, for
		// example "14.05".
		String attesa = phone.string(R.string.homeLblViteFinite) + " " + new SimpleDateFormat("HH.mm").format(DaGame.nextSfida);
		phone.untilDialog(attesa);
		dialogClick(R.id.dialogButtonNo);
		// No closes the dialog and leaves the player on ScegliActivity.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		phone.click(R.id.lblAvversario);
		phone.untilDialog(attesa);
		dialogClick(R.id.dialogButtonSi);
		phone.until(NegozioActivity.class);
		phone.back();
		phone.until(ScegliActivity.class);
	}

	/**
	 * Three right answers and two wrong against a random opponent who has not played yet, so the
	 * opponent's score shows "--".
	 */
	@Test
	public void randomChallengeIsPlayedScoredAndSubmitted() throws Exception {
		String user = register();
		home();
		gioca();
		categoria("Commedia");
		int total = playRounds(true, false, true, true, false);
		phone.until(RoundRiepilogoActivity.class);
		// The screen opened just before the summary is the winner screen, so the summary was
		// reached through it.
		assertTrue(phone.opened.get(phone.opened.size() - 2) instanceof RoundWinnerActivity);
		assertEquals(user, text(R.id.txtRiepUsernameGiocatore));
		assertEquals(String.valueOf(total), text(R.id.txtRiepPunteggioGiocatore));
		assertEquals("--", text(R.id.txtRiepPunteggioAvversario));
		String missed = phone.string(R.string.roundRiepilogoSbagliata);
		// The second round was answered wrong, so its title is hidden behind the missed text.
		assertEquals(missed, text(R.id.txtRiepSecondoTitolo));

		// a right quote plays again and stops
		phone.click(R.id.imgRiepPrimoPlay);
		assertEquals(R.drawable.stop, icon(R.id.imgRiepPrimoPlay));
		phone.click(R.id.imgRiepPrimoPlay);
		assertEquals(R.drawable.play_riepilogo, icon(R.id.imgRiepPrimoPlay));
		// a missed one is revealed for 2 coins
		phone.click(R.id.imgRiepSecondoPlay);
		// Revealing cost 2 coins and left 8, so the player had 10; the same 8 is expected on home
		// below.
		phone.until("coins spent", () -> text(R.id.lblCoins).equals("8"));
		assertEquals(DaGame.rounds[1].getRispostaEsatta(), text(R.id.txtRiepSecondoTitolo));
		// with fewer than 2 coins it is not
		DaGame.coins = 1;
		phone.click(R.id.imgRiepQuintoPlay);
		phone.untilDialog(phone.string(R.string.roundRiepilogoNoMonete));
		assertEquals(missed, text(R.id.txtRiepQuintoTitolo));

		// Back submits: home shows the coins, the points and the lives from the server
		phone.back();
		phone.until(MainActivity.class);
		phone.until("home updated", () -> text(R.id.lblHomeCuffie).endsWith(": " + total));
		assertEquals(phone.string(R.string.homeLblMonete) + ": 8", text(R.id.lblHomeMonete));
		// One of the five lives was spent on this challenge.
		assertEquals(phone.string(R.string.homeLblVite) + ": 4", text(R.id.lblHomeVite));
		// Once submitted, no game in progress remains saved.
		assertFalse(DaGame.isGameSaved(phone.screen));
	}

	/** Turns the phone: the screen in front is made again, as on a rotation; returns the old one. */
	private Activity turn() {
		// recreate() replaces the activity; the new instance is the resumed one of the same class
		// that is not in phone.opened, and get() fails the test if there is none.
		Activity old = phone.screen;
		old.recreate();
		phone.tick();
		phone.screen = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).stream()
				.filter(a -> a.getClass() == old.getClass() && !phone.opened.contains(a)).findFirst().get();
		return old;
	}

	private long count(Class<? extends Activity> type) {
		// Counts the opened activities of the type, used to prove a screen was opened only once.
		return phone.opened.stream().filter(type::isInstance).count();
	}

	@Test
	public void theChallengeStartsWhenTheAdClosesBeforeTheQuotesAreReady() throws Exception {
		register();
		home();
		gioca();
		italiano("Commedia");
		// the phone's background work runs only when let go: the quotes once the ad has closed
		List<Runnable> slow = new ArrayList<>();
		// Background tasks are collected into slow instead of being run, so the test chooses when
		// each one runs.
		ShadowPausedAsyncTask.overrideExecutor(slow::add);
		try {
			dialogClick(R.id.dialogButtonSi);
			// Only the first task queued after confirming runs now; without it the splash would
			// not be reached.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(slow.remove(0));
			phone.until(RoundSplashActivity.class);
			// Twenty ticks run the splash with the quotes still pending.
			for (int t = 0; t < 20; t++) {
				phone.tick();
			}
		} finally {
			// Restored in finally so a failed wait does not leave later tests with tasks that
			// never run.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// The held tasks run only now, after the splash has had its time, so the quotes arrive
		// last.
		slow.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		quotes();
	}

	@Test
	public void aSplashTurnedStartsOneCountdown() throws Exception {
		register();
		home();
		gioca();
		italiano("Commedia");
		dialogClick(R.id.dialogButtonSi);
		phone.until(RoundSplashActivity.class);
		turn();
		quotes();
		phone.until("a round", () -> phone.screen instanceof RoundActivity);
		// The rotated splash and its new instance together start exactly one countdown.
		assertEquals(1, count(CiakActivity.class));
	}

	@Test
	public void aCountdownTurnedOpensTheRoundOnceAndLeavesTheOldScreen() throws Exception {
		register();
		home();
		gioca();
		categoria("Commedia");
		// The old countdown's image is cleared; if the old screen went on updating after the
		// rotation, the drawable would come back.
		ImageView ciak = (ImageView) turn().findViewById(R.id.img1);
		ciak.setImageDrawable(null);
		Activity turned = phone.screen;
		phone.until("the countdown's end", turned::isFinishing);
		phone.tick();
		// Only the new countdown opens a round.
		assertEquals(1, count(RoundActivity.class));
		assertNull(ciak.getDrawable());
	}

	@Test
	public void aResultTurnedOpensTheSummaryOnceAndLeavesTheOldScreen() throws Exception {
		// b registers first so its id is known; a is registered and logged in next.
		String b = register();
		long idB = DaGame.userid;
		String a = register();
		// a has played against b, with no points
		DaGame.codicePartita = new SfidaController().creaSfida(DaGame.userid, idB, "commedia_it", DaGame.userid).getId();
		PunteggioRoundDTO[] nessuno = new PunteggioRoundDTO[5];
		for (int k = 0; k < 5; k++) {
			nessuno[k] = new PunteggioRoundDTO();
		}
		DaGame.sfidaSingola = false;
		// a submits zero points, so any right answer by b wins.
		new RiepilogoController().loadRisultato(nessuno, false);
		login(b);
		drawer(2);
		phone.until(SfideActivity.class);
		tap(R.id.listSfide, row(R.id.listSfide, "usernameAvversario", a));
		quotes();
		// One right answer gives b more than a's zero, so b is named the winner.
		playRounds(true, false, false, false, false);
		phone.until(RoundWinnerActivity.class);
		TextView winner = (TextView) turn().findViewById(R.id.tv2);
		// The old winner screen's text is blanked to show later that only the new instance writes
		// the name.
		winner.setText("");
		Activity turned = phone.screen;
		phone.until("the result's end", turned::isFinishing);
		phone.tick();
		assertEquals(b, ((TextView) turned.findViewById(R.id.tv2)).getText().toString());
		assertEquals(1, count(RoundRiepilogoActivity.class));
		assertEquals("", winner.getText().toString());
	}

	@Test
	public void aSummaryTurnedKeepsTheScoreToSubmit() throws Exception {
		register();
		home();
		gioca();
		categoria("Commedia");
		// The rotation must keep the total shown, and Back must still submit it to the server.
		int total = playRounds(false, true, false, false, true);
		phone.until(RoundRiepilogoActivity.class);
		turn();
		assertEquals(String.valueOf(total), text(R.id.txtRiepPunteggioGiocatore));
		phone.back();
		phone.until(MainActivity.class);
		phone.until("points", () -> text(R.id.lblHomeCuffie).endsWith(": " + total));
	}

	@Test
	public void theOpponentPlaysItFromTheListAndBothSeeItClosed() throws Exception {
		String b = register();
		String a = register();
		home();
		drawer(7);
		phone.until(RicercaUtentiChatActivity.class);
		phone.type(R.id.txtRicercaUtenti, b);
		// The row's own gioca button challenges b directly from the search results.
		rowView(R.id.lisRicercaUtenti, row(R.id.lisRicercaUtenti, "username", b)).findViewById(R.id.lblRowgioca).performClick();
		categoria("Commedia");
		int ta = playRounds(true, true, false, false, false);
		phone.until(RoundRiepilogoActivity.class);
		phone.back();
		phone.until(MainActivity.class);

		login(b);
		drawer(2);
		phone.until(SfideActivity.class);
		tap(R.id.listSfide, row(R.id.listSfide, "usernameAvversario", a));
		quotes();
		// Five right answers beat a's two, so b wins.
		int tb = playRounds(true, true, true, true, true);
		phone.until(RoundWinnerActivity.class);
		phone.until("the winner", () -> text(R.id.tv2).equals(b));
		phone.until(RoundRiepilogoActivity.class);
		assertEquals(String.valueOf(ta), text(R.id.txtRiepPunteggioAvversario));
		assertEquals(R.drawable.vittoria, icon(R.id.imgRiepPremioGiocatore));
		phone.back();
		phone.until(MainActivity.class);

		// Each row is {player, opponent, player's score, opponent's score}; both players see the
		// closed challenge from their own side.
		for (String[] side : new String[][] {{b, a, "" + tb, "" + ta}, {a, b, "" + ta, "" + tb}}) {
			login(side[0]);
			drawer(2);
			phone.until(SfideActivity.class);
			phone.click(R.id.lblConcluse);
			View closed = rowView(R.id.listSfide, row(R.id.listSfide, "usernameAvversario", side[1]));
			assertEquals(side[2], text(closed, R.id.lblPunteggioUtente));
			assertEquals(side[3], text(closed, R.id.lblPunteggioAvversario));
			// side[0] is the same String object as b on the first pass, so == tells the two passes
			// apart.
			assertEquals(side[0] == b ? R.drawable.vittoria : R.drawable.perse,
					shadowOf(((ImageView) closed.findViewById(R.id.imgRisultato)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void singleChallengeIsWonPastItsThreshold() throws Exception {
		register();
		home();
		phone.click(R.id.lblHomeGioca);
		phone.until(ScegliActivity.class);
		phone.click(R.id.lblSingola);
		phone.until(SfidaSingolaActivity.class);
		// The row whose minino is "1000" is the single challenge to beat with 1000 points.
		tap(R.id.list, row(R.id.list, "minino", "1000"));
		categoria("Animazione");
		playRounds(true, true, true, true, true);
		phone.until(RoundRiepilogoActivity.class);
		// In a single challenge the threshold takes the opponent's place in the summary.
		assertEquals("1000", text(R.id.txtRiepPunteggioAvversario));
		assertEquals(R.drawable.vittoria, icon(R.id.imgRiepPremioGiocatore));
		phone.back();
		phone.until(MainActivity.class);
		// 1000 * 3 / 500 ranking points for the win
		phone.until("points", () -> text(R.id.lblHomePunti).equals(phone.string(R.string.homeLblPunti) + ": 6"));
	}

	@Test
	public void tournamentScoreCountsInItsStandings() throws Exception {
		String user = register();
		home();
		phone.click(R.id.lblHomeGioca);
		phone.until(ScegliActivity.class);
		phone.click(R.id.lblTorneo);
		categoria("Fantascienza");
		int total = playRounds(true, false, true, false, true);
		phone.until(RoundRiepilogoActivity.class);
		phone.back();
		phone.until(MainActivity.class);
		// The tournament list is opened from the drawer, then the category just played.
		drawer(3);
		phone.until(TorneiActivity.class);
		tap(R.id.lis, row(R.id.lis, "categoria", "Fantascienza"));
		phone.until(InfoTorneiActivity.class);
		View mine = rowView(R.id.lisInfoTorneo, row(R.id.lisInfoTorneo, "username", user));
		assertEquals(String.valueOf(total), text(mine, R.id.lblRowICPunteggio));
	}

	@Test
	public void aChallengeLeftMidwayResumesAtItsRoundAndScore() throws Exception {
		String user = register();
		home();
		gioca();
		categoria("Drammatico");
		int before = playRounds(true, true);
		// The test waits for round three to be shown with its choices before letting its quote
		// run.
		phone.until("round 3", () -> phone.screen instanceof RoundActivity && DaGame.numeroRound == 2 && !text(R.id.txtRoundScelta4).isEmpty());
		// the third quote plays out, then the app is closed
		phone.until("quote over", () -> DaGame.arrayMediaPlayer[2].getCurrentPosition() >= DaGame.duration[2]);

		login(user);
		// Resuming spends no further life: only the first start did.
		assertEquals(phone.string(R.string.homeLblVite) + ": 4", text(R.id.lblHomeVite));
		gioca();
		categoria("Drammatico");
		// Three rounds remain, from the third.
		int after = playRounds(false, true, true);
		// The first two scores survive the restart unchanged.
		assertEquals(before, DaGame.punteggio[0].getPunteggio() + DaGame.punteggio[1].getPunteggio());
		phone.until(RoundRiepilogoActivity.class);
		assertEquals(String.valueOf(before + after), text(R.id.txtRiepPunteggioGiocatore));
	}

	@Test
	public void opponentsFromTheRandomFriendsAndRecentLists() throws Exception {
		String c = register();
		long idC = DaGame.userid;
		String b = register();
		long idB = DaGame.userid;
		// The third player, logged in after registering, is the one who befriends b and challenges
		// c, so c is in the recent list.
		register();
		new HomeController().aggiungiAmico(DaGame.userid, idB);
		new SfidaController().creaSfida(DaGame.userid, idC, "commedia_it", DaGame.userid);
		home();
		drawer(1);
		phone.until(AvversariActivity.class);
		// The random list only has to fill with someone before the tabs are switched.
		phone.until("random opponents", () -> ((ListView) phone.screen.findViewById(R.id.lisAvvCasuali)).getAdapter().getCount() > 0);
		phone.click(R.id.lblAvvRecenti);
		row(R.id.lisAvvRecenti, "username", c);
		phone.click(R.id.lblAvvAmici);
		tap(R.id.lisAvvAmici, row(R.id.lisAvvAmici, "username", b));
		categoria("Fantascienza");
		// Picking the friend sets the challenge's opponent in DaGame once the category is
		// confirmed.
		assertEquals(idB, DaGame.idAvversario);
		assertEquals(b, DaGame.usernameAvversario);
	}

	@Test
	public void rematchFromAClosedChallengeWhenTheOpponentAllowsIt() throws Exception {
		String c = register();
		// c is updated with 0 for the rematch setting, and c's closed row below then shows no
		// rematch icon.
		new ProfiloController().aggiornaRivincita(DaGame.userid, 0);
		String b = register();
		long idB = DaGame.userid;
		String a = register();
		// Both draws are created by a, so a has two closed challenges.
		closedDraw(a, b);
		closedDraw(a, c);
		login(a);
		drawer(2);
		phone.until(SfideActivity.class);
		phone.click(R.id.lblConcluse);
		assertEquals(View.INVISIBLE, rowView(R.id.listSfide, row(R.id.listSfide, "usernameAvversario", c)).findViewById(R.id.imgRivincita).getVisibility());
		rowView(R.id.listSfide, row(R.id.listSfide, "usernameAvversario", b)).findViewById(R.id.imgRivincita).performClick();
		categoria("Commedia");
		assertEquals(idB, DaGame.idAvversario);
	}

	@Test
	public void theListsToPlayProposedAndClosedComeFromTheServer() throws Exception {
		String d = register();
		String c = register();
		long idC = DaGame.userid;
		String b = register();
		String a = register();
		long idA = DaGame.userid;
		// a proposes a challenge to c, shown in a's proposed list.
		new SfidaController().creaSfida(idA, idC, "animazione_it", idA);
		closedDraw(a, b);
		loginAs(d);
		// d challenges a, so it waits in a's list to play.
		new SfidaController().creaSfida(DaGame.userid, idA, "fantascienza_it", DaGame.userid);
		login(a);
		drawer(2);
		phone.until(SfideActivity.class);
		View daGiocare = rowView(R.id.listSfide, row(R.id.listSfide, "usernameAvversario", d));
		assertEquals("Fantascienza", text(daGiocare, R.id.lblCategoria));
		// A challenge just created shows 72 hours left.
		assertEquals(phone.string(R.string.sfideTempoRimasto) + "72 h", text(daGiocare, R.id.lblTempoRimasto));
		phone.click(R.id.lblProposte);
		row(R.id.listSfide, "usernameAvversario", c);
		phone.click(R.id.lblConcluse);
		View chiusa = rowView(R.id.listSfide, row(R.id.listSfide, "usernameAvversario", b));
		// The draw was submitted with empty scores, so it shows 0 and the draw icon.
		assertEquals("0", text(chiusa, R.id.lblPunteggioUtente));
		assertEquals(R.drawable.pareggio, shadowOf(((ImageView) chiusa.findViewById(R.id.imgRisultato)).getDrawable()).getCreatedFromResId());
	}

	/** Holds the app's background tasks, which run one at a time, as a request still running; until released. */
	private static CountDownLatch holdRequests() {
		// Count one: the blocking task waits until release() counts it down.
		CountDownLatch running = new CountDownLatch(1);
		// The serial executor runs one task at a time, so every app request submitted after this
		// one queues behind it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				running.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag rather than dropping it.
				Thread.currentThread().interrupt();
			}
		});
		return running;
	}

	/** Releases the held tasks and runs the phone until those queued behind them have ended and reported. */
	private void release(CountDownLatch running) {
		running.countDown();
		// The drain runs the queued requests and their results on the phone.
		phone.drain();
	}

	@Test
	public void aChallengeStillLoadingWhenThePlayerLeavesIsNotOpened() throws Exception {
		String b = register();
		long idB = DaGame.userid;
		String a = register();
		new SfidaController().creaSfida(DaGame.userid, idB, "commedia_it", DaGame.userid);
		login(b);
		drawer(2);
		phone.until(SfideActivity.class);
		int position = row(R.id.listSfide, "usernameAvversario", a);
		CountDownLatch running = holdRequests();
		// Tapping queues the challenge's load behind the held task, so it is still loading when
		// the player leaves.
		tap(R.id.listSfide, position);
		// the player stops waiting and goes home while the challenge still loads
		ShadowDialog.getLatestDialog().cancel();
		phone.back();
		release(running);
		// The late result must not open the challenge over home; describe() gives the failure's
		// message.
		assertTrue(phone.describe(), phone.screen instanceof MainActivity);
	}

	@Test
	public void theSingleChallengesLeftWhileTheirLoadFailsShowNoError() throws Exception {
		register();
		home();
		phone.click(R.id.lblHomeGioca);
		phone.until(ScegliActivity.class);
		String server = DaGame.urlServer;
		// The test expects this address to fail, so the single challenges' load fails.
		DaGame.urlServer = "http://127.0.0.1:1/srv/";
		try {
			CountDownLatch running = holdRequests();
			phone.click(R.id.lblSingola);
			phone.until(SfidaSingolaActivity.class);
			phone.back();
			release(running);
		} finally {
			// Restored in finally so later requests reach the real server even if a step fails.
			DaGame.urlServer = server;
		}
		// Leaving before the failure arrives returns to ScegliActivity with no connection-error
		// dialog left showing.
		assertTrue(phone.describe(), phone.screen instanceof ScegliActivity);
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()
				&& Phone.texts(d.getWindow().getDecorView()).contains(phone.string(R.string.connessioneErrore))));
	}

	/** On the categories, Italian while the server is unreachable and the list not yet fetched: the error shows, and OK. */
	private void italianoWithoutTheServer() {
		phone.until("categories", () -> phone.screen.findViewById(R.id.lvCatElencoCategorie) != null);
		// not yet fetched in this process
		DaGame.listaCategorieItaliano = null;
		String server = DaGame.urlServer;
		DaGame.urlServer = "http://127.0.0.1:1/srv/";
		try {
			dialogClick(R.id.italiano);
			phone.untilDialog(phone.string(R.string.connessioneErrore));
		} finally {
			// The address is restored before OK, so anything OK triggers reaches the real server.
			DaGame.urlServer = server;
		}
		dialogClick(R.id.dialogButtonOK);
	}

	@Test
	public void withoutTheServerTheCategoriesOfAChallengeOrATournamentSaySo() throws Exception {
		register();
		home();
		gioca();
		// The same error, once for a random challenge and once for a tournament.
		italianoWithoutTheServer();
		phone.back();
		phone.until(MainActivity.class);
		phone.click(R.id.lblHomeGioca);
		phone.until(ScegliActivity.class);
		phone.click(R.id.lblTorneo);
		italianoWithoutTheServer();
	}

	@Test
	public void aChallengeLeftBeforeItsFirstAnswerOrUnsubmittedResumesThere() throws Exception {
		String user = register();
		home();
		gioca();
		categoria("Commedia");
		// The first round is shown, and its quote runs out with no answer before the app is
		// closed.
		phone.until("round 1", () -> phone.screen instanceof RoundActivity && !text(R.id.txtRoundScelta4).isEmpty());
		phone.until("quote over", () -> DaGame.arrayMediaPlayer[0].getCurrentPosition() >= DaGame.duration[0]);
		login(user);
		gioca();
		categoria("Commedia");
		// five rounds from the first
		int total = playRounds(true, false, false, false, true);
		phone.until(RoundRiepilogoActivity.class);

		// closed on the summary: reopened, it goes straight back there, to be submitted
		login(user);
		gioca();
		categoria("Commedia");
		// Picking the category again goes straight to the summary, not to a new round.
		phone.until(RoundRiepilogoActivity.class);
		assertEquals(String.valueOf(total), text(R.id.txtRiepPunteggioGiocatore));
		phone.back();
		phone.until(MainActivity.class);
		phone.until("points", () -> text(R.id.lblHomeCuffie).endsWith(": " + total));
	}

	@Test
	public void withoutTheServerNoChallengeStartsAndTheCategoriesStay() throws Exception {
		register();
		home();
		gioca();
		italiano("Commedia");
		String server = DaGame.urlServer;
		DaGame.urlServer = "http://127.0.0.1:1/srv/";
		try {
			// With the server unreachable, confirming the category must only report the error.
			dialogClick(R.id.dialogButtonSi);
			phone.untilDialog(phone.string(R.string.connessioneErrore));
		} finally {
			DaGame.urlServer = server;
		}
		assertTrue(phone.screen instanceof CategorieActivity);
		// The categories stay in front and no second categories screen was opened.
		assertEquals(1, phone.opened.stream().filter(a -> a instanceof CategorieActivity).count());
	}
}
