/*
 * Runs the in-app store screen: it sends users who are not logged in back to the splash screen,
 * loads the store catalogue from the server into a list in the background, and connects the Play
 * Billing client kept in the shared DaGame state. A purchase runs purchase, then initiatePurchase
 * (query SKU details, launch the billing flow), then onPurchasesUpdated and handlePurchases, which
 * acknowledges the subscription "remove_ads_sub" or consumes any other product. Those callbacks
 * start AggiornaProdottoComprato, which records the transaction on the server and then credits the
 * game state and shows a dialog. PRODUCT_ID carries the chosen product code across these
 * asynchronous steps, and only purchases whose SKU equals it are processed. Drawer entries and the
 * back key start another activity and finish this one.
 */
package com.nornero.deiduit.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nornero.deiduit.R;
import com.nornero.deiduit.adapters.NegozioListAdapter;
import com.nornero.deiduit.controllers.NegozioController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.AsyncGoProfilo;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * * NegozioActivity.java
 * <p>
 * Classe che gestisce lo store di remove_ads_sub/ vite_infinite - compra 5 vite remove_ads_sub
 */

public class NegozioActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener, PurchasesUpdatedListener, ConsumeResponseListener {

    /**
     * Product code of the purchase in progress. It is static, so every instance shares it, and
     * every billing callback below reads it to choose the SKU type and the credit to apply.
     */
    public static String PRODUCT_ID = "";

    /**
     * Rows of the store list, one string map per item, shown through the adapter.
     */
    private ArrayList<HashMap<String, String>> itemNegozio;

    private Toolbar mToolbar;
    private FragmentDrawer drawerFragment;

    /**
     * Set to true while LoadNegozio runs and back to false once rows arrive or a caught exception
     * ends the load; stopLoading becomes true when the server returns no rows.
     */
    private boolean loadingMore = false;
    private boolean stopLoading = false;

    private ListView lisNegozio;

    private NegozioListAdapter adapter;

    /**
     * Footer row shown while the catalogue loads. displayDati removes it whatever the result.
     */
    private View loadMoreViewGenerale;

    private TextView titolo;
    private TextView note;

    /**
     * Creazione della activity
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_negozio);

        // utente non loggato: torno allo splash
        if (DaGame.userid <= 0) {
            // A userid of zero or less counts as not logged in: the Facebook session is cleared
            // and the splash screen opens. finish() keeps back from returning here, and billing
            // setup is skipped.
            FacebookSdk.sdkInitialize(getApplicationContext());
            LoginManager.getInstance().logOut();
            Intent intent = new Intent(this, SplashScreenActivity.class);
            startActivity(intent);
            finish();
        } else {

            // book della listview e l'adapter relativo
            lisNegozio = findViewById(R.id.lisNegozio);
            itemNegozio = new ArrayList<>();
            adapter = new NegozioListAdapter(NegozioActivity.this, itemNegozio);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loadMoreViewGenerale = inflater.inflate(R.layout.row_load_more, null, false);

            // The footer is added before setAdapter because on older platform versions ListView
            // only accepts header and footer views before an adapter is set.
            lisNegozio.addFooterView(loadMoreViewGenerale);
            lisNegozio.setAdapter(adapter);

            // carico il negozio
            itemNegozio = new ArrayList<>();
            loadingMore = false;
            // LoadNegozio clears the adapter on the UI thread, fetches in the background and fills
            // the list in displayDati.
            new LoadNegozio().execute();

            // navigation
            mToolbar = findViewById(R.id.toolbar);
            // The toolbar has to be the support action bar before the drawer is set up against it.
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            drawerFragment = (FragmentDrawer) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_navigation_drawer);
            drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
            drawerFragment.setDrawerListener(this);
            // The action bar title is left empty because the custom toolbar_title view shows the
            // screen name.
            getSupportActionBar().setTitle("");
            titolo = findViewById(R.id.toolbar_title);

            titolo.setText(getString(R.string.nav_item_negozio));

            note = findViewById(R.id.note);
            note.setText(getString(R.string.negozioNote));

            // The client is stored in DaGame so purchase() and the callbacks share it.
            // enablePendingPurchases is required by the billing library to build the client, and
            // setListener(this) routes billing-flow results to onPurchasesUpdated.
            DaGame.billingClient = BillingClient
                    .newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            DaGame.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Once connected, already owned one-time purchases are fetched so that one
                        // left unconsumed can still be consumed and credited. handlePurchases only
                        // acts on those whose SKU equals the current PRODUCT_ID.
                        Purchase.PurchasesResult result = DaGame.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        List<Purchase> purchases = result.getPurchasesList();

                        // A null or empty list means nothing is pending, so nothing is handled.
                        if (purchases != null && purchases.size() > 0) {
                            handlePurchases(purchases);
                        }
                    }
                }

                // A disconnect is ignored here; purchase() builds and connects a new client
                // whenever the current one is not ready.
                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    /**
     * Effettuo il purchase async
     *
     * @param codice
     */
    public void purchase(final String codice) {
        // With a ready client the flow starts at once. Otherwise a new client is built and the
        // flow starts only if setup reports OK; any other setup result drops the request with no
        // message.
        if (DaGame.billingClient.isReady()) {
            PRODUCT_ID = codice;
            initiatePurchase(codice);
        } else {
            DaGame.billingClient = BillingClient
                    .newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            DaGame.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(final BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        PRODUCT_ID = codice;
                        initiatePurchase(codice);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    /**
     * Avvio il flusso che mi permette di pagare
     *
     * @param codice
     */
    private void initiatePurchase(String codice) {
        // Builds a query for a single SKU. "remove_ads_sub" is the only code queried as a
        // subscription; every other code is queried as a one-time in-app product, the same split
        // onPurchasesUpdated uses.
        List<String> skuList = new ArrayList<>();
        PRODUCT_ID = codice;
        skuList.add(codice);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        if (codice.equals("remove_ads_sub")) {
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        } else {
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        }

        DaGame.billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                // controllo che l'oggetto sia ok e che vi sia l'sku
                if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (skuDetailsList != null) && (skuDetailsList.size() > 0)) {
                    // costruisco l'oggetto per l'acquisto del billing
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList.get(0))
                            .build();
                    // avvio il flusso di acquisto
                    DaGame.billingClient.launchBillingFlow(NegozioActivity.this, flowParams);
                }
            }
        });
    }

    /**
     * Controlla l'acquisto
     *
     * @param billingResult
     * @param purchases
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // controllo i dati sono ok
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // A successful update goes straight to handlePurchases. Any response other than OK or
            // ITEM_ALREADY_OWNED, for example a cancelled purchase, is ignored.
            handlePurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // For an item already owned, the owned purchases of the same type as PRODUCT_ID are
            // queried again and processed. For example, a coin pack bought but never consumed gets
            // consumed and credited now.
            Purchase.PurchasesResult alreadyPurchases = null;
            if (PRODUCT_ID.equals("remove_ads_sub")) {
                alreadyPurchases = DaGame.billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            } else {
                alreadyPurchases = DaGame.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            }
            List<Purchase> alreadyPurchasesList = alreadyPurchases.getPurchasesList();
            if (alreadyPurchasesList != null) {
                handlePurchases(alreadyPurchasesList);
            }
        }
    }

    /**
     * Controllo se riconosco il prodotto da acquistare
     *
     * @param purchases
     */
    void handlePurchases(List<Purchase> purchases) {
        // Each purchase is skipped unless its SKU equals PRODUCT_ID and its state is PURCHASED, so
        // pending purchases are not credited yet. A subscription that is already acknowledged is
        // recorded at once, and an unacknowledged one is acknowledged and recorded by ackPurchase.
        // Any other product is consumed in both branches, and consumeListener records it. For
        // example, "compra_10_vite" is consumed, then recorded with type 3 and amount 30.
        for (final Purchase purchase : purchases) {
            if (PRODUCT_ID.equals(purchase.getSku())) {

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // provvedo al consume
                    if (purchase.isAcknowledged()) {
                        // The order id stored in DaGame.token is the transaction reference
                        // AggiornaProdottoComprato sends to the server.
                        DaGame.token = purchase.getOrderId();
                        if (PRODUCT_ID.equals("remove_ads_sub")) {
                            new AggiornaProdottoComprato(PRODUCT_ID, 1).execute();
                        } else {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            DaGame.billingClient.consumeAsync(consumeParams, consumeListener);
                        }
                    } else {
                        DaGame.token = purchase.getOrderId();
                        if (PRODUCT_ID.equals("remove_ads_sub")) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            DaGame.billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
                        } else {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            DaGame.billingClient.consumeAsync(consumeParams, consumeListener);
                        }
                    }
                }
            }
        }
    }

    /**
     * Responsa di conferma del consume
     *
     * @param billingResult
     * @param purchaseToken
     */
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // On success this replaces DaGame.token with the purchase token before recording the
        // product in PRODUCT_ID.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            DaGame.token = purchaseToken;
            new AggiornaProdottoComprato(PRODUCT_ID, 1).execute();
        }
    }

    /**
     * Luogo in cui recludere la connessione con il billing
     */
    @Override
    public void onDestroy() {
        // The client lives in the shared DaGame field, so this closes the connection for every
        // user of that field. purchase() reconnects later when isReady() is false.
        super.onDestroy();
        if (DaGame.billingClient != null) {
            DaGame.billingClient.endConnection();
        }
    }

    /**
     * Acknowledgement result for the subscription. Only an OK result records the purchase on the
     * server with valore 1; a failure records nothing and shows nothing.
     */
    AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                new AggiornaProdottoComprato(PRODUCT_ID, 1).execute();
            }
        }
    };

    /**
     * Recupero la conferma del'avvenuto consumo del prodotto
     */
    ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
        // Consume result for one-time products. On OK the product in PRODUCT_ID is recorded;
        // DaGame.token keeps the order id set in handlePurchases.
        @Override
        public void onConsumeResponse(BillingResult responseCode, String outToken) {
            if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                new AggiornaProdottoComprato(PRODUCT_ID, 1).execute();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Registra sul server il prodotto acquistato e aggiorna i dati di gioco
     */
    class AggiornaProdottoComprato extends AsyncTask<String, String, String> {

        /**
         * problemi is true when the server call threw. result holds the server's answer, and it
         * stays false for a product code the switch does not know.
         */
        private boolean problemi;
        private boolean result = false;
        private NegozioController controller = new NegozioController();

        private String codice;
        /**
         * valore is sent and stored only for "remove_ads_sub" and "vite_infinite". The life and
         * coin packs ignore it and use the fixed amounts in the switch.
         */
        private int valore;

        /**
         * @param codice
         * @param valore
         */
        public AggiornaProdottoComprato(String codice, int valore) {
            this.codice = codice;
            this.valore = valore;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset before each run so only a failure in this run shows the error dialog.
            problemi = false;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // Each product code maps to a type number and an amount for insertTransazione:
                // "remove_ads_sub" gives 1 and valore, "vite_infinite" gives 2 and valore, the
                // three life packs give 3 with 20, 30 or 40, and the coin packs give 4 with 50 or
                // 100. Any exception sets problemi instead of failing the task.
                switch (codice) {
                    case "remove_ads_sub":
                        result = controller.insertTransazione(DaGame.userid, DaGame.costo, DaGame.token, 1, valore);
                        break;
                    case "vite_infinite":
                        result = controller.insertTransazione(DaGame.userid, DaGame.costo, DaGame.token, 2, valore);
                        break;
                    case "compra_5_vite":
                        result = controller.insertTransazione(DaGame.userid, DaGame.costo, DaGame.token, 3, 20);
                        break;
                    case "compra_10_vite":
                        result = controller.insertTransazione(DaGame.userid, DaGame.costo, DaGame.token, 3, 30);
                        break;
                    case "compra_20_vite":
                        result = controller.insertTransazione(DaGame.userid, DaGame.costo, DaGame.token, 3, 40);
                        break;
                    case "compra_50_monete":
                        result = controller.insertTransazione(DaGame.userid, DaGame.costo, DaGame.token, 4, 50);
                        break;
                    case "compra_100_monete":
                        result = controller.insertTransazione(DaGame.userid, DaGame.costo, DaGame.token, 4, 100);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                problemi = true;
            }
            // The returned string carries no information; the outcome travels in the problemi and
            // result fields.
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            // Game state is credited only after the server returns true, so local values mirror
            // what the server recorded. An exception and a false reply show the same error dialog.
            // For example, "compra_50_monete" with DaGame.coins at 120 leaves it at 170.
            if (!problemi) {
                // this.result is needed because the parameter named result hides the boolean
                // field.
                if (this.result) {
                    switch (codice) {
                        case "remove_ads_sub":
                            showAlertOk(getString(R.string.negozioAcquistoOk));
                            DaGame.pubblicita = valore;
                            break;
                        case "vite_infinite":
                            showAlertOk(getString(R.string.negozioAcquistoOk));
                            DaGame.viteinfinite = valore;
                            break;
                        case "compra_5_vite":
                            showAlertOk(getString(R.string.negozioAcquistoOk));
                            DaGame.sfideComprate += (long) 20;
                            break;
                        case "compra_10_vite":
                            showAlertOk(getString(R.string.negozioAcquistoOk));
                            DaGame.sfideComprate += (long) 30;
                            break;
                        case "compra_20_vite":
                            showAlertOk(getString(R.string.negozioAcquistoOk));
                            DaGame.sfideComprate += (long) 40;
                            break;
                        case "compra_50_monete":
                            showAlertOk(getString(R.string.negozioAcquistoOk));
                            DaGame.coins += (long) 50;
                            break;
                        case "compra_100_monete":
                            showAlertOk(getString(R.string.negozioAcquistoOk));
                            DaGame.coins += (long) 100;
                            break;
                        default:
                            break;
                    }
                } else {
                    showAlertErrore(getString(R.string.negozioAcquistoKo));
                }
            } else {
                showAlertErrore(getString(R.string.negozioAcquistoKo));
            }
        }
    }

    /**
     * Carico la lista negozio
     */
    private class LoadNegozio extends AsyncTask<String, String, String> {

        /**
         * Stays null when one of the caught exceptions occurs, and displayDati treats null like an
         * empty list.
         */
        private ArrayList<HashMap<String, String>> result;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so clearing the adapter here keeps a reload from doubling the
            // rows.
            adapter.clear();
            loadingMore = true;
        }

        @Override
        protected String doInBackground(String... args) {
            NegozioController controller = new NegozioController();
            try {
                // Fetches the catalogue for the device language on the background thread. The four
                // caught exceptions reset loadingMore and leave result null.
                result = controller.getNegozio(DaGame.deviceLanguage);
            } catch (UnsupportedEncodingException e) {
                loadingMore = false;
            } catch (ClientProtocolException e) {
                loadingMore = false;
            } catch (SocketTimeoutException e) {
                loadingMore = false;
            } catch (ConnectTimeoutException e) {
                loadingMore = false;
            }
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            // this.result is the fetched list; the String parameter only carries the constant
            // "OK".
            displayDati(this.result);
        }
    }

    /**
     * Riempio il layout con i dati recuperati dal server
     *
     * @param result
     */
    private void displayDati(ArrayList<HashMap<String, String>> result) {
        // An empty or null reply sets stopLoading and adds nothing. Otherwise each row is appended
        // and the list is redrawn once after the loop.
        if (result == null || result.size() == 0) {
            stopLoading = true;
        } else {
            for (int i = 0; i < result.size(); i++) {
                adapter.add(result.get(i));
            }
            adapter.notifyDataSetChanged();
            loadingMore = false;
        }

        // The loading footer goes away in both cases, so an empty store shows no spinner row.
        lisNegozio.removeFooterView(loadMoreViewGenerale);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared main menu, whose help entry is handled below.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.imgHomeHelp) {
            // DaGame.classeHelp records this class before HelpActivity opens, and this activity
            // then finishes.
            DaGame.classeHelp = NegozioActivity.class;
            Intent intent = new Intent(NegozioActivity.this, HelpActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        displayView(position);
    }

    /**
     * Mi permette di andare sulle pagine settate come position
     *
     * @param position
     */
    private void displayView(int position) {
        // Each drawer position opens one screen with the same slide animation and finishes this
        // activity. Position 8 and any position not listed do nothing.
        switch (position) {
            case 0:
                Intent home = new Intent(this, MainActivity.class);
                startActivity(home);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 1:
                // The challenge screen is blocked when games played exceed the free threshold, no
                // challenges were bought and unlimited lives are off. For example, with a
                // threshold of 100, 101 games, 0 bought and viteinfinite 0, the alert is shown
                // instead.
                if (DaGame.giocate > DaGame.sogliaSfideGratis && DaGame.sfideComprate <= 0 && DaGame.viteinfinite == 0) {
                    DeiduitUtil.showAlertOver100Sfide(this);
                } else {
                    // backCategoria is set before the challenge screen opens.
                    DaGame.backCategoria = "avversari";
                    Intent sfida = new Intent(this, AvversariActivity.class);
                    startActivity(sfida);
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    finish();
                }
                break;
            case 2:
                Intent sfide = new Intent(this, SfideActivity.class);
                startActivity(sfide);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 3:
                Intent tornei = new Intent(this, TorneiActivity.class);
                startActivity(tornei);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 4:
                Intent classifica = new Intent(this, ClassificaActivity.class);
                startActivity(classifica);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 5:
                Intent obiettivi = new Intent(this, ObiettiviActivity.class);
                startActivity(obiettivi);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 6:
                Intent chat = new Intent(this, ChatActivity.class);
                startActivity(chat);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 7:
                Intent utenti = new Intent(this, RicercaUtentiChatActivity.class);
                startActivity(utenti);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 9:
                // AsyncGoProfilo gets this activity as context; this activity is not finished
                // here.
                new AsyncGoProfilo(this).execute();
                break;
        }
    }

    /**
     * Gestione del tasto back
     */
    @Override
    public void onBackPressed() {
        // Back does not simply pop the stack: back() opens the screen named in DaGame.backNegozio.
        back();
    }

    /**
     * Ritorno alla pagina scelta prima
     */
    private void back() {
        // backNegozio must be non-null because equals is called on it. Any value other than the
        // four names listed leads to MainActivity.
        if (DaGame.backNegozio.equals("ScegliActivity")) {
            Intent scegli = new Intent(this, ScegliActivity.class);
            startActivity(scegli);
        } else if (DaGame.backNegozio.equals("RicercaUtentiChatActivity")) {
            Intent utenti = new Intent(this, RicercaUtentiChatActivity.class);
            startActivity(utenti);
        } else if (DaGame.backNegozio.equals("SfideActivity")) {
            Intent sfide = new Intent(this, SfideActivity.class);
            startActivity(sfide);
        } else if (DaGame.backNegozio.equals("AvversariActivity")) {
            Intent sfida = new Intent(this, AvversariActivity.class);
            startActivity(sfida);
        } else {
            Intent home = new Intent(this, MainActivity.class);
            startActivity(home);
        }
        // The animation is set after startActivity, and finish() removes this screen from the
        // stack.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        finish();
    }

    /**
     * Alert personalizzato per gli errori
     *
     * @param messaggio
     */
    public void showAlertErrore(String messaggio) {
        // The error dialog uses the alert_errore layout with no title bar and a transparent window
        // background, so only the layout's own shape is visible.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_errore);

        TextView titolo = dialog.findViewById(R.id.titolo);
        titolo.setText(getString(R.string.alertAttenzione));

        TextView scrivi = dialog.findViewById(R.id.messaggio);
        scrivi.setText(messaggio);

        // Touches outside and plain cancel do not close the dialog; only the OK button or the back
        // key do.
        dialog.setCancelable(false);

        TextView btnOk = dialog.findViewById(R.id.dialogButtonOK);
        btnOk.setText(getString(R.string.alertBtnOk));
        // Clearing the transformation method shows the button text as written, without any
        // all-caps styling.
        btnOk.setTransformationMethod(null);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The key listener returns true for every key, so all key events are consumed while the
        // dialog is open, and back only dismisses it.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return true;
            }
        });
        dialog.show();
        // Sizing runs after show(), once the dialog window exists.
        DeiduitUtil.setFullScreen(dialog, this, 90, 50);
    }

    /**
     * Alert personalizzato Ok
     *
     * @param messaggio
     */
    public void showAlertOk(String messaggio) {
        // Same construction as showAlertErrore but with the alert_ok layout. It is used for
        // purchase confirmations.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.alert_ok);
        // Set dialog title

        TextView titolo = dialog.findViewById(R.id.titolo);
        titolo.setText(getString(R.string.alertAttenzione));
        // set values for custom dialog components - text and button

        TextView scrivi = dialog.findViewById(R.id.messaggio);
        scrivi.setText(messaggio);

        // Not cancelable, for the same reason as the error dialog: only OK or back closes it.
        dialog.setCancelable(false);

        TextView dialogButtonOK = dialog.findViewById(R.id.dialogButtonOK);

        dialogButtonOK.setText(getString(R.string.alertBtnOk));

        dialogButtonOK.setTransformationMethod(null);
        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Consumes every key event, and back only dismisses the dialog without leaving the store.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return true;
            }
        });

        dialog.show();
        // Applied after show() so the window already exists when it is sized.
        DeiduitUtil.setFullScreen(dialog, this, 90, 50);
    }
}
