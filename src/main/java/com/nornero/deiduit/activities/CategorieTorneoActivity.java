/*
 * Lets a logged-in user pick a quiz language, shows the category list for that language, and
 * starts a tournament match in the chosen category. The language dialog sets DaGame.sfidaLingua
 * and DaGame.urlRepo and then starts LoadMoreListView, which fills the list through displayDati.
 * Tapping a row and confirming stores the row's code in DaGame.categoria and runs
 * AttemptCreaSfidaTorneo. That task resumes a suspended match or creates a new one, then opens
 * RoundSplashActivity. All state passed between steps and to later screens lives in static DaGame
 * fields.
 */
package com.nornero.deiduit.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nornero.deiduit.R;
import com.nornero.deiduit.adapters.CategorieListAdapter;
import com.nornero.deiduit.controllers.CategorieController;
import com.nornero.deiduit.controllers.SfidaController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.SfidaDTO;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class CategorieTorneoActivity extends Activity {
	
	/**
	 * Progress dialog for match creation; it is created in AttemptCreaSfidaTorneo.onPreExecute and
	 * closed through dismissProgressDialog, both after that task and in onDestroy.
	 */
	private ProgressDialog pDialog;
	private ListView categorie;
	private CategorieListAdapter adapter;
	private View loadMoreView;
	/**
	 * Offset passed to elencoCategorie; displayDati raises it by one for each row it adds to the
	 * adapter.
	 */
	private int start=0;
	private int limit=DaGame.limitListView;
	
	/**
	 * Set true when a list load starts and false once rows are added or a request fails.
	 */
	private boolean loadingMore=false;
	private boolean stopLoading=false;

	
		
	/**
	 * Hardware back uses the same routing as back(), chosen by DaGame.backCategoria.
	 */
	@Override
	public void onBackPressed() {
		back();
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categorie);
			
		// A non-positive DaGame.userid logs out of Facebook and returns to the splash screen. None
		// of the views, adapter or listeners below are set up on this path.
		if(DaGame.userid<=0){
			FacebookSdk.sdkInitialize(getApplicationContext());
			LoginManager.getInstance().logOut();
			startActivity(new Intent(CategorieTorneoActivity.this, SplashScreenActivity.class));
			finish();
		}else{
			
			//Scegli la lingua
			final Dialog dialog = new Dialog(this);
			// The language dialog cannot be cancelled, so the list only loads after one of its two
			// options is tapped.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.setContentView(R.layout.alert_lingua);
			
			((TextView) dialog.findViewById(R.id.titolo)).setText(getString(R.string.sceltaLingua));
			dialog.setCancelable(false);
						
			final TextView inglese= (TextView) dialog.findViewById(R.id.inglese);
			final TextView italiano= (TextView) dialog.findViewById(R.id.italiano);
			// A null transformation shows the label text exactly as written, with no
			// transformation such as all-caps applied.
			inglese.setTransformationMethod(null);
			italiano.setTransformationMethod(null);
			inglese.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// sfidaLingua must be set before execute(), because doInBackground reads it to
					// choose which cached list to fill.
					DaGame.sfidaLingua="en_EN";
					DaGame.urlRepo=DaGame.daServer.concat("/citazioni/en/");
					new LoadMoreListView().execute();
					dialog.dismiss();
				}
			});
			
			italiano.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DaGame.sfidaLingua="it_IT";
					DaGame.urlRepo=DaGame.daServer.concat("/citazioni/");
					new LoadMoreListView().execute();
	                dialog.dismiss(); 
				}
			});

			dialog.show();
            DeiduitUtil.setFullScreen(dialog,this,90,50);
            
            //Avviso volume
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
             
            // The volume warning appears only when the music stream is below its maximum. For
            // example, volume 7 of 15 shows it, and 15 of 15 does not.
            if(volume !=volumeMax){
            	final Dialog dialogV = new Dialog(this);
				dialogV.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogV.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			  	dialogV.setContentView(R.layout.alert_errore);
				((TextView) dialogV.findViewById(R.id.titolo)).setText(getString(R.string.alertAttenzione));
				((TextView) dialogV.findViewById(R.id.messaggio)).setText(getString(R.string.catLblVolume));
				dialogV.setCancelable(false);
				final TextView buttonOK = (TextView) dialogV.findViewById(R.id.dialogButtonOK);
				buttonOK.setText(getString(R.string.alertBtnOk));
				buttonOK.setTransformationMethod(null);
				buttonOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogV.dismiss();
					}
				});
				dialogV.show();
				DeiduitUtil.setFullScreen(dialogV,this,90,50);
            }
			
            
            
			//Titolo
			final TextView titolo = (TextView) findViewById(R.id.lblCatTitolo);
			titolo.setText(Html.fromHtml(getString(R.string.catLblSceltaCategoria)));
			
			//Popolo la lista
			categorie = (ListView) findViewById(R.id.lvCatElencoCategorie);
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Footer row shown while the first load runs; displayDati removes it on every outcome.
			loadMoreView=li.inflate(R.layout.row_empty, null, false);
			categorie.addFooterView(loadMoreView);
			// The adapter starts empty and only displayDati appends rows to it.
			ArrayList<HashMap<String,String>> elencoCorto = new ArrayList<HashMap<String,String>>();
			adapter = new CategorieListAdapter(CategorieTorneoActivity.this, elencoCorto);
			categorie.setAdapter(adapter);
			loadingMore=false;
			addListeners();
			
		}
		
	}

	
	
	
	public void addListeners() {
		categorie.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The confirmation text wraps the row's "descrizione" in two single quotes each
				// side. A row whose descrizione is Cinema ends the message with ''Cinema''?
				final HashMap<String,String> scelta = (HashMap<String,String>) parent.getItemAtPosition(position);
				final Dialog dialog = new Dialog(CategorieTorneoActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				dialog.setContentView(R.layout.alert_scelta);
				((TextView) dialog.findViewById(R.id.titolo)).setText(getString(R.string.catLblInizioSfida));
				((TextView) dialog.findViewById(R.id.messaggio)).setText(Html.fromHtml(getString(R.string.catLblConfermiCategoria1).concat("''").concat(scelta.get("descrizione").concat("''?"))));
				dialog.setCancelable(false);
				final TextView buttonSI = (TextView) dialog.findViewById(R.id.dialogButtonSi);
				buttonSI.setText(Html.fromHtml(getString(R.string.alertBtnSi)));
				buttonSI.setTransformationMethod(null);
				final TextView buttonNO = (TextView) dialog.findViewById(R.id.dialogButtonNo);
				buttonNO.setText(Html.fromHtml(getString(R.string.alertBtnNo)));
				buttonNO.setTransformationMethod(null);
				buttonSI.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row's "codice" goes into DaGame.categoria, which
						// AttemptCreaSfidaTorneo reads on its background thread, so it must be set
						// before execute().
						final HashMap<String,String> cat = (HashMap<String, String>) parent.getItemAtPosition(position);
						DaGame.categoria = cat.get("codice");
						new AttemptCreaSfidaTorneo().execute();
						dialog.dismiss();
					}
				});
				
				buttonNO.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				dialog.show();
				DeiduitUtil.setFullScreen(dialog,CategorieTorneoActivity.this,90,50);
			}
		});
	}
	
	
	
	
	
	private void back(){
		
		// DaGame.backCategoria must not be null, since a switch on a null String throws
		// NullPointerException. Any value not listed goes to SfideActivity.
		switch (DaGame.backCategoria) {
	    case "avversari":
	    	startActivity(new Intent(this, AvversariActivity.class));
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			finish();
	      break;
	    case "home":
	    	startActivity(new Intent(this, MainActivity.class));
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			finish();
		  break;
	    case "ricercaUtenti":
	    	startActivity(new Intent(this, RicercaUtentiChatActivity.class));
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			finish();
	      break;
	    case "sfidaSingola":
	    	startActivity(new Intent(this, SfidaSingolaActivity.class));
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			finish();
	      break;
	    default:
	    	startActivity(new Intent(this, SfideActivity.class));
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			finish();
		  break;
		}
		
	}

	
	
	
    @Override
    protected void onDestroy() {
        // Closes a still-visible progress dialog so it is not left attached to the window of a
        // destroyed activity.
        dismissProgressDialog();
        super.onDestroy();
    }
    
	
	//Picchia la query
	private class LoadMoreListView extends AsyncTask<String, String, String> {
		/**
		 * Points at the static DaGame list for the chosen language, or stays null when no list was
		 * obtained.
		 */
		private ArrayList<HashMap<String,String>> result;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingMore=true;
			}

			@Override
			protected String doInBackground(String... args) {
				CategorieController catController = new CategorieController();
				try {
					// Each language's list is fetched once and kept in DaGame. Later loads in that
					// language reuse it with no network call, whatever start holds.
					if(DaGame.sfidaLingua.equals("en_EN")){
						if(DaGame.listaCategorieInglese==null){
							DaGame.listaCategorieInglese=catController.elencoCategorie(DaGame.userid,start,limit,DaGame.sfidaLingua);
						}
						result=DaGame.listaCategorieInglese;
					}else if(DaGame.sfidaLingua.equals("it_IT")){
						if(DaGame.listaCategorieItaliano==null){
							DaGame.listaCategorieItaliano=catController.elencoCategorie(DaGame.userid,start,limit,DaGame.sfidaLingua);
						}
						result=DaGame.listaCategorieItaliano;
					}
				}catch (UnsupportedEncodingException | ClientProtocolException e1) {
					loadingMore=false;
				}catch (SocketTimeoutException | ConnectTimeoutException e2) { 
					loadingMore=false;
				}
				
				// The returned string is ignored by onPostExecute; success is judged from result.
				return "OK";
			}

			@Override
			protected void onPostExecute(String file_url) {
				// Skips touching the list and opening dialogs once the activity is destroyed.
				if(isDestroyed()) {
					return;
				}
				displayDati(result);
				// result stays null only when the request failed.
				if(result==null){
					showAlertErrore(getString(R.string.connessioneErrore));
				}
				return;
			}
		}

	
	
	/**
	 * Both branches remove the footer. A null or empty list sets stopLoading. Otherwise every row
	 * is appended and start moves forward by the row count; for example, 12 rows move start from 0
	 * to 12.
	 */
	private void displayDati(ArrayList<HashMap<String,String>> result) {
		if(result==null || result.size()==0){
			categorie.removeFooterView(loadMoreView);
			stopLoading=true;
		}else{
			for(int a=0;a<result.size();a++){
	    		start++;
	    		adapter.add(result.get(a));
		    }
			categorie.removeFooterView(loadMoreView);
			adapter.notifyDataSetChanged();
			loadingMore=false;
		}
	}
	
	
	
	
	private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
	
	
	/**
	 * Resumes a suspended match for the current user, opponent and category, or creates a new
	 * tournament match. It then fills DaGame through initPartita and reports the outcome as "OK"
	 * or "KO".
	 */
	class AttemptCreaSfidaTorneo extends AsyncTask<String, String, String> {
		private SfidaDTO result;
		private SfidaDTO partita;
		/**
		 * True when a network or encoding exception was caught; it takes priority over the
		 * returned result in onPostExecute.
		 */
		private boolean problemi;
		
		public AttemptCreaSfidaTorneo(){}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			problemi=false;
			// Stored in the field so dismissProgressDialog can close it from onPostExecute or
			// onDestroy.
			pDialog = new ProgressDialog(CategorieTorneoActivity.this);
	        pDialog.setMessage(Html.fromHtml(getString(R.string.catLblPreparazioneSfida)));
	        pDialog.setIndeterminate(false);
	        pDialog.setCancelable(true);
	        pDialog.show();
        }
			

		@Override
		protected String doInBackground(String... args) {
			SfidaController sfController = new SfidaController();
			try {
				// A positive code marks a suspended match. Its details are loaded, partitaSospesa
				// is set, and locally saved game state is restored when present.
				long codicePartita=(sfController.checkSfidaSospesa(DaGame.userid, DaGame.idAvversario, DaGame.categoria));
				if(codicePartita>0){
					DaGame.codicePartita=codicePartita;
					partita=sfController.getDettaglioSfida(DaGame.userid,DaGame.codicePartita);
					DaGame.initPartita(partita);
					DaGame.partitaSospesa=true;
					if(DaGame.isGameSaved(CategorieTorneoActivity.this)){
						DaGame.retrieveGameStatus(CategorieTorneoActivity.this);
					}
					
				}else{
					// When no suspended match exists, a new tournament match is created. An id of
					// 0 skips loading details, so partita stays null and the task returns "KO".
					result = sfController.creaSfidaTorneo(DaGame.userid, 0L, DaGame.categoria, DaGame.userid);
					if(result.getId()!=0){
						DaGame.codicePartita=result.getId();
						partita = sfController.getDettaglioSfida(DaGame.userid,DaGame.codicePartita);
						DaGame.initPartita(partita);	
					}
				}
			}catch (UnsupportedEncodingException | ClientProtocolException e1) {
					problemi=true;
			}catch (SocketTimeoutException | ConnectTimeoutException e2) { 
				problemi=true;
			}
			// a resumed game leaves result unset, so a loaded partita also counts as success
			if(partita!=null || (result!=null && result.getId()!=0)){
				return "OK";
			}else{
				return "KO";
			}
		}
			    	
		
		@Override
		protected void onPostExecute(String esito) {
			if(isDestroyed()) {
				return;
			}
			dismissProgressDialog();
			// Network problems show the error dialog. "KO" shows the noTorneo toast. "OK"
			// optionally shows a resume toast, then opens RoundSplashActivity and finishes this
			// screen.
			if(!problemi){
				if(esito.equals("OK")){
					
					if(DaGame.partitaSospesa){
						// When this screen was reached from home, the resume message is the one
						// without an opponent. Otherwise the suspended match's category name is
						// appended to the message.
						if(DaGame.backCategoria.equals("home")){
							Toast.makeText(CategorieTorneoActivity.this, Html.fromHtml(getString(R.string.catRiprendiSospesaNoAvversario)), Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(CategorieTorneoActivity.this, Html.fromHtml(getString(R.string.catRiprendiSospesa).concat(" ").concat(partita.getCategoria())), Toast.LENGTH_LONG).show();
						}
					}
					startActivity(new Intent(CategorieTorneoActivity.this, RoundSplashActivity.class));
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					finish();
				}else{
					Toast.makeText(CategorieTorneoActivity.this,getString(R.string.noTorneo), Toast.LENGTH_LONG).show();
				}
			}else{
				showAlertErrore(getString(R.string.connessioneErrore));
			}
						
		}

	}

	/**
	 * Modal error dialog used for connection failures from both tasks; only OK or the back key
	 * closes it.
	 */
	public void showAlertErrore(String messaggio){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_errore);
		((TextView) dialog.findViewById(R.id.titolo)).setText(getString(R.string.alertAttenzione));
		((TextView) dialog.findViewById(R.id.messaggio)).setText(messaggio);
		dialog.setCancelable(false);
		final TextView buttonOK = (TextView) dialog.findViewById(R.id.dialogButtonOK);
		buttonOK.setText(getString(R.string.alertBtnOk));
		buttonOK.setTransformationMethod(null);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                	dialog.dismiss();
                }
                // Returning true consumes every key, so keys other than back do nothing while the
                // dialog is shown.
                return true;
            }
        });
		
		dialog.show();
		DeiduitUtil.setFullScreen(dialog,CategorieTorneoActivity.this,90,50);
	}
	
}
