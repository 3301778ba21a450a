/*
 * Lets a signed-in player choose someone to talk to: an empty search field lists friends, and any
 * other text lists matching users. Each load goes through carica, which cancels the running
 * CaricaUtenti and starts a new one. That task asks ChatController in the background, then on the
 * main thread either refills the adapter through displayDati or shows a connection alert, one at a
 * time. Back and the help item start another screen and finish this one.
 */
package com.nornero.deiduit.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nornero.deiduit.R;
import com.nornero.deiduit.adapters.RicercaAmiciChatListAdapter;
import com.nornero.deiduit.controllers.ChatController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Inizia conversazione: mostra gli amici e, quando si scrive nel campo di ricerca, gli utenti
 * trovati. Da ogni riga si apre la conversazione o si lancia una sfida (RicercaAmiciChatListAdapter).
 */
public class RicercaUtentiChatActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener {

	private FragmentDrawer drawerFragment;
	private Toolbar mToolbar;
	private TextView titolo;

	private EditText ricercaUtenti;
	private TextView lblElenco;
	private TextView lblNessuno;
	private ListView listaUtenti;
	private RicercaAmiciChatListAdapter adapter;

	/** Ricerca in corso: una nuova ricerca annulla la precedente, cosi' vince l'ultimo testo. */
	private CaricaUtenti caricamento;
	/**
	 * The last error alert opened here, kept so showAlertErrore can tell whether one is still on
	 * screen.
	 */
	private Dialog dialogErrore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ricerca_utenti_chat);

		// A userid of zero or below means no player is signed in: the Facebook session is closed
		// and the splash screen replaces this one, so none of the views below are bound.
		if (DaGame.userid <= 0) {
			FacebookSdk.sdkInitialize(getApplicationContext());
			LoginManager.getInstance().logOut();
			startActivity(new Intent(RicercaUtentiChatActivity.this, SplashScreenActivity.class));
			finish();
		}
		else {
			lblElenco = (TextView) findViewById(R.id.lblRicElenco);
			lblNessuno = (TextView) findViewById(R.id.lblRicNessuno);
			listaUtenti = (ListView) findViewById(R.id.lisRicercaUtenti);

			// The adapter starts empty and stays on the ListView for the screen's life;
			// displayDati only swaps its rows.
			adapter = new RicercaAmiciChatListAdapter(RicercaUtentiChatActivity.this, new ArrayList<HashMap<String, String>>());
			listaUtenti.setAdapter(adapter);

			ricercaUtenti = (EditText) findViewById(R.id.txtRicercaUtenti);
			ricercaUtenti.setHint(Html.fromHtml(getString(R.string.ricLblHint)));

			addListeners();

			//****** DrawerFragment
			mToolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayShowHomeEnabled(true);

			drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
			drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
			drawerFragment.setDrawerListener(this);

			// The action bar's own title is blanked so only the toolbar_title view shows a title.
			getSupportActionBar().setTitle("");
			titolo = (TextView) findViewById(R.id.toolbar_title);
			titolo.setText(getString(R.string.nav_item_inizia_conversazione));

			// All'apertura il campo e' vuoto: si mostrano gli amici.
			carica("", true);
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

		// The help screen opens with this class saved in DaGame.classeHelp, and this screen is
		// finished rather than kept beneath it.
		if (id == R.id.imgHomeHelp) {
			DaGame.classeHelp = RicercaUtentiChatActivity.class;
			startActivity(new Intent(RicercaUtentiChatActivity.this, HelpActivity.class));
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
		// Back never just pops this screen: back() always starts another one and finishes this.
		back();
	}

	/**
	 * Si torna alla chat quando la ricerca e' stata aperta da li' (backRicercaUtenti "chat"),
	 * altrimenti alla home.
	 */
	private void back() {
		Intent nextScreen;
		// Comparing from the constant's side sends a null backRicercaUtenti home instead of
		// throwing.
		if ("chat".equals(DaGame.backRicercaUtenti)) {
			nextScreen = new Intent(RicercaUtentiChatActivity.this, ChatActivity.class);
		}
		else {
			nextScreen = new Intent(RicercaUtentiChatActivity.this, MainActivity.class);
		}
		startActivity(nextScreen);
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		finish();
	}

	public void addListeners() {
		ricercaUtenti.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit reloads, without a wait dialog; trimming makes an all-blank field,
				// such as three spaces, show the friends again.
				carica(s.toString().trim(), false);
			}
		});
	}

	/**
	 * Testo vuoto: elenco amici; altrimenti ricerca utenti con quel testo.
	 */
	private void carica(String testo, boolean mostraAttesa) {
		// cancel(false) lets the running request finish, but AsyncTask then calls onCancelled
		// instead of onPostExecute, so only the latest text can fill the list: typing ab and then
		// abc while ab is still loading shows only abc's results.
		if (caricamento != null) {
			caricamento.cancel(false);
		}
		caricamento = new CaricaUtenti(testo, mostraAttesa);
		caricamento.execute();
	}

	private void displayDati(String testo, ArrayList<HashMap<String, String>> dati) {
		// The label follows the same empty-text rule that chose friends or search in
		// doInBackground.
		if (testo.length() == 0) {
			lblElenco.setText(getString(R.string.ricLblAmici));
		}
		else {
			lblElenco.setText(getString(R.string.ricLblRisultati));
		}

		adapter.clear();
		for (int i = 0; i < dati.size(); i++) {
			adapter.add(dati.get(i));
		}
		adapter.notifyDataSetChanged();

		// The no-results label shows only when no row came back, for example a search that matches
		// nobody.
		lblNessuno.setVisibility(dati.size() == 0 ? View.VISIBLE : View.GONE);
	}

	public void showAlertErrore(String messaggio) {
		// Con la ricerca a ogni tasto gli errori di rete arriverebbero a raffica: un alert alla volta.
		if (dialogErrore != null && dialogErrore.isShowing()) {
			return;
		}
		// The returned dialog is kept for the isShowing check above.
		dialogErrore = DeiduitUtil.showAlertErrore(RicercaUtentiChatActivity.this, messaggio);
	}

	// Caricamento amici o risultati della ricerca
	private class CaricaUtenti extends AsyncTask<String, String, String> {

		private String testo;
		private boolean mostraAttesa;
		/**
		 * Filled in the background and read on the main thread in onPostExecute; it stays null if
		 * the request threw.
		 */
		private ArrayList<HashMap<String, String>> result;
		/**
		 * Set when the controller throws one of the four caught exceptions.
		 */
		private boolean problemi;
		private ProgressDialog pDialog;

		CaricaUtenti(String testo, boolean mostraAttesa) {
			this.testo = testo;
			this.mostraAttesa = mostraAttesa;
		}

		@Override
		protected void onPreExecute() {
			problemi = false;

			// Only the first load, started from onCreate, asks for the wait dialog.
			if (mostraAttesa) {
				pDialog = new ProgressDialog(RicercaUtentiChatActivity.this);
				pDialog.setMessage(Html.fromHtml(getString(R.string.rowCaricamentoDati)));
				pDialog.setIndeterminate(false);
				// Backing out of the dialog only hides it; the task goes on and may still fill the
				// list.
				pDialog.setCancelable(true);
				pDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... args) {
			ChatController controller = new ChatController();
			try {
				if (testo.length() == 0) {
					result = controller.getListaAmici(DaGame.userid);
				}
				else {
					result = controller.getRicercaUtenti(DaGame.userid, testo, DaGame.username);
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
			// The returned string is never read; the outcome travels in problemi and result.
			return "OK";
		}

		@Override
		protected void onCancelled(String esito) {
			// A task replaced by a newer search only closes its own dialog and leaves the list
			// alone.
			chiudiAttesa();
		}

		@Override
		protected void onPostExecute(String esito) {
			chiudiAttesa();
			// The screen may have been left while the request ran, and nothing is shown on a
			// finishing activity.
			if (isFinishing()) {
				return;
			}
			// A null list with no exception is treated the same as a network failure.
			if (problemi || result == null) {
				showAlertErrore(getString(R.string.connessioneErrore));
			}
			else {
				displayDati(testo, result);
			}
			result = null;
		}

		private void chiudiAttesa() {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}
	}
}
