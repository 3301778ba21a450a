/*
 * Shows the categories for a new game once the user picks a language, then creates or resumes a
 * game for the tapped category and opens the round screen. onCreate first checks DaGame.userid.
 * When it is zero or less, it logs out of Facebook and returns to the splash screen; otherwise it
 * asks for a language, which sets DaGame.sfidaLingua and DaGame.urlRepo and starts
 * LoadMoreListView. That task caches each language's list in DaGame and fills the ListView through
 * displayDati. Tapping a row asks for confirmation, stores the row's code in DaGame.categoria and
 * runs AttemptCreaSfida or AttemptCreaSfidaSingola; both share pDialog and end in
 * RoundSplashActivity or an error dialog.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class CategorieActivity extends Activity {

	/**
	 * Set only in onCreate's logged-in branch, so addListeners and displayDati depend on that
	 * branch having run.
	 */
	private ListView categorie;
	/**
	 * Shared by both game tasks: each replaces it in onPreExecute, and dismissProgressDialog
	 * closes whichever instance is current.
	 */
	private ProgressDialog pDialog;
	private ArrayList<HashMap<String, String>> elencoCategorie;
	private CategorieListAdapter adapter;
	private View loadMoreView;
	/**
	 * Number of rows added so far; displayDati adds one per item, and it is sent as the offset of
	 * the category request. Example: after a load of 3 items it is 3.
	 */
	private int start = 0;
	/**
	 * Page size sent with start to the category request.
	 */
	private int limit = DaGame.limitListView;
	/**
	 * True while LoadMoreListView runs; cleared when rows are added or when the request throws.
	 */
	private boolean loadingMore = false;
	/**
	 * Set by displayDati when a load returns null or no rows.
	 */
	private boolean stopLoading = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categorie);
		
		// A userid of zero or less is treated as no logged-in player; the SDK is initialised
		// before logOut, and finish() keeps this screen off the back stack.
		if(DaGame.userid <= 0) {
			FacebookSdk.sdkInitialize(getApplicationContext());
			LoginManager.getInstance().logOut();
			Intent nextScreen = new Intent(this, SplashScreenActivity.class);
			startActivity(nextScreen);
	        finish();
		} else {
			// The language dialog cannot be cancelled, so the category list loads only after one
			// of its two labels is tapped.
			final Dialog dialog = new Dialog(CategorieActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(R.layout.alert_lingua);
            
            TextView testo = (TextView) dialog.findViewById(R.id.titolo);
            testo.setText(getString(R.string.sceltaLingua));

            dialog.setCancelable(false);

            TextView inglese = (TextView) dialog.findViewById(R.id.inglese);
            TextView italiano = (TextView) dialog.findViewById(R.id.italiano);
            
            // Passing null removes any transformation, such as the all-caps one buttons may apply,
            // so the labels show exactly as written.
            inglese.setTransformationMethod(null);
            italiano.setTransformationMethod(null);
            
            inglese.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	// The language code is set before the task starts because doInBackground reads
                	// DaGame.sfidaLingua to pick which cached list to use.
                	DaGame.sfidaLingua = "en_EN";
            	    DaGame.urlRepo = DaGame.daServer.concat("/citazioni/en/");
            	    
            	    // The task runs in the background and fills the list later in onPostExecute,
            	    // so dismissing right after is fine.
            	    new LoadMoreListView().execute();
            	    
                    dialog.dismiss();
                }
            });
            
            italiano.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	DaGame.sfidaLingua = "it_IT";
                	DaGame.urlRepo = DaGame.daServer.concat("/citazioni/");
                	
                	new LoadMoreListView().execute();

                	dialog.dismiss();
                }
            });
            
            dialog.show();
            // Called after show(), when the dialog's window exists for DeiduitUtil to resize.
            DeiduitUtil.setFullScreen(dialog, CategorieActivity.this, 90, 50);
            
            // The volume warning appears only when the music stream is below its maximum. It is
            // shown after the language dialog, so it sits on top of it.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    		if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
    			final Dialog dialogVolume = new Dialog(CategorieActivity.this);
                dialogVolume.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogVolume.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialogVolume.setContentView(R.layout.alert_ok);
                
                TextView titolo = (TextView) dialogVolume.findViewById(R.id.titolo);
                titolo.setText(getString(R.string.alertAttenzione));
                
                TextView testoVolume = (TextView) dialogVolume.findViewById(R.id.messaggio);
                testoVolume.setText(getString(R.string.catLblVolume));

                dialogVolume.setCancelable(false);

                TextView ok = (TextView) dialogVolume.findViewById(R.id.dialogButtonOK);
                ok.setText(getString(R.string.alertBtnOk));
                ok.setTransformationMethod(null);
                ok.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        dialogVolume.dismiss();
                    }
                });
                
                dialogVolume.show();
                DeiduitUtil.setFullScreen(dialogVolume, CategorieActivity.this, 90, 50);
                
                // Returning true for every key consumes all keys, so back only dismisses this
                // dialog and no other key reaches it.
                dialogVolume.setOnKeyListener(new Dialog.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface myDialog, int keyCode, KeyEvent arg2) {
						if(keyCode == KeyEvent.KEYCODE_BACK) {
							dialogVolume.dismiss();
						}
						return true;
					}
				});
    		}
	
			TextView titoloCategorie = (TextView) findViewById(R.id.lblCatTitolo);
			String titolo = getString(R.string.catLblSceltaCategoria);
			// Html.fromHtml lets the string resource carry markup.
			titoloCategorie.setText(Html.fromHtml(titolo));
	        
			categorie = (ListView) findViewById(R.id.lvCatElencoCategorie);
	
			elencoCategorie = new ArrayList<HashMap<String, String>>();
	
			adapter = new CategorieListAdapter(CategorieActivity.this, elencoCategorie);
	
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			loadMoreView = inflater.inflate(R.layout.row_empty, null, false);
	
			// The footer is added before setAdapter. displayDati removes it after every load,
			// whether or not rows came back.
			categorie.addFooterView(loadMoreView);
			categorie.setAdapter(adapter);
	
			elencoCategorie = new ArrayList<HashMap<String, String>>();
			loadingMore = false;
			
	        // Listeners are attached only in this branch, since categorie is set only here.
	        addListeners();
		}
	}

	/**
	 * Must be called after categorie is set; each row click opens a yes/no dialog before any game
	 * is started.
	 */
	public void addListeners() {
		categorie.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(final AdapterView<?> parent, View view, final int position, long rowid) {

						// Each row is a map read by key: "descrizione" feeds the confirmation text
						// and "codice" becomes the chosen category.
						HashMap<String, String> itemCategoria = (HashMap<String, String>) parent.getItemAtPosition(position);

						final Dialog dialog = new Dialog(CategorieActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.setContentView(R.layout.alert_scelta);
                        
                        TextView testo = (TextView) dialog.findViewById(R.id.titolo);
                        testo.setText(getString(R.string.catLblInizioSfida));
                        
                        TextView conferma = (TextView) dialog.findViewById(R.id.messaggio);
                        // The text is the resource string, two apostrophes, the description, two
                        // apostrophes and a question mark, rendered as HTML. Example: a
                        // description X ends the message with ''X''?.
                        String textConferma = getString(R.string.catLblConfermiCategoria1).concat("'");
                        textConferma = textConferma.concat("'").concat(itemCategoria.get("descrizione").concat("''?"));
                        conferma.setText(Html.fromHtml(textConferma));

                        dialog.setCancelable(false);

                        TextView si = (TextView) dialog.findViewById(R.id.dialogButtonSi);
                        si.setText(Html.fromHtml(getString(R.string.alertBtnSi)));
                        si.setTransformationMethod(null);

                        TextView no = (TextView) dialog.findViewById(R.id.dialogButtonNo);
                        no.setText(Html.fromHtml(getString(R.string.alertBtnNo)));
                        no.setTransformationMethod(null);

                        si.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                            	// The row is fetched again from the parent when Yes is tapped
                            	// rather than reusing the outer variable.
                            	HashMap<String, String> itemCategoria = (HashMap<String, String>) parent.getItemAtPosition(position);
                        		DaGame.categoria = itemCategoria.get("codice");
                        		// DaGame.sfidaSingola picks the task: false runs the game against
                        		// an opponent, and true runs the single-player one.
                        		if(!DaGame.sfidaSingola) {
	                            	new AttemptCreaSfida().execute();
                            	} else {
                            		new AttemptCreaSfidaSingola().execute();
                            	}
                                // The dialog closes right after execute(); the task keeps running
                                // and shows its own progress dialog.
                                dialog.dismiss();
                            }
                        });

                        no.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        
                        dialog.show();
                        DeiduitUtil.setFullScreen(dialog, CategorieActivity.this, 90, 50);
				
					}
				});
	}

	@Override
	public void onBackPressed() {
		back();
	}

	private void back() {
		
		Intent nextScreen = null;
		
		// Each case opens the listed activity with a slide-in-from-left transition and finishes
		// this one; any other value goes to SfideActivity.
		switch(DaGame.backCategoria) {
			case "home":
				nextScreen = new Intent(CategorieActivity.this, MainActivity.class);
				startActivity(nextScreen);
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			    finish();
				break;
			case "avversari":
				nextScreen = new Intent(CategorieActivity.this, AvversariActivity.class);
				startActivity(nextScreen);
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			    finish();
				break;
			case "ricercaUtenti":
				nextScreen = new Intent(CategorieActivity.this, RicercaUtentiChatActivity.class);
				startActivity(nextScreen);
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			    finish();
				break;
			case "sfidaSingola":
				nextScreen = new Intent(CategorieActivity.this, SfidaSingolaActivity.class);
				startActivity(nextScreen);
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			    finish();
				break;
			default:
				nextScreen = new Intent(CategorieActivity.this, SfideActivity.class);
				startActivity(nextScreen);
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			    finish();
				break;
			}
	}
	
	@Override
	protected void onDestroy() {
		// Closes a progress dialog that is still showing so it is not left attached to the
		// destroyed window.
		dismissProgressDialog();
		super.onDestroy();
	}

	/**
	 * Fetches the category list for the current language; result is written in doInBackground and
	 * read on the UI thread in onPostExecute.
	 */
	private class LoadMoreListView extends AsyncTask<String, String, String> {
		ArrayList<HashMap<String, String>> result;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingMore = true;
		}

		@Override
		protected String doInBackground(String... args) {
			CategorieController categorie = new CategorieController();
			
			try {
				// Only the first load per language reaches the server; later runs reuse
				// DaGame.listaCategorieInglese or listaCategorieItaliano, so start and limit
				// matter only for that first request. Any other language code leaves result null.
				if(DaGame.sfidaLingua.equals("en_EN")) { //inglese
					if(DaGame.listaCategorieInglese == null) {
						DaGame.listaCategorieInglese = categorie.elencoCategorie(DaGame.userid, start, limit, DaGame.sfidaLingua);
					}
					result = DaGame.listaCategorieInglese;
				} else if(DaGame.sfidaLingua.equals("it_IT")) { //italiano
					if(DaGame.listaCategorieItaliano == null) {
						DaGame.listaCategorieItaliano = categorie.elencoCategorie(DaGame.userid, start, limit, DaGame.sfidaLingua);
					}
					result = DaGame.listaCategorieItaliano;
				}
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
		protected void onPostExecute(String xml) {
			// The activity may have finished while the request ran, and touching its views or
			// showing a dialog then would fail.
			if(isDestroyed()) {
				return;
			}
			// displayDati is called even with a null result, which removes the footer and sets
			// stopLoading.
			displayDati(result);
			// result stays null only when the request failed.
			if(result == null) {
				showAlertErrore(getString(R.string.connessioneErrore));
			}
		}
	}
	
	/**
	 * Appends the rows to the adapter, adding one to start per row. Example: 5 rows with start at
	 * 0 leave start at 5 and five new entries. A null or empty result only removes the footer and
	 * sets stopLoading, leaving loadingMore unchanged.
	 */
	private void displayDati(ArrayList<HashMap<String, String>> result) {
		if (result == null || result.size() == 0) {
			categorie.removeFooterView(loadMoreView);
			stopLoading = true;
		} else {
			for (int i = 0; i < result.size(); i++) {
				start = start + 1;
				adapter.add(result.get(i));
			}

			categorie.removeFooterView(loadMoreView);
			// Called once after all adds, so the list redraws a single time.
			adapter.notifyDataSetChanged();
			loadingMore = false;
		}
	}

	private void dismissProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}
	
	/**
	 * Shows a non-cancelable error dialog with the given message. OK or back closes it, and every
	 * other key is consumed.
	 */
	public void showAlertErrore(String messaggio) {
		final Dialog dialog = new Dialog(CategorieActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_errore);
        
        TextView titolo = (TextView) dialog.findViewById(R.id.titolo);
        titolo.setText(getString(R.string.alertAttenzione));
        
        TextView testo = (TextView) dialog.findViewById(R.id.messaggio);
        testo.setText(messaggio);

        dialog.setCancelable(false);

        TextView ok = (TextView) dialog.findViewById(R.id.dialogButtonOK);
        ok.setText(getString(R.string.alertBtnOk));
        ok.setTransformationMethod(null);
        ok.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });
        
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				return true;
			}
		});
        
        dialog.show();
        DeiduitUtil.setFullScreen(dialog, CategorieActivity.this, 90, 50);
	}
	
	/**
	 * Creates or resumes a game against DaGame.idAvversario in DaGame.categoria and opens
	 * RoundSplashActivity. problemi carries a failure from doInBackground to onPostExecute.
	 */
	class AttemptCreaSfida extends AsyncTask<String, String, String> {
		SfidaDTO result;
		SfidaDTO partita;
		boolean problemi;
		
		public AttemptCreaSfida() {}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			problemi = false;
			// The user can cancel this dialog, but that does not stop the task.
			pDialog = new ProgressDialog(CategorieActivity.this);
			pDialog.setMessage(Html.fromHtml(getString(R.string.catLblPreparazioneSfida)));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			SfidaController sfida = new SfidaController();

			try {
				// A positive id means a suspended game already exists for this player, opponent
				// and category. That game is resumed instead of a new one being created.
				long partitaSospesaId = sfida.checkSfidaSospesa(DaGame.userid, DaGame.idAvversario, DaGame.categoria);
				if(partitaSospesaId > 0) {
					DaGame.codicePartita = partitaSospesaId;
					partita = sfida.getDettaglioSfida(DaGame.userid, DaGame.codicePartita);
					DaGame.initPartita(partita);
					DaGame.partitaSospesa = true;
					// Saved local state is restored only when one exists, and only after
					// initPartita has loaded the server details.
					if(DaGame.isGameSaved(CategorieActivity.this)) {
						DaGame.retrieveGameStatus(CategorieActivity.this);
					}
				} else {
					// From "home" the game is created with -1L as the opponent; other entry points
					// pass DaGame.idAvversario. The userid is passed as both the first and last
					// argument.
					if(DaGame.backCategoria.equals("home")) {
						result = sfida.creaSfida(DaGame.userid, -1L, DaGame.categoria, DaGame.userid);
					} else {
						result = sfida.creaSfida(DaGame.userid, DaGame.idAvversario, DaGame.categoria, DaGame.userid);
					}
					// The new game's id goes into DaGame.codicePartita before the details are
					// fetched with it.
					DaGame.codicePartita = result.getId();
					partita = sfida.getDettaglioSfida(DaGame.userid, DaGame.codicePartita);
					DaGame.initPartita(partita);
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

			return "OK";
		}

		@Override
		protected void onPostExecute(String xml) {
			if(isDestroyed()) {
				return;
			}
			// The guard runs before the dialog is dismissed, so a finished activity gets no
			// further UI calls.
			dismissProgressDialog();
			if(!problemi) {
				// The resume toast depends on the entry point: from "home" it shows a message
				// without an opponent, otherwise it appends the resumed game's category.
				if(DaGame.partitaSospesa) {
					if(DaGame.backCategoria.equals("home")) {
						Toast.makeText(CategorieActivity.this, Html.fromHtml(getString(R.string.catRiprendiSospesaNoAvversario)), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(CategorieActivity.this, Html.fromHtml(getString(R.string.catRiprendiSospesa).concat(" ").concat(partita.getCategoria())), Toast.LENGTH_LONG).show();
					}
				}
				Intent nextScreen = new Intent(CategorieActivity.this, RoundSplashActivity.class);
				startActivity(nextScreen);
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			    finish();
			} else {
				showAlertErrore(getString(R.string.connessioneErrore));
			}
		}
	}
	
	/**
	 * Same flow as AttemptCreaSfida for a single-player game. It passes 0L as the opponent, uses
	 * the single-player detail call and creates games with DaGame.minimo.
	 */
	class AttemptCreaSfidaSingola extends AsyncTask<String, String, String> {
		Long result;
		SfidaDTO partita;
		boolean problemi;
		
		public AttemptCreaSfidaSingola() {}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			problemi = false;
			pDialog = new ProgressDialog(CategorieActivity.this);
			pDialog.setMessage(Html.fromHtml(getString(R.string.catLblPreparazioneSfida)));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			SfidaController sfida = new SfidaController();

			try {
				long partitaSospesaId = sfida.checkSfidaSospesa(DaGame.userid, 0L, DaGame.categoria);
				if(partitaSospesaId > 0) {
					DaGame.codicePartita = partitaSospesaId;
					partita = sfida.getDettaglioSfidaSingola(DaGame.userid, DaGame.codicePartita);
					DaGame.initPartita(partita);
					DaGame.partitaSospesa = true;
					if(DaGame.isGameSaved(CategorieActivity.this)) {
						DaGame.retrieveGameStatus(CategorieActivity.this);
					}
				} else {
					// creaSfidaSingola returns the new game id directly as a Long, which is stored
					// in DaGame.codicePartita.
					result = sfida.creaSfidaSingola(DaGame.userid, 0L, DaGame.categoria, DaGame.minimo);
					DaGame.codicePartita = result;
					partita = sfida.getDettaglioSfidaSingola(DaGame.userid, DaGame.codicePartita);
					DaGame.initPartita(partita);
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

			return "OK";
		}

		@Override
		protected void onPostExecute(String xml) {
			if(isDestroyed()) {
				return;
			}
			// The guard runs first, so the dialog is dismissed only while the activity is alive.
			dismissProgressDialog();
			if(!problemi) {
				if(DaGame.partitaSospesa) {
					Toast.makeText(CategorieActivity.this, Html.fromHtml(getString(R.string.catRiprendiSospesa).concat(" ").concat(partita.getCategoria())), Toast.LENGTH_LONG).show();
				}
				// Before the round screen opens, the opponent name is set to the app name and the
				// opponent avatar to 0 in DaGame.testataPartita.
				DaGame.usernameAvversario = getString(R.string.app_name);
				DaGame.testataPartita.setAvatarAvversario(0);
				Intent nextScreen = new Intent(CategorieActivity.this, RoundSplashActivity.class);
				startActivity(nextScreen);
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			    finish();
			} else {
				showAlertErrore(getString(R.string.connessioneErrore));
			}
		}
	}
}
