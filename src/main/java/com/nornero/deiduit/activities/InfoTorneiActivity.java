/*
 * Shows the standings of the tournament whose id is stored in DaGame.idTorneo. One background task
 * fetches the rows once, in onCreate, and appends them to a list adapter that starts empty. A
 * label appears when the server returns no rows. The side menu and the help entry behave as on the
 * other main screens, and Back returns to the tournament list.
 */
package com.nornero.deiduit.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nornero.deiduit.R;
import com.nornero.deiduit.adapters.InfoTorneiListAdapter;
import com.nornero.deiduit.controllers.SfidaController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Classifica del torneo scelto in TorneiActivity (DaGame.idTorneo). Back torna ai tornei.
 */
public class InfoTorneiActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener {

	private FragmentDrawer drawerFragment;
	private Toolbar mToolbar;
	private TextView titolo;

	private ListView listaClassifica;
	private TextView lblNessuno;
	private InfoTorneiListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_tornei);

		// With no logged-in user, the Facebook session is closed too and the splash screen takes
		// over.
		if (DaGame.userid <= 0) {
			FacebookSdk.sdkInitialize(getApplicationContext());
			LoginManager.getInstance().logOut();
			startActivity(new Intent(InfoTorneiActivity.this, SplashScreenActivity.class));
			finish();
		}
		else {
			listaClassifica = (ListView) findViewById(R.id.lisInfoTorneo);
			lblNessuno = (TextView) findViewById(R.id.lblInfoTorneoNessuno);

			// Starts empty; rows are added only by CaricaClassificaTorneo after the server
			// answers.
			adapter = new InfoTorneiListAdapter(InfoTorneiActivity.this, new ArrayList<HashMap<String, String>>());
			listaClassifica.setAdapter(adapter);

			//****** DrawerFragment
			mToolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayShowHomeEnabled(true);

			drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
			drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
			drawerFragment.setDrawerListener(this);

			getSupportActionBar().setTitle("");
			titolo = (TextView) findViewById(R.id.toolbar_title);
			// The toolbar title is a separate TextView, so the action bar's own title is blanked
			// on the line above.
			titolo.setText(getString(R.string.infoTorneiLblTitolo));

			// Loaded once per opening; after an error nothing retries until the screen is opened
			// again.
			new CaricaClassificaTorneo().execute();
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
			DaGame.classeHelp = InfoTorneiActivity.class;
			startActivity(new Intent(InfoTorneiActivity.this, HelpActivity.class));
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
		// Back always opens the tournament list, no matter how this screen was reached.
		startActivity(new Intent(InfoTorneiActivity.this, TorneiActivity.class));
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		finish();
	}

	// Caricamento classifica del torneo
	private class CaricaClassificaTorneo extends AsyncTask<String, String, String> {

		private ArrayList<HashMap<String, String>> result;
		private boolean problemi;
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			problemi = false;

			pDialog = new ProgressDialog(InfoTorneiActivity.this);
			pDialog.setMessage(Html.fromHtml(getString(R.string.rowCaricamentoDati)));
			pDialog.setIndeterminate(false);
			// The dialog can be dismissed with Back while the task keeps running; onPostExecute
			// checks isShowing before dismissing.
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			SfidaController controller = new SfidaController();
			try {
				// The tournament is read from DaGame at run time, so TorneiActivity must set
				// idTorneo before starting this screen.
				result = controller.getInfoTorneo(DaGame.idTorneo);
			} catch (UnsupportedEncodingException e) {
				problemi = true;
			} catch (ClientProtocolException e) {
				problemi = true;
			} catch (SocketTimeoutException e) {
				problemi = true;
			} catch (ConnectTimeoutException e) {
				problemi = true;
			}
			// The return value is not used; success or failure is read from problemi and result.
			return "OK";
		}

		@Override
		protected void onPostExecute(String esito) {
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			// Stops here if the activity is closing, so no alert is shown over a screen that is
			// going away.
			if (isFinishing()) {
				return;
			}
			// A null result with no caught exception also counts as a connection error, and the
			// list stays empty.
			if (problemi || result == null) {
				DeiduitUtil.showAlertErrore(InfoTorneiActivity.this, getString(R.string.connessioneErrore));
			}
			else {
				for (int i = 0; i < result.size(); i++) {
					adapter.add(result.get(i));
				}
				adapter.notifyDataSetChanged();
				// Example: zero rows shows the empty-standings label; three rows hide it and fill
				// the list.
				lblNessuno.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);
			}
			// Releases the fetched list once its rows are in the adapter.
			result = null;
		}
	}
}
