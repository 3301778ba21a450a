/*
 * Home screen. It first draws the player's state from the values already in DaGame, then refreshes
 * part of that state from the server in the background and redraws. It also sends the device's
 * push registration id to the server, at most once per user while the process lives. Buttons lead
 * to play, the reward video, the Master program and a Facebook invite, and Back asks before
 * closing the game. DaGame is the shared state: this screen both reads it and rewrites it.
 */
package com.nornero.deiduit.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nornero.deiduit.R;
import com.nornero.deiduit.controllers.HomeController;
import com.nornero.deiduit.controllers.LoginController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.SituazioneUtenteDTO;
import com.nornero.deiduit.utils.AsyncInvitaFb;
import com.nornero.deiduit.utils.DeiduitUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Home del gioco: mostra la situazione del giocatore tenuta in DaGame (monete, vite, livello,
 * cuffie, punti, messaggi non letti, news), la aggiorna dal server all'apertura e porta a Gioca
 * (ScegliActivity), al video premio, al programma Master e all'invito Facebook.
 */
public class MainActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener {

	/**
	 * Utente per cui l'id di registrazione push e' gia' stato inviato: l'invio si fa una volta
	 * sola per utente finche' l'app resta in memoria.
	 */
	private static long registrationIdInviatoPer = 0;

	private FragmentDrawer drawerFragment;
	private Toolbar mToolbar;
	private TextView titolo;

	private ImageView imgAvatar;
	private TextView lblUsername;
	private TextView lblLivello;
	private TextView lblMonete;
	private TextView lblVite;
	private TextView lblProssimaVita;
	private TextView lblCuffie;
	private TextView lblPunti;
	private TextView lblMessaggi;
	private TextView lblNews;
	private TextView lblGioca;
	private TextView lblVideo;
	private TextView lblMaster;
	private TextView lblInvita;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Senza sessione si chiude anche quella Facebook e si torna alla splash.
		if (DaGame.userid <= 0) {
			FacebookSdk.sdkInitialize(getApplicationContext());
			LoginManager.getInstance().logOut();
			startActivity(new Intent(MainActivity.this, SplashScreenActivity.class));
			finish();
		}
		else {
			// Runs before displaySituazione, which may load the Facebook avatar through the
			// ImageLoader.
			inizializzaImageLoader();

			imgAvatar = (ImageView) findViewById(R.id.imgHomeAvatar);
			lblUsername = (TextView) findViewById(R.id.lblHomeUsername);
			lblLivello = (TextView) findViewById(R.id.lblHomeLivello);
			lblMonete = (TextView) findViewById(R.id.lblHomeMonete);
			lblVite = (TextView) findViewById(R.id.lblHomeVite);
			lblProssimaVita = (TextView) findViewById(R.id.lblHomeProssimaVita);
			lblCuffie = (TextView) findViewById(R.id.lblHomeCuffie);
			lblPunti = (TextView) findViewById(R.id.lblHomePunti);
			lblMessaggi = (TextView) findViewById(R.id.lblHomeMessaggi);
			lblNews = (TextView) findViewById(R.id.lblHomeNews);
			lblGioca = (TextView) findViewById(R.id.lblHomeGioca);
			lblVideo = (TextView) findViewById(R.id.lblHomeVideo);
			lblMaster = (TextView) findViewById(R.id.lblHomeMaster);
			lblInvita = (TextView) findViewById(R.id.lblHomeInvita);

			// Clearing the transformation method keeps the button labels from being restyled, for
			// example to all caps, by the theme.
			lblGioca.setTransformationMethod(null);
			lblVideo.setTransformationMethod(null);
			lblMaster.setTransformationMethod(null);
			lblInvita.setTransformationMethod(null);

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
			titolo.setText(getString(R.string.nav_item_home));

			// Prima i valori gia' noti, poi quelli aggiornati dal server.
			displaySituazione();
			new AggiornaSituazioneUtente().execute();

			// Example: after logging out and back in as another user in the same process, userid
			// no longer matches the stored value, so the id is sent again. With no push instance
			// nothing is sent.
			if (DaGame.pushAppsInstance != null && registrationIdInviatoPer != DaGame.userid) {
				new AggiornaRegistrationId().execute();
			}
		}
	}

	/**
	 * Universal Image Loader viene configurato una volta sola: tutte le liste con le foto Facebook
	 * usano l'ImageLoader e DaGame.defaultOptions.
	 */
	private void inizializzaImageLoader() {
		// ImageLoader is a process-wide singleton; the isInited check keeps it from being
		// initialised again each time Home opens.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		// The shared display options are built once and kept in DaGame, caching in both memory and
		// on disk.
		if (DaGame.defaultOptions == null) {
			DaGame.defaultOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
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
			DaGame.classeHelp = MainActivity.class;
			startActivity(new Intent(MainActivity.this, HelpActivity.class));
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDrawerItemSelected(View view, int position) {
		DeiduitUtil.apriVoceDrawer(this, position);
	}

	public void addListeners() {
		lblGioca.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ScegliActivity.class));
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				finish();
			}
		});

		lblVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, VideoActivity.class));
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				finish();
			}
		});

		lblMaster.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, MasterActivity.class));
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				finish();
			}
		});

		lblInvita.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Registra l'invito sul server; un errore di connessione mostra il suo alert.
				new AsyncInvitaFb(MainActivity.this).execute();
			}
		});
	}

	/**
	 * Scrive nella schermata i valori correnti di DaGame.
	 */
	private void displaySituazione() {
		String fbId = DaGame.facebookId;
		try {
			// The Facebook id can hold the literal text "null" as well as being null or empty; all
			// three cases use the built-in avatar instead.
			if ((fbId != null) && !fbId.equals("null") && !fbId.equals("")) {
				// Graph API profile picture of that Facebook id in large size, loaded
				// asynchronously into imgAvatar.
				ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + fbId + "/picture?type=large", imgAvatar, DaGame.defaultOptions);
			}
			else {
				imgAvatar.setImageResource(DeiduitUtil.getAvatarResource(DaGame.avatar));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		lblUsername.setText(DaGame.username);
		lblLivello.setText(getString(R.string.homeLblLivello).concat(" ").concat(String.valueOf(DaGame.livello)));
		lblMonete.setText(getString(R.string.homeLblMonete).concat(": ").concat(String.valueOf(DaGame.coins)));

		// Vite disponibili: quelle che si ricaricano piu' quelle comprate (come DaGame.possoGiocare).
		if (DaGame.viteinfinite == 1) {
			lblVite.setText(getString(R.string.homeLblVite).concat(": ").concat(getString(R.string.homeLblViteInfinite)));
			lblProssimaVita.setVisibility(View.GONE);
		}
		else {
			// Example: sfideToDo 3 and sfideComprate 2 show as 5.
			lblVite.setText(getString(R.string.homeLblVite).concat(": ").concat(String.valueOf(DaGame.sfideToDo + DaGame.sfideComprate)));
			if (DaGame.nextSfida != null) {
				// 24-hour hour and minute separated by a dot, for example 14.05.
				SimpleDateFormat sdfOra = new SimpleDateFormat("HH.mm");
				lblProssimaVita.setText(getString(R.string.homeLblProssimaVita).concat(" ").concat(sdfOra.format(DaGame.nextSfida)));
				lblProssimaVita.setVisibility(View.VISIBLE);
			}
			else {
				lblProssimaVita.setVisibility(View.GONE);
			}
		}

		lblCuffie.setText(getString(R.string.homeLblCuffie).concat(": ").concat(String.valueOf(DaGame.cuffie)));
		lblPunti.setText(getString(R.string.homeLblPunti).concat(": ").concat(String.valueOf(DaGame.puntiClassifica)));
		lblMessaggi.setText(getString(R.string.homeLblMessaggi).concat(": ").concat(String.valueOf(DaGame.nuoviMessaggi)));

		// The news can also be the literal text "null"; the label is shown only for real content,
		// which is rendered as HTML.
		if (DaGame.news != null && !DaGame.news.equals("") && !DaGame.news.equals("null")) {
			lblNews.setText(Html.fromHtml(DaGame.news));
			lblNews.setVisibility(View.VISIBLE);
		}
		else {
			lblNews.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * Home e' l'ultima schermata: Back chiede se uscire dal gioco.
	 */
	private void back() {
		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_scelta);

		TextView textTitolo = (TextView) dialog.findViewById(R.id.titolo);
		textTitolo.setText(Html.fromHtml(getString(R.string.alertAttenzione)));

		TextView textMessaggio = (TextView) dialog.findViewById(R.id.messaggio);
		textMessaggio.setText(Html.fromHtml(getString(R.string.homeLblUscire)));

		// Not cancelable, so only the two buttons close the dialog.
		dialog.setCancelable(false);
		TextView textSi = (TextView) dialog.findViewById(R.id.dialogButtonSi);
		textSi.setText(Html.fromHtml(getString(R.string.alertBtnSi)));
		textSi.setTransformationMethod(null);

		TextView textNo = (TextView) dialog.findViewById(R.id.dialogButtonNo);
		textNo.setText(Html.fromHtml(getString(R.string.alertBtnNo)));
		textNo.setTransformationMethod(null);

		textSi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Finishing Home after confirmation leaves the game, since Home has no screen
				// behind it in this flow.
				finish();
			}
		});

		textNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

		DeiduitUtil.setFullScreen(dialog, MainActivity.this, 90, 50);
	}

	/**
	 * Rilegge dal server la situazione dell'utente e i messaggi non letti e li copia in DaGame. La news viene gia' scritta
	 * in DaGame dal controller; livello, cuffie e prossima vita non arrivano da questa chiamata e
	 * restano quelli del login.
	 */
	private class AggiornaSituazioneUtente extends AsyncTask<String, String, String> {

		private SituazioneUtenteDTO result;
		private long nuoviMessaggi;
		private boolean problemi;

		@Override
		protected void onPreExecute() {
			problemi = false;
		}

		@Override
		protected String doInBackground(String... args) {
			HomeController controller = new HomeController();
			try {
				// The two server calls run in sequence; if the first throws, the unread-message
				// count is not fetched and nothing in DaGame changes.
				result = controller.getSituazioneUtente(DaGame.userid);
				nuoviMessaggi = new LoginController().getNumeroMessaggiNonLetti(DaGame.userid);
			} catch (UnsupportedEncodingException e) {
				problemi = true;
			} catch (ClientProtocolException e) {
				problemi = true;
			} catch (SocketTimeoutException e) {
				problemi = true;
			} catch (ConnectTimeoutException e) {
				problemi = true;
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String esito) {
			// Nothing is shown or written to DaGame if Home is already closing.
			if (isFinishing()) {
				return;
			}
			// On error only an alert is shown; the values drawn earlier from DaGame stay on
			// screen.
			if (problemi) {
				DeiduitUtil.showAlertErrore(MainActivity.this, getString(R.string.connessioneErrore));
			}
			else if (result != null) {
				// Only the fields listed here are overwritten; the others keep the values set at
				// login.
				DaGame.sfideComprate = result.getSfideComprate();
				DaGame.sfideToDo = result.getSfideTodo();
				DaGame.pubblicita = result.getPubblicita();
				DaGame.viteinfinite = result.getViteinfinite();
				DaGame.giocate = result.getGiocate();
				DaGame.sogliaSfideGratis = result.getSogliasfidegratis();
				DaGame.coins = result.getCoins();
				DaGame.puntiLivello = result.getPuntiLivello();
				DaGame.puntiClassifica = result.getPuntiClassifica();
				DaGame.rivincita = result.getRivincita();
				// Stored together with the rest, so the message count is updated only when the
				// situation call also succeeded.
				DaGame.nuoviMessaggi = nuoviMessaggi;

				// Redraws the whole screen from the updated DaGame values.
				displaySituazione();
			}
		}
	}

	/**
	 * Invia al server l'id di registrazione push del dispositivo. Un errore non mostra nulla: si
	 * riprova alla prossima apertura della home.
	 */
	private class AggiornaRegistrationId extends AsyncTask<String, String, String> {

		private String registrationId;
		private String deviceId;
		private long utente;
		private boolean inviato;

		@Override
		protected void onPreExecute() {
			// The push instance is read on the main thread before the request. utente keeps the
			// user the id is sent for, even if DaGame.userid changes before the reply.
			registrationId = DaGame.pushAppsInstance.getDeviceRegistrationId();
			deviceId = DaGame.pushAppsInstance.getDeviceId();
			utente = DaGame.userid;
			inviato = false;
		}

		@Override
		protected String doInBackground(String... args) {
			HomeController controller = new HomeController();
			try {
				// The controller reports success as a boolean; each caught exception counts as not
				// sent.
				inviato = controller.updateRegistrationId(registrationId, deviceId);
			} catch (UnsupportedEncodingException e) {
				inviato = false;
			} catch (ClientProtocolException e) {
				inviato = false;
			} catch (SocketTimeoutException e) {
				inviato = false;
			} catch (ConnectTimeoutException e) {
				inviato = false;
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String esito) {
			// Only a successful send records the user, so after a failure the check in onCreate
			// sends again the next time Home opens.
			if (inviato) {
				registrationIdInviatoPer = utente;
				DaGame.deviceId = deviceId;
			}
		}
	}
}
