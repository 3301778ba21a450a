/*
 * Shows the signed-in user's challenges in a single ListView that switches between three lists: to
 * play, proposed and closed. Each list is fetched from SfidaController by its own AsyncTask and
 * shown through its own adapter. onCreate sends a user without a positive DaGame.userid back to
 * the splash screen after a Facebook logout. Otherwise it wires the three tab layouts and the row
 * clicks, then starts loading the to-play list. Each task flags a failure in doInBackground, then
 * on the UI thread either swaps the adapter, sets listaVisualizzata and the title, or shows
 * showAlertErrore. Tapping a to-play row loads that challenge into the shared DaGame state and
 * opens RoundSplashActivity.
 */
package com.nornero.deiduit.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nornero.deiduit.R;
import com.nornero.deiduit.adapters.SfideChiuseListAdapter;
import com.nornero.deiduit.adapters.SfideDaGiocareListAdapter;
import com.nornero.deiduit.adapters.SfideProposteListAdapter;
import com.nornero.deiduit.controllers.SfidaController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.SfidaDTO;
import com.nornero.deiduit.utils.AsyncGoProfilo;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class SfideActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener {

	/**
	 * Created only at the end of the signed-in branch of onCreate; onActivityResult hands every
	 * result to it.
	 */
	private CallbackManager sCallbackManager;
	private ListView lista;
	/**
	 * Which list the adapter holds: "" until the first successful load, then "DA_GIOCARE",
	 * "PROPOSTE" or "CHIUSE". It is set only when a load succeeds, and row clicks act only while
	 * it is "DA_GIOCARE".
	 */
	private String listaVisualizzata;
	/**
	 * Toolbar heading; the proposed and closed tab listeners compare its text against their own
	 * label to decide whether to reload.
	 */
	private TextView titolo;
	private LinearLayout sfideDaGiocare;
	private LinearLayout sfideProposte;
	private LinearLayout sfideConcluse;

    private Toolbar mToolbar;
    private FragmentDrawer drawerFragment;

    @SuppressLint("NewApi")
	@Override
	protected void onCreate (final Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_sfide);
		
		// A userid of zero or below is treated as no signed-in user. The screen logs out of
		// Facebook, opens the splash screen and finishes without building any of the views below.
		if (DaGame.userid<=0) {
	        final Context context= getApplicationContext();
	        FacebookSdk.sdkInitialize(context);
	        LoginManager.getInstance().logOut();
	        startActivity(new Intent(SfideActivity.this, SplashScreenActivity.class));
	        finish();
		}
		else {
		
			// Empty rather than "DA_GIOCARE", so until the first load completes, row clicks do
			// nothing and a tap on the to-play tab starts another load.
			this.listaVisualizzata="";
			this.titolo = (TextView) findViewById (R.id.toolbar_title);
			// The title starts on the to-play label because that is the list the task started
			// below will load.
			this.titolo.setText (getString (R.string.nav_item_sfide).concat(" ").concat(getString (R.string.sfideLblDaGiocare)));
			this.lista = (ListView) this.findViewById (R.id.listSfide);

			this.sfideConcluse = (LinearLayout) this.findViewById (R.id.lblConcluse);
			this.sfideDaGiocare = (LinearLayout) this.findViewById (R.id.lblDaGiocare);
			this.sfideProposte = (LinearLayout) this.findViewById (R.id.lblProposte);

			// addListeners dereferences lista and the three tab layouts, so it must run after the
			// findViewById calls above.
			this.addListeners();
			// The task's onPreExecute runs at once on this thread and shows the progress dialog;
			// the network call follows in the background.
			new AttemptSfideDaGiocare ().execute ();

            this.mToolbar=(Toolbar)findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.drawerFragment = (FragmentDrawer)getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
            this.drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
            this.drawerFragment.setDrawerListener(this);

            // The action bar's own title is blanked because the custom TextView titolo carries the
            // heading.
            getSupportActionBar ().setTitle ("");

			this.sCallbackManager = CallbackManager.Factory.create();
		}
	}

	@SuppressWarnings ("static-access")
	@Override
	protected void onActivityResult (final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult (requestCode, resultCode, data);
		// Passing the result on lets Facebook SDK flows started from this screen receive their
		// outcome.
		this.sCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu (final Menu menu) {
		this.getMenuInflater ().inflate (R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (final MenuItem item) {
		// DaGame.classeHelp records this class before the help screen opens, and this screen
		// finishes. The method still falls through to super for every item.
		if (item.getItemId()==R.id.imgHomeHelp) {
			DaGame.classeHelp=SfideActivity.class;
			startActivity(new Intent (SfideActivity.this, HelpActivity.class));
			this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			this.finish();
		}
        return super.onOptionsItemSelected(item);
	}

 @Override
    public void onDrawerItemSelected(View view, int position) {
        this.displayView(position);
    } 
 
	/**
	 * Maps a drawer position to a destination. Each case starts the activity with the
	 * left-to-right animation and finishes this one. Position 9 opens the profile without
	 * finishing, and positions 2 and any unlisted value do nothing.
	 */
	private void displayView (int position) {
		switch (position) {
			case 0:
				startActivity(new Intent (SfideActivity.this, MainActivity.class));
				this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				this.finish();
				break;
			case 1:
				// Opening opponents is blocked only when all three hold: giocate exceeds
				// sogliaSfideGratis, no bought challenges remain, and viteinfinite is 0. For
				// example, threshold 10, giocate 11, sfideComprate 0, viteinfinite 0 shows the
				// alert; giocate 10 opens AvversariActivity.
				if (DaGame.giocate>DaGame.sogliaSfideGratis && DaGame.sfideComprate<=0 && DaGame.viteinfinite==0) { // conteggio sfide a pagamento superato
					DeiduitUtil.showAlertOver100Sfide(this);
				}
				else {
					// DaGame.backCategoria is shared state set to "avversari" before the switch.
					DaGame.backCategoria="avversari";
					startActivity(new Intent (SfideActivity.this, AvversariActivity.class));
					this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					this.finish ();
				}
				break;
			case 3:
				startActivity(new Intent (SfideActivity.this, TorneiActivity.class));
				this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				this.finish ();
				break;
			case 4:
				startActivity(new Intent (SfideActivity.this, ClassificaActivity.class));
				this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				this.finish ();
				break;
			case 5:
				startActivity(new Intent (SfideActivity.this, ObiettiviActivity.class));
				this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				this.finish ();
				break;
			case 6:
				startActivity(new Intent (SfideActivity.this, ChatActivity.class));
				this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				this.finish ();
				break;
			case 7:
				startActivity(new Intent (SfideActivity.this, RicercaUtentiChatActivity.class));
				this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				this.finish ();
				break;
			case 8: 
				startActivity(new Intent (SfideActivity.this, NegozioActivity.class));
				this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				this.finish ();
				break;
			case 9:
				new AsyncGoProfilo(this).execute();
				break;
			case 2:
			default:
				break;
		}
		
	}

	@Override
	protected void onDestroy () {
		// Running tasks check lista for null before touching it, so a load that finishes after
		// destroy leaves the views and the dialogs alone.
		this.lista = null;
		super.onDestroy ();
	}

	/**
	 * True once the user has left, or onDestroy has run (lista null) and taken the dialogs' window:
	 * a task's result is then dropped.
	 */
	private boolean lasciata () {
		return isFinishing () || this.lista == null;
	}

	public void addListeners () {
		// Each row is a HashMap<String,String>. In to-play mode, its SfidaController.TAG_ID value
		// becomes DaGame.codicePartita, which AttemptLoadSfida then reads. Rows of the other two
		// lists do nothing when tapped.
		this.lista.setOnItemClickListener (new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick (final AdapterView<?> parent, final View view, final int position, final long id) {
				@SuppressWarnings ("unchecked")
				HashMap <String, String> m=(HashMap <String, String>) parent.getItemAtPosition (position); 
				if ("DA_GIOCARE".equals (SfideActivity.this.listaVisualizzata)) {
					if (DaGame.possoGiocare ()) {
						// Long.parseLong throws NumberFormatException if the row's id is absent or
						// not numeric.
						DaGame.codicePartita=Long.parseLong (m.get (SfidaController.TAG_ID));
						new AttemptLoadSfida ().execute ();
					}
					else {
						// When play is not allowed, the dialog tells the user when it resumes:
						// DaGame.nextSfida formatted as HH.mm, or one hour from now if that is
						// null. For example, at 14:20 with no nextSfida the message ends in
						// "15.20".
						Date prossimaSfida=DaGame.nextSfida;
						final SimpleDateFormat sdf = new SimpleDateFormat ("HH.mm");
						String ora="";
						if(prossimaSfida!=null) {
							ora=sdf.format(prossimaSfida);
						}
						else {
							Calendar c = Calendar.getInstance(); 
							c.add(Calendar.MINUTE, 60);
							ora=sdf.format(c.getTime());
						}
				        final Dialog dialog = new Dialog (SfideActivity.this);

				        // remove title
				        dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
				        // The transparent window background lets the custom layout draw its own
				        // shape without the default dialog frame.
				        dialog.getWindow ().setBackgroundDrawable (new ColorDrawable(android.graphics.Color.TRANSPARENT));

				        // set the custom layout
				        dialog.setContentView (R.layout.alert_compravite);

				        // set the text                
				        final TextView txtTtitolo = (TextView) dialog.findViewById (R.id.titolo);
				        txtTtitolo.setText (getString (R.string.alertAttenzione));
				        final TextView txtCont = (TextView) dialog.findViewById (R.id.messaggio);
				        txtCont.setText (getString (R.string.homeLblViteFinite).concat (" ").concat (ora));

				        // Not cancelable, so only its two buttons close it.
				        dialog.setCancelable (false);

				        final TextView dialogButton = (TextView) dialog.findViewById (R.id.dialogButtonSi);
				        dialogButton.setText (getString (R.string.compraVite));
						dialogButton.setTransformationMethod(null);
				        dialogButton.setOnClickListener (new View.OnClickListener () {
				    		@Override
				    		public void onClick (final View v) {
								// DaGame.backNegozio names this screen for the shop. Unlike the
								// drawer entries, this screen is not finished, so it stays
								// underneath.
								DaGame.backNegozio="SfideActivity";
				    			startActivity(new Intent (SfideActivity.this, NegozioActivity.class));
								SfideActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				    			dialog.dismiss ();
				    		}
				    	});

				        final TextView noButton = (TextView) dialog.findViewById (R.id.dialogButtonNo);
				        noButton.setText (getString (R.string.attendi));
						noButton.setTransformationMethod(null);
				        noButton.setOnClickListener (new View.OnClickListener () {

							@Override
							public void onClick (final View v) {
								dialog.dismiss ();								
							}


						});
				        // now that the dialog is set up, it's time to show it    
				        dialog.show ();
				        // setFullScreen is applied after show(), once the dialog's window has been
				        // laid out.
				        DeiduitUtil.setFullScreen(dialog,SfideActivity.this,90,50);
					}
				}
			}
		});
		//sfide da giocare
		this.sfideDaGiocare.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (final View v) {
				// da giocare
				if (!"DA_GIOCARE".equals (SfideActivity.this.listaVisualizzata)) {
					new AttemptSfideDaGiocare ().execute ();
				}

			}
		});

		//sfide proposte
		this.sfideProposte.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (final View v) {
				// proposte
				if (!SfideActivity.this.titolo.getText ().equals (getString (R.string.nav_item_sfide).concat (" ").concat (getString (R.string.sfideLblProposte)))) {
					new AttemptSfideProposte ().execute ();
				}

			}
		});

		//sfide concluse
		this.sfideConcluse.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (final View v) {
				// concluse
				if (!SfideActivity.this.titolo.getText ().equals (getString (R.string.nav_item_sfide).concat (" ").concat (getString (R.string.sfideLblConcluse)))) {
					new AttemptSfideChiuse ().execute ();
				}

			}
		});
	}   
	@Override
	public void onBackPressed() {  
		this.back();
	}
	
	/**
	 * Back always returns to MainActivity and finishes this screen rather than popping the back
	 * stack.
	 */
	private void back() {
		startActivity(new Intent (SfideActivity.this, MainActivity.class));
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		this.finish ();
	}
	/**
	 * Builds a non-cancelable alert with a fixed title and the given message. The OK button or the
	 * back key closes it. Every load task uses it for connection failures.
	 */
	public void showAlertErrore (String messaggio) {
        final Dialog dialog = new Dialog (SfideActivity.this);

        // remove title
        dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
        dialog.getWindow ().setBackgroundDrawable (new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // set the custom layout
        dialog.setContentView (R.layout.alert_errore);

        // set the text                
        final TextView txtTtitolo = (TextView) dialog.findViewById (R.id.titolo);
        txtTtitolo.setText (getString (R.string.alertAttenzione));
        final TextView txtCont = (TextView) dialog.findViewById (R.id.messaggio);
        txtCont.setText (messaggio);

        dialog.setCancelable (false);

        final TextView dialogButton = (TextView) dialog.findViewById (R.id.dialogButtonOK);
        dialogButton.setText (getString (R.string.alertBtnOk));
		dialogButton.setTransformationMethod(null);
        dialogButton.setOnClickListener (new View.OnClickListener () {
    		@Override
    		public void onClick (final View v) {
    			dialog.dismiss ();
    		}
    	});

        dialog.setOnKeyListener (new Dialog.OnKeyListener() {
	        @Override
	        public boolean onKey (DialogInterface arg0, int keyCode,KeyEvent event) {
        		if (keyCode == KeyEvent.KEYCODE_BACK) {
        			// Just Dismiss 
        			dialog.dismiss ();
        		}
        		// Returning true for every key means the dialog consumes all key events, not only
        		// back.
        		return true;
	        }
		});
        // now that the dialog is set up, it's time to show it    
        dialog.show ();
        DeiduitUtil.setFullScreen(dialog,SfideActivity.this,90,50);
	}
	/**
	 * Loads the to-play list for DaGame.userid. The proposed and closed tasks below follow the
	 * same shape and differ only in the controller call, adapter, list key and title label.
	 */
	class AttemptSfideDaGiocare extends AsyncTask <String, String, String> {
		private ArrayList <HashMap <String, String>> result;
		private ProgressDialog pDialog;
		private boolean problemi;

		public AttemptSfideDaGiocare () {
			super ();
		}
		@Override
		protected void onPreExecute () {
			super.onPreExecute ();
			this.problemi=false;
			this.pDialog = new ProgressDialog (SfideActivity.this);
			this.pDialog.setMessage (Html.fromHtml (getString (R.string.rowCaricamentoDati)));
			this.pDialog.setIndeterminate (false);
			// Cancelling the progress dialog only hides it; the task keeps running and
			// onPostExecute still applies its result while the screen is open.
			this.pDialog.setCancelable (true);
			this.pDialog.show ();
		}

		@Override
		protected String doInBackground (final String... args) {
			final SfidaController sC=new SfidaController ();
			try {
				// Runs off the UI thread; on an exception, result keeps its previous value and
				// problemi is set instead.
				this.result =sC.getElencoSfideDaGiocare (DaGame.userid);
			}
			catch (UnsupportedEncodingException| ClientProtocolException e) {
				// Encoding, protocol and timeout failures are handled alike: the list and title
				// stay as they were and the connection error is shown.
				this.problemi=true;
			}
			catch (SocketTimeoutException| ConnectTimeoutException e) {
				this.problemi=true;
			}
			// The returned string is ignored; onPostExecute reads problemi and result.
			return "OK";
		}

		@Override
		protected void onPostExecute (final String file_url) {
			if(lasciata()) {
				return;
			}
			// dismiss the dialog
			this.pDialog.dismiss ();
			if(!this.problemi) {
				// lista is checked again because it can become null between the lasciata check and
				// here only through onDestroy.
				if(SfideActivity.this.lista!=null) {
					SfideActivity.this.listaVisualizzata="DA_GIOCARE";
					// The adapter is cleared before the new one is attached, so the view drops the
					// old rows first.
					SfideActivity.this.lista.setAdapter(null);
					final SfideDaGiocareListAdapter adapter = new SfideDaGiocareListAdapter(SfideActivity.this, this.result );
					SfideActivity.this.lista.setAdapter(adapter);
					// The title changes together with the list, which keeps the title-based checks
					// of the proposed and closed tabs accurate.
					SfideActivity.this.titolo.setText (getString (R.string.nav_item_sfide).concat (" ").concat (getString (R.string.sfideLblDaGiocare)));
				}
			}
			else {
				showAlertErrore(getString(R.string.connessioneErrore));
			}
		}
	}
	/**
	 * Loads the challenge chosen in the to-play list (DaGame.codicePartita) and prepares the
	 * shared DaGame state for playing it.
	 */
	class AttemptLoadSfida extends AsyncTask <String, String, String> {
		private SfidaDTO partita;
		private ProgressDialog pDialog;
		private boolean problemi;

		public AttemptLoadSfida () {
			super ();
		}
		@Override
		protected void onPreExecute () {
			super.onPreExecute ();
			this.problemi=false;
			this.pDialog = new ProgressDialog (SfideActivity.this);
			this.pDialog.setMessage (Html.fromHtml (getString (R.string.rowCaricamentoDati)));
			this.pDialog.setIndeterminate (false);
			this.pDialog.setCancelable (true);
			this.pDialog.show ();
		}

		@Override
		protected String doInBackground (final String... args) {
			final SfidaController sC=new SfidaController ();
			try {
				// The order matters here. The detail is fetched, aggiornaDatiSfidato is sent for
				// the same code, and initPartita fills DaGame from the DTO. Only then does a saved
				// game, if one exists, overwrite that fresh state through retrieveGameStatus.
				// Restoring before initPartita would lose the saved progress.
				DaGame.sfidaSingola=false;
				this.partita =sC.getDettaglioSfida (DaGame.userid, DaGame.codicePartita);
				sC.aggiornaDatiSfidato(DaGame.codicePartita);
				DaGame.initPartita(this.partita);
				if(DaGame.isGameSaved(SfideActivity.this)) {
					DaGame.retrieveGameStatus(SfideActivity.this);
				}
			}
			catch (UnsupportedEncodingException| ClientProtocolException e) {
				this.problemi=true;
			}
			catch (SocketTimeoutException| ConnectTimeoutException e) {
				this.problemi=true;
			}
			return "OK";
		}

		@Override
		protected void onPostExecute (final String file_url) {
			if(lasciata()) {
				return;
			}
			// dismiss the dialog
			this.pDialog.dismiss ();
			if(!this.problemi) {
					// On success, the round splash opens and this screen finishes; the list is
					// untouched, so no lista check is needed.
					startActivity(new Intent (SfideActivity.this, RoundSplashActivity.class));
					SfideActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					SfideActivity.this.finish();
			}
			else {
				// As with the list loads, a failed challenge load tells the user.
				showAlertErrore(getString(R.string.connessioneErrore));
			}
		}
	}

	/**
	 * Loads the proposed challenges for DaGame.userid; its rows are not playable from here.
	 */
	class AttemptSfideProposte extends AsyncTask <String, String, String> {
		private ArrayList <HashMap <String, String>> result;
		private ProgressDialog pDialog;
		private boolean problemi;

		public AttemptSfideProposte () {
			super ();
		}
		@Override
		protected void onPreExecute () {
			super.onPreExecute ();
			this.problemi=false;
			this.pDialog = new ProgressDialog (SfideActivity.this);
			this.pDialog.setMessage (Html.fromHtml (getString (R.string.rowCaricamentoDati)));
			this.pDialog.setIndeterminate (false);
			this.pDialog.setCancelable (true);
			this.pDialog.show ();
		}

		@Override
		protected String doInBackground (final String... args) {
			final SfidaController sC=new SfidaController ();
			try {
				this.result =sC.getElencoSfideProposte (DaGame.userid);
			}
			catch (UnsupportedEncodingException| ClientProtocolException e) {
				this.problemi=true;
			}
			catch (SocketTimeoutException| ConnectTimeoutException e) {
				this.problemi=true;
			}
			return "OK";
		}

		@Override
		protected void onPostExecute (final String file_url) {
			if(lasciata()) {
				return;
			}
			// dismiss the dialog
			this.pDialog.dismiss ();
			if(!this.problemi) {
				if(SfideActivity.this.lista!=null) {
					// With "PROPOSTE" set, row clicks do nothing and the to-play tab reloads its
					// own list.
					SfideActivity.this.listaVisualizzata="PROPOSTE";
					SfideActivity.this.lista.setAdapter(null);
					final SfideProposteListAdapter adapter = new SfideProposteListAdapter(SfideActivity.this, this.result );
					SfideActivity.this.lista.setAdapter(adapter);
					SfideActivity.this.titolo.setText (getString (R.string.nav_item_sfide).concat (" ").concat (getString (R.string.sfideLblProposte)));
				}
			}
			else {
				showAlertErrore(getString(R.string.connessioneErrore));
			}
		}
	}
	/**
	 * Loads the closed challenges for DaGame.userid, with the same flow as the other list tasks.
	 */
	class AttemptSfideChiuse extends AsyncTask <String, String, String> {
		private ArrayList <HashMap <String, String>> result;
		private ProgressDialog pDialog;
		private boolean problemi;

		public AttemptSfideChiuse () {
			super ();
		}
		@Override
		protected void onPreExecute () {
			super.onPreExecute ();
			this.problemi=false;
			this.pDialog = new ProgressDialog (SfideActivity.this);
			this.pDialog.setMessage (Html.fromHtml (getString (R.string.rowCaricamentoDati)));
			this.pDialog.setIndeterminate (false);
			this.pDialog.setCancelable (true);
			this.pDialog.show ();
		}

		@Override
		protected String doInBackground (final String... args) {
			final SfidaController sC=new SfidaController ();
			try {
				this.result =sC.getElencoSfideChiuse (DaGame.userid);
			}
			catch (UnsupportedEncodingException| ClientProtocolException e) {
				this.problemi=true;
			}
			catch (SocketTimeoutException| ConnectTimeoutException e) {
				this.problemi=true;
			}
			return "OK";
		}

		@Override
		protected void onPostExecute (final String file_url) {
			if(lasciata()) {
				return;
			}
			// dismiss the dialog
			this.pDialog.dismiss ();
			if(!this.problemi) {
				if(SfideActivity.this.lista!=null) {
					// With "CHIUSE" set, row clicks do nothing, and the title is switched to the
					// closed label so a second tap on that tab skips the reload.
					SfideActivity.this.listaVisualizzata="CHIUSE";
					SfideActivity.this.lista.setAdapter(null);
					final SfideChiuseListAdapter adapter = new SfideChiuseListAdapter(SfideActivity.this, this.result );
					SfideActivity.this.lista.setAdapter(adapter);
					SfideActivity.this.titolo.setText (getString (R.string.nav_item_sfide).concat (" ").concat (getString (R.string.sfideLblConcluse)));
				}
			}
			else {
				// The list and title stay as they were, so the previously shown list remains in
				// place behind the error.
				showAlertErrore(getString(R.string.connessioneErrore));
			}
		}
	}
}
