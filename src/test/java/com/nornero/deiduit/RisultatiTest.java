package com.nornero.deiduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nornero.deiduit.activities.ClassificaActivity;
import com.nornero.deiduit.activities.InfoTorneiActivity;
import com.nornero.deiduit.activities.MainActivity;
import com.nornero.deiduit.activities.ObiettiviActivity;
import com.nornero.deiduit.activities.SplashScreenActivity;
import com.nornero.deiduit.activities.StatisticheActivity;
import com.nornero.deiduit.activities.StatisticheSfideAvversariActivity;
import com.nornero.deiduit.activities.TorneiActivity;
import com.nornero.deiduit.controllers.LoginController;
import com.nornero.deiduit.controllers.RegisterController;
import com.nornero.deiduit.controllers.RiepilogoController;
import com.nornero.deiduit.controllers.SfidaController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.PunteggioRoundDTO;
import com.nornero.deiduit.model.SfidaDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 7: rankings, goals, statistics and tournaments as the screens show them, from results
 * played through the controllers that the game's screens call.
 */
@RunWith(RobolectricTestRunner.class)
public class RisultatiTest {

	private static final String PASSWORD = "segreta1";
	private static final int[] TUTTE = {1000, 1000, 1000, 1000, 1000};

	private Phone phone;

	@Before
	public void setUp() {
		phone = new Phone();
	}

	/** A new player, registered as the register screen does it. */
	private static String player() throws Exception {
		String user = "r" + System.nanoTime() % 1000000000L;
		assertEquals("000", new RegisterController(null).effettuaRegistrazione(user, PASSWORD,
				user + "@example.org", "M", null, "it_IT", null, "1", user).getErrorCode());
		return user;
	}

	private static long login(String user) throws Exception {
		assertEquals("000", new LoginController().effettuaLogin(user, PASSWORD, "reg", user).getErrorCode());
		return DaGame.userid;
	}

	/** Submits the logged-in player's five round scores (0 = a wrong answer) as the summary screen does. */
	private static void submit(SfidaDTO partita, int... punti) throws Exception {
		PunteggioRoundDTO[] p = new PunteggioRoundDTO[5];
		for (int i = 0; i < 5; i++) {
			p[i] = new PunteggioRoundDTO();
			p[i].setId(partita.getRounds()[i].getId());
			p[i].setPunteggio(punti[i]);
		}
		DaGame.codicePartita = partita.getId();
		DaGame.sfidaSingola = false;
		new RiepilogoController().loadRisultato(p, false);
	}

	/** a challenges b (as the categories screen creates it) and both play (b as the challenges screen opens it). */
	private static void challenge(String a, int[] pa, String b, int[] pb) throws Exception {
		long idB = login(b), idA = login(a);
		SfidaController sfide = new SfidaController();
		long codice = sfide.creaSfida(idA, idB, "commedia_it", idA).getId();
		submit(sfide.getDettaglioSfida(idA, codice), pa);
		login(b);
		SfidaDTO partita = sfide.getDettaglioSfida(idB, codice);
		sfide.aggiornaDatiSfidato(codice);
		submit(partita, pb);
	}

	/** Launches the app with the player's stored session, and from home picks the drawer's item. */
	private void home(String user, int item) {
		Phone.newProcess();
		RuntimeEnvironment.getApplication().getSharedPreferences("DEIDUIT_PREFS", 0).edit()
				.putString("USERNAME", user).putString("PASSWORD", PASSWORD).commit();
		phone.open(SplashScreenActivity.class, LaunchTest.launcher());
		phone.until(MainActivity.class);
		ListView drawer = (ListView) phone.screen.findViewById(R.id.lisDrawer);
		drawer.performItemClick(drawer.getChildAt(item), item, item);
		phone.tick();
	}

	/**
	 * The rows of a list as its adapter makes them for the screen: their texts, and " *" when the
	 * row is marked (the player's own row; a reached goal).
	 */
	private static List<String> shown(ListView list) {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			boolean marked = row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == 0xFF0B2D00;
			shown.add(String.join(" ", Phone.texts(row)) + (marked ? " *" : ""));
		}
		return shown;
	}

	/** Runs until the list of the screen in front shows rows, and returns them. */
	private List<String> until(Class<? extends Activity> screen, int list) {
		ListView view = (ListView) phone.until(screen).findViewById(list);
		phone.until("the rows of " + screen.getSimpleName(), () -> view.getFooterViewsCount() == 0 && view.getAdapter().getCount() > 0);
		return shown(view);
	}

	private String text(int id) {
		return ((TextView) phone.screen.findViewById(id)).getText().toString();
	}

	/** The ranking shown: "name points" on the podium, then the list's rows. */
	private List<String> ranking() {
		List<String> rows = until(ClassificaActivity.class, R.id.lisclasSfide);
		List<String> shown = new ArrayList<String>(Arrays.asList(text(R.id.usernameGold) + " " + text(R.id.puntiGold),
				text(R.id.usernameSilver) + " " + text(R.id.puntiSilver), text(R.id.usernameBronze) + " " + text(R.id.puntiBronze)));
		shown.addAll(rows);
		return shown;
	}

	/** Where a name shows in a ranking: "position name points", with " *" on the player's own row. */
	private static void assertRow(List<String> shown, String name, String points, boolean own) {
		for (int i = 0; i < shown.size(); i++) {
			if (shown.get(i).contains(" " + name + " ")) {
				assertEquals(shown.toString(), (i + 1) + " " + name + " " + points + (own ? " *" : ""), shown.get(i));
				return;
			}
		}
		throw new AssertionError(name + " not in " + shown);
	}

	/** The first three are on the podium, the rest in the list from the fourth, and the points never go up. */
	private static void assertOrder(List<String> shown) {
		assertTrue(shown.toString(), shown.get(3).startsWith("4 "));
		for (int i = 1; i < shown.size(); i++) {
			assertTrue(shown.toString(), points(shown.get(i)) <= points(shown.get(i - 1)));
		}
	}

	private static long points(String entry) {
		String[] t = entry.replace(" *", "").split(" ");
		return Long.parseLong(t[t.length - 1]);
	}

	@Test
	public void rankingsFollowTheResultsWithThePodiumAndTheOwnRowMarked() throws Exception {
		String a = player(), b = player();
		challenge(a, TUTTE, b, new int[] {900, 900, 900, 900, 900}); // a wins: 3 points
		challenge(b, new int[] {500, 500, 500, 500, 500}, a, new int[] {500, 500, 500, 500, 500}); // a draw: 1 point each

		home(a, 4);
		List<String> generale = ranking();
		assertOrder(generale);
		assertRow(generale, a, "7500", true);
		assertRow(generale, b, "7000", false);

		phone.click(R.id.lblSfide);
		List<String> sfide = ranking();
		assertOrder(sfide);
		assertRow(sfide, a, "4", true);
		assertRow(sfide, b, "1", false);

		// back and forth before the first of the two rankings came: the one asked for last shows, alone
		phone.screen.findViewById(R.id.lblGenerale).performClick();
		phone.click(R.id.lblSfide);
		assertEquals(sfide, ranking());
	}

	/** a beats b, loses to b and draws with c: 15 answers, 10 right, best score 3000. */
	private static String[] threeChallenges() throws Exception {
		String a = player(), b = player(), c = player();
		challenge(a, new int[] {900, 800, 0, 700, 600}, b, new int[] {500, 0, 0, 400, 300});
		challenge(b, TUTTE, a, new int[] {0, 0, 0, 0, 100});
		challenge(c, new int[] {500, 500, 500, 500, 500}, a, new int[] {500, 500, 500, 500, 500});
		return new String[] {a, b, c};
	}

	@Test
	public void goalsAreReachedOrShowTheirPercentageFromWhatThePlayerHasDone() throws Exception {
		home(threeChallenges()[0], 5);
		assertEquals(Arrays.asList("First take Play your first challenge *", "Challenger Play 10 challenges 30%",
				"Veteran Play 50 challenges 6%", "First win Win a challenge *", "Champion Win 10 challenges 10%",
				"Film buff Guess 100 quotes 10%", "Golden ear Score at least 4000 in a challenge 75%"),
				until(ObiettiviActivity.class, R.id.lisObiettivi));
	}

	@Test
	public void statisticsCountTheResultsInAllAndPerOpponent() throws Exception {
		String[] p = threeChallenges();
		home(p[0], 5);
		phone.until(ObiettiviActivity.class);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null); // without a network the tab says so and stays
		phone.click(R.id.lblStatPersonali);
		phone.untilDialog(phone.string(R.string.connessioneAssente));
		assertTrue(phone.describe(), phone.screen instanceof ObiettiviActivity);
		shadowOf(cm).setActiveNetworkInfo(wifi);

		phone.click(R.id.lblStatPersonali);
		assertEquals(Arrays.asList("Dettaglio sfide Giocate 3 Vinte 1 Perse 1 Pareggiate 1 Punteggio massimo 3000 Dettaglio citazioni Citazioni totali 15 Esatte 10 Errate 5 % esatte 67% % errate 33%"),
				until(StatisticheActivity.class, R.id.lisStatistiche));
		phone.click(R.id.lblStatAvversari);
		assertEquals(Arrays.asList(p[1] + " 2 1 0 1", p[2] + " 1 0 1 0"), until(StatisticheSfideAvversariActivity.class, R.id.lisStatisticheSfideAvversari));
	}

	/** The player joins a tournament as the tournament categories screen does, and plays it if scores are given. */
	private static void tournament(String user, int... punti) throws Exception {
		long id = login(user);
		SfidaController sfide = new SfidaController();
		long codice = sfide.creaSfidaTorneo(id, 0L, "drammatico_en", id).getId();
		if (punti.length > 0) {
			submit(sfide.getDettaglioSfida(id, codice), punti);
		}
	}

	@Test
	public void tournamentsShowCategoryAndStateAndOpenTheirStandings() throws Exception {
		String a = player(), b = player(), c = player(), d = player();
		tournament(a, 600, 600, 600, 600, 600);
		tournament(b, TUTTE);
		tournament(c, 200, 200, 200, 200, 200);
		tournament(d, 400, 400, 400, 400, 400);
		tournament(a); // full, so a joins a new one

		home(a, 3);
		assertEquals(Arrays.asList("Drammatico (EN) " + phone.string(R.string.statoTorneoInCorso),
				"Drammatico (EN) " + phone.string(R.string.statoTorneoCompletato)), until(TorneiActivity.class, R.id.lis));
		ListView list = (ListView) phone.screen.findViewById(R.id.lis);
		list.performItemClick(list.getChildAt(1), 1, 1);
		phone.tick();
		assertEquals(Arrays.asList("1 " + b + " 5000", "2 " + a + " 3000 *", "3 " + d + " 2000", "4 " + c + " 1000"),
				until(InfoTorneiActivity.class, R.id.lisInfoTorneo));

		phone.back(); // back to the tournaments; a standings that can't be had gives the connection error
		until(TorneiActivity.class, R.id.lis);
		String server = DaGame.urlServer;
		DaGame.urlServer = "http://127.0.0.1:1/srv/";
		try {
			list = (ListView) phone.screen.findViewById(R.id.lis);
			list.performItemClick(list.getChildAt(1), 1, 1);
			phone.tick();
			phone.until(InfoTorneiActivity.class);
			phone.untilDialog(phone.string(R.string.connessioneErrore));
		} finally {
			DaGame.urlServer = server;
		}
	}
}
