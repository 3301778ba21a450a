package com.nornero.deiduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornero.deiduit.activities.CategorieActivity;
import com.nornero.deiduit.activities.CiakActivity;
import com.nornero.deiduit.activities.MainActivity;
import com.nornero.deiduit.activities.RoundActivity;
import com.nornero.deiduit.activities.RoundRiepilogoActivity;
import com.nornero.deiduit.activities.RoundWinnerActivity;
import com.nornero.deiduit.activities.ScegliActivity;
import com.nornero.deiduit.controllers.LoginController;
import com.nornero.deiduit.controllers.RegisterController;
import com.nornero.deiduit.model.DaGame;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Issue 5: challenges chosen, played, submitted, resumed and browsed through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class SfideTest {

	private Phone phone;

	@Before
	public void setUp() {
		phone = new Phone();
		Phone.newProcess();
		for (int raw : new int[] {R.raw.right, R.raw.wrong, R.raw.coins, R.raw.applause, R.raw.boo, R.raw.pareggio}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + raw),
					new ShadowMediaPlayer.MediaInfo(500, 0));
		}
	}

	/** A fresh player registered and logged in, at home. */
	private String newPlayer() throws Exception {
		String user = "sf" + System.nanoTime() % 10000000;
		new RegisterController(null).effettuaRegistrazione(user, "segreta1", user + "@example.org", "M", null, "it_IT", null, "1", "dev");
		new LoginController().effettuaLogin(user, "segreta1", "reg", "dev");
		phone.open(MainActivity.class);
		phone.tick();
		return user;
	}

	/** Clicks the view with this id in the front dialog that has it. */
	private void dialogClick(int id) {
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			Dialog d = ShadowDialog.getShownDialogs().get(i);
			if (d.isShowing() && d.findViewById(id) != null) {
				d.findViewById(id).performClick();
				phone.tick();
				return;
			}
		}
		throw new AssertionError("no dialog with " + id);
	}

	/** Home, Gioca, a random opponent, Italian, the category, yes: until the first round shows its answers. */
	private void startRandom(String categoria) {
		phone.click(R.id.lblHomeGioca);
		phone.until(ScegliActivity.class);
		phone.click(R.id.lblAvversario);
		phone.until(CategorieActivity.class);
		dialogClick(R.id.italiano);
		ListView list = (ListView) phone.screen.findViewById(R.id.lvCatElencoCategorie);
		phone.until("categories", () -> list.getAdapter().getCount() > 1);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof HashMap && categoria.equals(((HashMap<?, ?>) row).get("descrizione"))) {
				list.performItemClick(null, i, i);
			}
		}
		dialogClick(R.id.dialogButtonSi);
		phone.until(CiakActivity.class);
		for (int i = 0; i < 5; i++) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DaGame.arrayCitazioni[i]), new ShadowMediaPlayer.MediaInfo(DaGame.duration[i], 0));
		}
	}

	/** Plays the five rounds: each answer right or wrong as given, after letting the quote play a while. */
	private int playRounds(boolean... right) {
		int total = 0;
		Activity previous = null;
		for (int k = 0; k < 5; k++) {
			final Activity last = previous;
			phone.until("round " + (k + 1), () -> phone.screen instanceof RoundActivity && phone.screen != last
					&& ((TextView) phone.screen.findViewById(R.id.txtRoundScelta4)).getText().length() > 0);
			previous = phone.screen;
			for (int t = 0; t < 10; t++) {
				phone.tick();
			}
			String film = DaGame.getCurrentRound().getRispostaEsatta();
			int position = DaGame.arrayMediaPlayer[k].getCurrentPosition();
			int durata = DaGame.duration[k];
			for (int id : new int[] {R.id.txtRoundScelta1, R.id.txtRoundScelta2, R.id.txtRoundScelta3, R.id.txtRoundScelta4}) {
				TextView b = (TextView) phone.screen.findViewById(id);
				if (film.equals(b.getText().toString()) == right[k]) {
					b.performClick();
					break;
				}
			}
			// the time left when the answer is picked, within a frame (the screen's redraw moves the clock)
			double expected = right[k] ? 1000.0 * (durata - position) / durata : 0;
			assertEquals(expected, DaGame.punteggio[k].getPunteggio(), 5);
			assertTrue(DaGame.isGameSaved(phone.screen));
			total += DaGame.punteggio[k].getPunteggio();
		}
		return total;
	}

	private String text(int id) {
		return ((TextView) phone.screen.findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		return shadowOf(((ImageView) phone.screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void randomChallengeIsPlayedScoredAndSubmitted() throws Exception {
		String user = newPlayer();
		startRandom("Commedia");
		int total = playRounds(true, false, true, true, false);
		phone.until(RoundRiepilogoActivity.class);
		assertTrue(phone.opened.get(phone.opened.size() - 2) instanceof RoundWinnerActivity);
		assertEquals(user, text(R.id.txtRiepUsernameGiocatore));
		assertEquals(String.valueOf(total), text(R.id.txtRiepPunteggioGiocatore));
		assertEquals("--", text(R.id.txtRiepPunteggioAvversario));
		String missed = phone.string(R.string.roundRiepilogoSbagliata);
		assertEquals(missed, text(R.id.txtRiepSecondoTitolo));

		// a right quote plays again and stops
		phone.click(R.id.imgRiepPrimoPlay);
		assertEquals(R.drawable.stop, icon(R.id.imgRiepPrimoPlay));
		phone.click(R.id.imgRiepPrimoPlay);
		assertEquals(R.drawable.play_riepilogo, icon(R.id.imgRiepPrimoPlay));
		// a missed one is revealed for 2 coins
		phone.click(R.id.imgRiepSecondoPlay);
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
		assertEquals(phone.string(R.string.homeLblVite) + ": 4", text(R.id.lblHomeVite));
		assertFalse(DaGame.isGameSaved(phone.screen));
	}
}
