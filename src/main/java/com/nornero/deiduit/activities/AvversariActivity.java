/*
 * Lets the player pick an opponent from three tabbed lists (random users, friends, recent
 * opponents), each filled by the server the first time its tab is shown. The tab index selects a
 * slot in parallel arrays of headers, lists, adapters and load flags. mostraLista switches the
 * visible slot and starts a CaricaAvversari task when that slot has neither loaded nor is loading.
 * The task fills the slot's adapter and marks it loaded. Tapping a row either opens the shop
 * prompt or stores the opponent in DaGame and moves on to category choice.
 */
package com.nornero.deiduit.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nornero.deiduit.R;
import com.nornero.deiduit.adapters.AvversariListAdapter;
import com.nornero.deiduit.controllers.AvversariController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Scelta dell'avversario da sfidare fra tre liste: utenti casuali, amici e avversari recenti. Ogni
 * lista viene caricata la prima volta che la si apre. Toccando un avversario si passa alla scelta
 * della categoria (CategorieActivity).
 */
public class AvversariActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener {

	/**
	 * Tab indices used to index every per-list array below; the order matches how the headers and
	 * lists are stored in onCreate.
	 */
	private static final int LISTA_CASUALI = 0;
	private static final int LISTA_AMICI = 1;
	private static final int LISTA_RECENTI = 2;

	/** Sfondo e testo delle schede non selezionate, come le schede di SfideActivity. */
	private static final int COLORE_SCHEDA = 0xFFE8EAF6;
	private static final int COLORE_TESTO_SCHEDA = 0xFF303F9F;

	private FragmentDrawer drawerFragment;
	private Toolbar mToolbar;
	private TextView titolo;

	/**
	 * Parallel arrays, one slot per tab: header label, list view, its adapter, whether it has been
	 * filled, and whether a load task is running for it.
	 */
	private TextView[] schede = new TextView[3];
	private ListView[] liste = new ListView[3];
	private AvversariListAdapter[] adapters = new AvversariListAdapter[3];
	private boolean[] caricata = new boolean[3];
	private boolean[] inCaricamento = new boolean[3];
	private TextView lblNessuno;

	/**
	 * Starts at -1 so the first mostraLista call, for any tab, is never short-circuited as a
	 * repeat.
	 */
	private int listaVisualizzata = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avversari);

		// A non-positive userid means no session: the Facebook login is closed too and the splash
		// screen takes over.
		if (DaGame.userid <= 0) {
			FacebookSdk.sdkInitialize(getApplicationContext());
			LoginManager.getInstance().logOut();
			startActivity(new Intent(AvversariActivity.this, SplashScreenActivity.class));
			finish();
		}
		else {
			schede[LISTA_CASUALI] = (TextView) findViewById(R.id.lblAvvCasuali);
			schede[LISTA_AMICI] = (TextView) findViewById(R.id.lblAvvAmici);
			schede[LISTA_RECENTI] = (TextView) findViewById(R.id.lblAvvRecenti);

			liste[LISTA_CASUALI] = (ListView) findViewById(R.id.lisAvvCasuali);
			liste[LISTA_AMICI] = (ListView) findViewById(R.id.lisAvvAmici);
			liste[LISTA_RECENTI] = (ListView) findViewById(R.id.lisAvvRecenti);

			lblNessuno = (TextView) findViewById(R.id.lblAvvNessuno);

			for (int i = 0; i < 3; i++) {
				// Clearing the transformation method drops any text transform the style applies,
				// so headers show their text as written.
				schede[i].setTransformationMethod(null);
				// Every list starts with its own empty adapter; rows are only appended later by
				// CaricaAvversari.
				adapters[i] = new AvversariListAdapter(AvversariActivity.this, new ArrayList<HashMap<String, String>>());
				liste[i].setAdapter(adapters[i]);
			}

			// Must run after the arrays are filled, because addListeners reads schede and liste by
			// index.
			addListeners();

			//****** DrawerFragment
			mToolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayShowHomeEnabled(true);

			drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
			drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
			drawerFragment.setDrawerListener(this);

			getSupportActionBar().setTitle("");
			titolo = (TextView) findViewById(R.id.toolbar_title);
			titolo.setText(getString(R.string.nav_item_avversari));

			// Shows the random-users tab on entry, which also starts its first load.
			mostraLista(LISTA_CASUALI);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.imgHomeHelp) {
			DaGame.classeHelp = AvversariActivity.class;
			startActivity(new Intent(AvversariActivity.this, HelpActivity.class));
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDrawerItemSelected(View view, int position) {
		DeiduitUtil.apriVoceDrawer(this, position);
	}

	@Override
	public void onBackPressed() {
		back();
	}

	private void back() {
		startActivity(new Intent(AvversariActivity.this, MainActivity.class));
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		finish();
	}

	public void addListeners() {
		for (int i = 0; i < 3; i++) {
			// A final copy of the loop index, captured by the click listener; i itself keeps
			// changing.
			final int lista = i;
			schede[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mostraLista(lista);
				}
			});

			liste[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Adapter items are the HashMap rows from the controller, so the cast matches
					// what AvversariListAdapter holds.
					HashMap<String, String> avversario = (HashMap<String, String>) parent.getItemAtPosition(position);
					sfida(avversario);
				}
			});
		}
	}

	/**
	 * Oltre la soglia delle sfide gratuite, senza sfide comprate e senza vite infinite, si propone
	 * il negozio (che torna qui); altrimenti si sceglie la categoria della sfida.
	 */
	private void sfida(HashMap<String, String> avversario) {
		String idAvversario = avversario.get(AvversariController.TAG_ID);
		// A row without an id is ignored; nothing is opened.
		if (idAvversario == null) {
			return;
		}

		// Example: giocate 101 with sogliaSfideGratis 100, sfideComprate 0 and viteinfinite 0
		// opens the shop alert; with sfideComprate 1 or viteinfinite 1 the challenge goes ahead.
		if (DaGame.giocate > DaGame.sogliaSfideGratis
			&& DaGame.sfideComprate <= 0
			&& DaGame.viteinfinite == 0)
		{
			DaGame.backNegozio = "AvversariActivity";
			DeiduitUtil.showAlertOver100Sfide(AvversariActivity.this);
		}
		else {
			// The opponent is passed to CategorieActivity only through these DaGame fields, so
			// they must be set before the activity starts.
			DaGame.idAvversario = Long.parseLong(idAvversario);
			DaGame.usernameAvversario = avversario.get(AvversariController.TAG_USERNAME);
			DaGame.sfidaSingola = false;
			DaGame.backCategoria = "avversari";
			startActivity(new Intent(AvversariActivity.this, CategorieActivity.class));
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			finish();
		}
	}

	/**
	 * Mostra una delle tre liste e la carica se non e' ancora stata caricata.
	 */
	private void mostraLista(int lista) {
		// Tapping the tab already shown does nothing, and that includes not retrying a failed
		// load.
		if (lista == listaVisualizzata) {
			return;
		}
		listaVisualizzata = lista;

		for (int i = 0; i < 3; i++) {
			if (i == lista) {
				schede[i].setBackgroundColor(ContextCompat.getColor(AvversariActivity.this, R.color.colorPrimary));
				schede[i].setTextColor(Color.WHITE);
				liste[i].setVisibility(View.VISIBLE);
			}
			else {
				schede[i].setBackgroundColor(COLORE_SCHEDA);
				schede[i].setTextColor(COLORE_TESTO_SCHEDA);
				liste[i].setVisibility(View.GONE);
			}
		}

		// Re-evaluated on every switch, because the empty-list label belongs to whichever tab is
		// now visible.
		aggiornaNessuno();

		// A failed load leaves caricata false, so the same tab retries the next time the user
		// switches to it from another tab. The inCaricamento check keeps a second task from
		// appending the same rows twice.
		if (!caricata[lista] && !inCaricamento[lista]) {
			new CaricaAvversari(lista).execute();
		}
	}

	private void aggiornaNessuno() {
		if (caricata[listaVisualizzata] && adapters[listaVisualizzata].getCount() == 0) {
			lblNessuno.setVisibility(View.VISIBLE);
		}
		else {
			lblNessuno.setVisibility(View.GONE);
		}
	}

	// Caricamento di una delle liste avversari
	private class CaricaAvversari extends AsyncTask<String, String, String> {

		/**
		 * The tab this task loads; it is fixed at construction and can differ from the tab visible
		 * when the result arrives.
		 */
		private int lista;
		private ArrayList<HashMap<String, String>> result;
		private boolean problemi;
		private ProgressDialog pDialog;

		CaricaAvversari(int lista) {
			this.lista = lista;
		}

		@Override
		protected void onPreExecute() {
			problemi = false;
			// Set on the main thread as execute runs, so any tab tap that follows already sees the
			// load in progress.
			inCaricamento[lista] = true;

			pDialog = new ProgressDialog(AvversariActivity.this);
			pDialog.setMessage(Html.fromHtml(getString(R.string.rowCaricamentoDati)));
			pDialog.setIndeterminate(false);
			// The dialog can be dismissed with Back, but the task keeps running; onPostExecute
			// dismisses the dialog only if it is still showing.
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			AvversariController controller = new AvversariController(AvversariActivity.this);
			try {
				switch (lista) {
					case LISTA_AMICI:
						result = controller.avversariDisponibiliTraAmici(DaGame.userid);
						break;
					case LISTA_RECENTI:
						result = controller.avversariRecenti(DaGame.userid);
						break;
					// The default branch covers LISTA_CASUALI, the random opponents.
					default:
						result = controller.avversariDisponibiliRandom(DaGame.userid);
						break;
				}
			} catch (UnsupportedEncodingException e) {
				problemi = true;
			} catch (ClientProtocolException e) {
				problemi = true;
			} catch (SocketTimeoutException e) {
				problemi = true;
			} catch (ConnectTimeoutException e) {
				problemi = true;
			}
			// The returned string is not used; the outcome is carried by problemi and result.
			return "OK";
		}

		@Override
		protected void onPostExecute(String esito) {
			// Cleared before the finishing check, so the flag never stays set after the task ends.
			inCaricamento[lista] = false;
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			// If the activity is already closing, no alert or list update is attempted.
			if (isFinishing()) {
				return;
			}
			// A null result with no caught exception is treated the same as a connection error.
			if (problemi || result == null) {
				DeiduitUtil.showAlertErrore(AvversariActivity.this, getString(R.string.connessioneErrore));
			}
			else {
				for (int i = 0; i < result.size(); i++) {
					adapters[lista].add(result.get(i));
				}
				adapters[lista].notifyDataSetChanged();
				// Marked loaded only on success, so the loaded-and-empty label can appear and the
				// tab will not reload.
				caricata[lista] = true;
				// Updates the label for the visible tab, which may differ from the tab just
				// loaded.
				aggiornaNessuno();
			}
			// Drops the reference to the list once its rows have been copied into the adapter.
			result = null;
		}
	}
}
