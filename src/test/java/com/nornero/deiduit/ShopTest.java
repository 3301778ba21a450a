/*
 * Tests the shop screen and the rewarded video by driving the app under Robolectric through the
 * Phone helper. Each check looks at both the screen and the server. Before each test, setUp
 * registers and logs in a fresh player, which fills the static DaGame fields the assertions read.
 * The server's record is then fetched through HomeController. Paid purchases go through Paid, set
 * on the static BillingClient.store seam. tearDown puts UNPAID back so no later test sees a paying
 * store.
 */
package com.nornero.deiduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.nornero.deiduit.activities.MainActivity;
import com.nornero.deiduit.activities.NegozioActivity;
import com.nornero.deiduit.activities.ScegliActivity;
import com.nornero.deiduit.activities.VideoActivity;
import com.nornero.deiduit.controllers.HomeController;
import com.nornero.deiduit.controllers.LoginController;
import com.nornero.deiduit.controllers.RegisterController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.SituazioneUtenteDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job: the shop (unpaid, and paid through a store of the test's own) and the rewarded video. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	private Phone phone;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
		// The suffix is nanoTime mod 1,000,000, so each run registers a new name such as
		// "shop123456" on the same server.
		String user = "shop" + System.nanoTime() % 1000000;
		// Registration alone is not enough: the login that follows is what makes this player the
		// one DaGame holds.
		new RegisterController(null).effettuaRegistrazione(user, "segreta1", user + "@example.org", "M", null, "it_IT", null, "1", user);
		new LoginController().effettuaLogin(user, "segreta1", "reg", user);
		// DaGame fields are static and outlive a test, so this one is reset before each run.
		DaGame.backNegozio = "";
	}

	@After
	public void tearDown() {
		// store is static and volatile, so without this a Paid store would keep answering every
		// later test in the JVM.
		BillingClient.store = BillingClient.UNPAID;
	}

	@Test
	public void theShopListsPricesAndAnUnpaidPurchaseCreditsNothing() throws Exception {
		phone.open(MainActivity.class);
		ListView drawer = phone.screen.findViewById(R.id.lisDrawer);
		// Drawer position 8 is the shop, which shop() then waits for.
		drawer.performItemClick(null, 8, 8);
		phone.tick();
		ListView items = shop();
		assertEquals("1,99 €", buy(items, 0).getText().toString());
		assertEquals("0,99 €", buy(items, 5).getText().toString());

		// With the UNPAID store the flow ends USER_CANCELED, so nothing is credited. The player
		// keeps the 10 starting coins, both in DaGame and on the server, and no confirmation
		// dialog appears.
		buy(items, 5).performClick();
		// The cancellation is posted on the main looper, so the loop ticks it through before the
		// asserts.
		for (int i = 0; i < 10; i++) {
			phone.tick();
		}
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(10, DaGame.coins);
		assertEquals(10, situazione().getCoins());
		phone.back();
		phone.until(MainActivity.class);

		// "buy lives" in the dialog when no life is left: Back returns to the game choice; the
		// home's refresh from the server, queued before, ends first
		phone.drain();
		DaGame.sfideToDo = 0;
		phone.open(ScegliActivity.class);
		phone.click(R.id.lblAvversario);
		phone.untilDialog(phone.string(R.string.compraVite)).findViewById(R.id.dialogButtonSi).performClick();
		phone.tick();
		shop();
		phone.back();
		phone.until(ScegliActivity.class);
	}

	@Test
	public void aPaidPurchaseIsConfirmedRecordedAndCredited() throws Exception {
		Paid paid = new Paid();
		BillingClient.store = paid;
		ListView items = open();
		// Each Paid launch posts a PURCHASED result, so each row must end in the success dialog
		// before the next row is bought.
		for (int row : new int[] {0, 1, 2, 5}) { // no ads, infinite lives, 20 lives, 50 coins
			buy(items, row).performClick();
			phone.untilDialog(phone.string(R.string.negozioAcquistoOk)).dismiss();
		}
		// Paid passes the SKU id as both the SKU and the token, so the token lists read as SKU
		// ids. The subscription is only acknowledged, and the other three are consumed.
		assertEquals(Arrays.asList("remove_ads_sub"), paid.acknowledged);
		assertEquals(Arrays.asList("vite_infinite", "compra_5_vite", "compra_50_monete"), paid.consumed);
		// The 60 coins are the 10 starting coins plus the 50 bought.
		assertEquals(Arrays.asList(1, 1, 20L, 60L), Arrays.asList(DaGame.pubblicita, DaGame.viteinfinite, DaGame.sfideComprate, DaGame.coins));
		SituazioneUtenteDTO server = situazione();
		// The same four values read from the server show that the app reported each purchase
		// there.
		assertEquals(Arrays.asList(1, 1, 20L, 60L), Arrays.asList(server.getPubblicita(), server.getViteinfinite(), server.getSfideComprate(), server.getCoins()));

		// what the player has shows as active and is not bought again
		items = open();
		assertEquals(phone.string(R.string.attivo), buy(items, 0).getText().toString());
		assertEquals(phone.string(R.string.attivo), buy(items, 1).getText().toString());
		buy(items, 0).performClick();
		phone.tick();
		// The count stays at 4, one per earlier purchase, so clicking an active row launches no
		// flow.
		assertEquals(4, paid.launched);
	}

	@Test
	public void theVideoEarnsACoinOrWithoutAdsGoesStraightHome() throws Exception {
		DaGame.pubblicita = 1;
		phone.open(VideoActivity.class);
		phone.tick();
		// With pubblicita at 1 the video screen sends the player straight home, without ever
		// showing.
		assertTrue(phone.screen instanceof MainActivity);

		DaGame.pubblicita = 0;
		phone.click(R.id.lblHomeVideo);
		phone.until(VideoActivity.class);
		phone.until(MainActivity.class);
		phone.until("the coin", () -> phone.string(R.string.monetaGuadagnata).equals(ShadowToast.getTextOfLatestToast()));
		// 11 is the 10 starting coins plus the one earned by the video.
		String coins = phone.string(R.string.homeLblMonete) + ": 11";
		phone.until(coins, () -> ((TextView) phone.screen.findViewById(R.id.lblHomeMonete)).getText().toString().equals(coins));
		assertEquals(11, situazione().getCoins());
	}

	private ListView open() {
		phone.open(NegozioActivity.class);
		return shop();
	}

	private ListView shop() {
		ListView items = phone.until(NegozioActivity.class).findViewById(R.id.lisNegozio);
		// The rows arrive after asynchronous work, so the helper polls until all 7 are there
		// rather than reading the list at once.
		phone.until("the shop's items", () -> items.getAdapter().getCount() == 7);
		return items;
	}

	private static TextView buy(ListView items, int row) {
		// The row is built afresh through getView with no recycled view, so it works for any row,
		// on screen or not.
		return items.getAdapter().getView(row, null, items).findViewById(R.id.btnCompra);
	}

	private static SituazioneUtenteDTO situazione() throws Exception {
		// Reads the player's state from the server rather than from DaGame, so the asserts prove
		// that changes reached it.
		return new HomeController().getSituazioneUtente(DaGame.userid);
	}

	/** A store that sells: every purchase comes back paid, and consuming or acknowledging it succeeds. */
	static class Paid implements BillingClient.Store {
		/**
		 * launched counts flows, and the two lists keep tokens in the order the app sent them.
		 */
		int launched;
		final List<String> consumed = new ArrayList<>();
		final List<String> acknowledged = new ArrayList<>();

		@Override
		public List<Purchase> queryPurchases(String skuType) {
			// Holds no purchases, so only what the app and server record decides what shows as
			// active.
			return new ArrayList<>();
		}

		@Override
		public BillingResult launch(Activity activity, SkuDetails sku, PurchasesUpdatedListener listener) {
			launched++;
			Purchase p = new Purchase(sku.getSku(), "GPA." + System.nanoTime(), sku.getSku(), Purchase.PurchaseState.PURCHASED, false);
			// Like the real flow, the result comes later on the main looper, after launch has
			// returned.
			new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(
					new BillingResult(BillingClient.BillingResponseCode.OK, ""), Arrays.asList(p)));
			return new BillingResult(BillingClient.BillingResponseCode.OK, "");
		}

		@Override
		public BillingResult consume(String purchaseToken) {
			consumed.add(purchaseToken);
			return new BillingResult(BillingClient.BillingResponseCode.OK, "");
		}

		@Override
		public BillingResult acknowledge(String purchaseToken) {
			acknowledged.add(purchaseToken);
			return new BillingResult(BillingClient.BillingResponseCode.OK, "");
		}
	}
}
