/*
 * Shows one chat conversation between the signed-in user and another user. It loads the messages
 * from a server in the background and lets the user send text, clear the conversation, and add,
 * remove, block or unblock the other user. Each network call runs in an AsyncTask: doInBackground
 * calls a controller and records a failure flag, then onPostExecute, on the UI thread, either
 * refreshes the list through one of the three display methods or shows a dialog. Shared state
 * lives in static fields of DaGame: userid and idAvversario select the conversation, idAmico is
 * filled from loaded rows and used by the friend and block actions, and backConversazione decides
 * where Back goes. onCreate builds the views and the adapter before it starts the first load and
 * wires the listeners, and it skips all of that when nobody is signed in.
 */
package com.nornero.deiduit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nornero.deiduit.R;
import com.nornero.deiduit.adapters.ConversazioneListAdapter;
import com.nornero.deiduit.controllers.ConversazioneController;
import com.nornero.deiduit.controllers.HomeController;
import com.nornero.deiduit.controllers.LoginController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Lint checks for colour resources and for inflating without a parent are silenced for the whole
 * class; onCreate inflates the load-more row with a null parent.
 */
@SuppressLint({ "ResourceAsColor", "InflateParams" })
public class ConversazioneActivity extends Activity{

	//ROBA ESSENZIALE
	private boolean loadingMore = false; 
	// Set to true when a load returns an empty batch, at the same point where the load-more footer
	// is removed; nothing in this class sets it back to false.
	private boolean stopLoading = false;
	// Counts the rows added by the display methods, one per row, and is never reset. For example,
	// a first load of 3 rows followed by a send that reloads 5 rows leaves it at 8.
	private int start = 0;

	//GRAFICA
	private Button menuButton, inviaButton;
	private ListView conversazione;
	private EditText testo;
	private TextView lblConvTitolo;

	//ADAPTER 
	private ConversazioneListAdapter adapter;
	//ALTRE ROBE
	private View loadMoreView = null;
	// This list is handed to the adapter in onCreate, and then the field is pointed at a new,
	// separate list. Rows therefore reach the screen only through adapter.add and adapter.clear,
	// not through this field.
	private ArrayList<HashMap<String, String>> itemConversazione;

	//ONCREATE 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversazione);
		// A user id of zero or less means nobody is signed in. The Facebook session is closed, the
		// splash screen is started and this activity finishes without building any of its views.
		if(DaGame.userid<=0){
			//SI è DISCONNESSO
			FacebookSdk.sdkInitialize(getApplicationContext());
			LoginManager.getInstance().logOut();
			startActivity(new Intent(ConversazioneActivity.this, SplashScreenActivity.class));
			finish();
		}else {
			lblConvTitolo = (TextView) findViewById(R.id.lblConvTitolo);
			testo 			= (EditText) findViewById(R.id.txtConv);
			// The hint goes through Html.fromHtml, so markup in the string resource is rendered
			// rather than shown as text.
			testo.setHint(Html.fromHtml(getString(R.string.convLblHintMessaggio)));
			menuButton 		= (Button) findViewById(R.id.btnConvMenu);
			inviaButton 	= (Button) findViewById(R.id.btnConvInvia);
			conversazione 	= (ListView) findViewById(R.id.lisMessaggiConversazione);
			// Creo La View del Caricamento
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The load-more row is inflated without a parent. The display methods remove it as a
			// list footer once a load returns no rows.
			loadMoreView = inflater.inflate(R.layout.row_load_more, null, false);

			itemConversazione = new ArrayList<HashMap<String, String>>();
			adapter = new ConversazioneListAdapter(ConversazioneActivity.this, itemConversazione);

			conversazione.setAdapter(adapter);
			itemConversazione = new ArrayList<HashMap<String,String>>();
			loadingMore=false;	
			// The first load runs in the background. addListeners wires the buttons straight away,
			// so the menu and the send button respond while messages are still loading.
			new LoadMoreListView().execute();
			addListeners();

		}
	}

	//METODI
	public void addListeners(){
		//GESTISCO IL MENU
		String[] opzioni = new String[] {Html.fromHtml(getString(R.string.convOpzioneMenu1)).toString(),Html.fromHtml(getString(R.string.convOpzioneMenu2)).toString(),Html.fromHtml(getString(R.string.convOpzioneMenu3)).toString(),Html.fromHtml(getString(R.string.convOpzioneMenu4)).toString(),Html.fromHtml(getString(R.string.convOpzioneMenu5)).toString()}; 
		// The five menu labels come from HTML string resources converted to plain text. Their
		// order fixes the which index, 0 to 4, that the click handler below tests.
		ArrayAdapter<String> adapterMenu = new ArrayAdapter<String>(this, R.layout.menu_oggetto ,opzioni);
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.PauseDialog);
		// Each branch builds the same yes/no confirmation dialog with a different message and
		// starts the matching background task on Yes. The dialogs are not cancelable, so only the
		// two buttons close them.
		builder.setAdapter(adapterMenu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//CANCELLA CONVERSAZIONE
				if (which == 0){
					final Dialog dialogScelta = new Dialog(ConversazioneActivity.this);
					dialogScelta.requestWindowFeature(Window.FEATURE_NO_TITLE); 
					dialogScelta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
					dialogScelta.setContentView(R.layout.alert_scelta);
					((TextView) dialogScelta.findViewById(R.id.titolo)).setText(getString(R.string.alertAttenzione));
					((TextView) dialogScelta.findViewById(R.id.messaggio)).setText(getString(R.string.convLblVuoiCancellare));
					dialogScelta.setCancelable(false);
					TextView buttonSi   = (TextView) dialogScelta.findViewById(R.id.dialogButtonSi);
					buttonSi.setText(Html.fromHtml(getString(R.string.alertBtnSi)));
					buttonSi.setTransformationMethod(null);
					TextView buttonNo   = (TextView) dialogScelta.findViewById(R.id.dialogButtonNo);
					buttonNo.setText(Html.fromHtml(getString(R.string.alertBtnNo)));
					buttonNo.setTransformationMethod(null);
					buttonSi.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// execute runs the task's onPreExecute at once on this thread, so its
							// progress dialog is shown before this confirmation is dismissed.
							new AttemptCancellazioneConversazione().execute();
							dialogScelta.dismiss();
						}
					});

					buttonNo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogScelta.dismiss();
						}
					});
					dialogScelta.show();
					DeiduitUtil.setFullScreen(dialogScelta, ConversazioneActivity.this, 90, 50);
				}
				//AGGIUNGI AMICO
				if (which ==1 ){
					final Dialog dialogScelta = new Dialog(ConversazioneActivity.this);
					dialogScelta.requestWindowFeature(Window.FEATURE_NO_TITLE); 
					dialogScelta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
					dialogScelta.setContentView(R.layout.alert_scelta);
					((TextView) dialogScelta.findViewById(R.id.titolo)).setText(getString(R.string.alertAttenzione));
					((TextView) dialogScelta.findViewById(R.id.messaggio)).setText(getString(R.string.convLblVuoiAggiungereAmico));
					dialogScelta.setCancelable(false);
					TextView buttonSi   = (TextView) dialogScelta.findViewById(R.id.dialogButtonSi);
					buttonSi.setText(Html.fromHtml(getString(R.string.alertBtnSi)));
					buttonSi.setTransformationMethod(null);
					TextView buttonNo   = (TextView) dialogScelta.findViewById(R.id.dialogButtonNo);
					buttonNo.setText(Html.fromHtml(getString(R.string.alertBtnNo)));
					buttonNo.setTransformationMethod(null);
					buttonSi.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The target id is read from DaGame.idAmico when Yes is pressed.
							// LoadMoreListView sets that field from the first row it loads.
							new AttemptAddFriend(DaGame.userid,DaGame.idAmico).execute();
							dialogScelta.dismiss();
						}
					});

					buttonNo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogScelta.dismiss();
						}
					});
					dialogScelta.show();
					DeiduitUtil.setFullScreen(dialogScelta, ConversazioneActivity.this, 90, 50);
				}
				//ELIMINA AMICO
				if (which==2){
					final Dialog dialogScelta = new Dialog(ConversazioneActivity.this);
					dialogScelta.requestWindowFeature(Window.FEATURE_NO_TITLE); 
					dialogScelta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
					dialogScelta.setContentView(R.layout.alert_scelta);
					((TextView) dialogScelta.findViewById(R.id.titolo)).setText(getString(R.string.alertAttenzione));
					((TextView) dialogScelta.findViewById(R.id.messaggio)).setText(getString(R.string.convLblVuoiEliminareAmico));
					dialogScelta.setCancelable(false);
					TextView buttonSi   = (TextView) dialogScelta.findViewById(R.id.dialogButtonSi);
					buttonSi.setText(Html.fromHtml(getString(R.string.alertBtnSi)));
					buttonSi.setTransformationMethod(null);
					TextView buttonNo   = (TextView) dialogScelta.findViewById(R.id.dialogButtonNo);
					buttonNo.setText(Html.fromHtml(getString(R.string.alertBtnNo)));
					buttonNo.setTransformationMethod(null);
					buttonSi.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Deletes the friend identified by the same DaGame.idAmico that the
							// add action uses.
							new AttemptDeleteFriend(DaGame.userid,DaGame.idAmico).execute();
							dialogScelta.dismiss();
						}
					});

					buttonNo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogScelta.dismiss();
						}
					});
					dialogScelta.show();
					DeiduitUtil.setFullScreen(dialogScelta, ConversazioneActivity.this, 90, 50);

				}
				//BLOCCA UTENTE
				if (which ==3){
					final Dialog dialogScelta = new Dialog(ConversazioneActivity.this);
					dialogScelta.requestWindowFeature(Window.FEATURE_NO_TITLE); 
					dialogScelta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
					dialogScelta.setContentView(R.layout.alert_scelta);
					((TextView) dialogScelta.findViewById(R.id.titolo)).setText(getString(R.string.alertAttenzione));
					((TextView) dialogScelta.findViewById(R.id.messaggio)).setText(getString(R.string.convLblVuoiBloccare));
					dialogScelta.setCancelable(false);
					TextView buttonSi   = (TextView) dialogScelta.findViewById(R.id.dialogButtonSi);
					buttonSi.setText(Html.fromHtml(getString(R.string.alertBtnSi)));
					buttonSi.setTransformationMethod(null);
					TextView buttonNo   = (TextView) dialogScelta.findViewById(R.id.dialogButtonNo);
					buttonNo.setText(Html.fromHtml(getString(R.string.alertBtnNo)));
					buttonNo.setTransformationMethod(null);
					buttonSi.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only the other user's id is passed here; the task reads
							// DaGame.userid itself when it runs.
							new AttemptBloccaUtente(DaGame.idAmico).execute();
							dialogScelta.dismiss();
						}
					});

					buttonNo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogScelta.dismiss();
						}
					});
					dialogScelta.show();
					DeiduitUtil.setFullScreen(dialogScelta, ConversazioneActivity.this, 90, 50);
				}
				//SBLOCCA UTENTE
				if (which ==4){
					final Dialog dialogScelta = new Dialog(ConversazioneActivity.this);
					dialogScelta.requestWindowFeature(Window.FEATURE_NO_TITLE); 
					dialogScelta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
					dialogScelta.setContentView(R.layout.alert_scelta);
					((TextView) dialogScelta.findViewById(R.id.titolo)).setText(getString(R.string.alertAttenzione));
					((TextView) dialogScelta.findViewById(R.id.messaggio)).setText(getString(R.string.convLblVuoiSbloccare));
					dialogScelta.setCancelable(false);
					TextView buttonSi   = (TextView) dialogScelta.findViewById(R.id.dialogButtonSi);
					buttonSi.setText(Html.fromHtml(getString(R.string.alertBtnSi)));
					buttonSi.setTransformationMethod(null);
					TextView buttonNo   = (TextView) dialogScelta.findViewById(R.id.dialogButtonNo);
					buttonNo.setText(Html.fromHtml(getString(R.string.alertBtnNo)));
					buttonNo.setTransformationMethod(null);
					buttonSi.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new AttemptSbloccaUtente(DaGame.idAmico).execute();
							dialogScelta.dismiss();
						}
					});

					buttonNo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogScelta.dismiss();
						}
					});
					dialogScelta.show();
					DeiduitUtil.setFullScreen(dialogScelta, ConversazioneActivity.this, 90, 50);
				}
			}
		});
		// The menu dialog is created once and shown again on every tap, so every use shares the
		// adapter and click handler built above.
		final AlertDialog dialog = builder.create();
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();

			}
		});
		inviaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A new task is built on each tap because an AsyncTask instance can run only once.
				// Empty text is rejected in its onPreExecute.
				new AttemptInviamessaggio().execute();
			}
		});
	}

	// super.onBackPressed is not called, so the Back key only navigates the way back() decides.
	public void onBackPressed(){
		back();
	}

	private void back(){
		// The screen that opened this conversation stores its tag in DaGame.backConversazione. For
		// "chat", "ricercaUtenti" or "avversari", the matching screen is started with a
		// left-to-right slide and this activity finishes. For any other value, Back does nothing.
		if (DaGame.backConversazione.equals("chat")){
			Intent in = new Intent(ConversazioneActivity.this, ChatActivity.class);
			startActivity(in);
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			finish();
		}else{
			if (DaGame.backConversazione.equals("ricercaUtenti")){
				Intent in = new Intent(ConversazioneActivity.this, RicercaUtentiChatActivity.class);
				startActivity(in);
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				finish();
			}else{
				if (DaGame.backConversazione.equals("avversari")){
					Intent in = new Intent(ConversazioneActivity.this, AvversariActivity.class);
					startActivity(in);
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					finish();
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		// The field is dropped before the framework teardown; the adapter keeps its own reference
		// to the list it was given.
		itemConversazione = null;
		super.onDestroy();
	}

	// Appends one loaded batch below the rows already shown. An empty batch ends paging: the
	// footer is removed and stopLoading is set, while loadingMore is left as it was. For example,
	// with start at 0, a batch of 4 rows gives four adds, start ends at 4, and loadingMore becomes
	// false after one notify.
	private void displayDati(ArrayList<HashMap<String, String>> data) {
		//RICEVO I DATI DELLA CONVERSAZIONE
		//CONTROLLO VUOTO
		if(0 == data.size())
		{
			conversazione.removeFooterView(loadMoreView);
			stopLoading = true;
		}
		else{
			for (int i = 0; i < data.size(); i++) {
				start ++;
				adapter.add(data.get(i));
			}
			adapter.notifyDataSetChanged();
			loadingMore = false;
		}
	}
	// Replaces the list with the conversation reloaded after a send. After refilling, the list is
	// moved to position 1, which is the second row, and then the adapter is told to redraw.
	private void displayDatiDopoInvio(ArrayList<HashMap<String, String>> data) {
		//RICEVO I DATI DELLA CONVERSAZIONE
		//CONTROLLO VUOTO
		if(0 == data.size())
		{
			conversazione.removeFooterView(loadMoreView);
			stopLoading = true;
		}
		else{
			// Clearing happens only for a non-empty batch, so an empty reload leaves the old rows
			// on screen; displayDatiDopoCancellazione clears first instead.
			adapter.clear();
			for (int i = 0; i < data.size(); i++) {
				start ++;
				adapter.add(data.get(i));
			}
			conversazione.setSelection(1);
			adapter.notifyDataSetChanged();
			loadingMore = false;
		}
	}
	// Replaces the list with the conversation reloaded after a clear. adapter.clear runs before
	// the size check, so an empty result leaves an empty list on screen, and notifyDataSetChanged
	// is called on both paths.
	private void displayDatiDopoCancellazione(ArrayList<HashMap<String, String>> data) {
		//RICEVO I DATI DELLA CONVERSAZIONE
		//CONTROLLO VUOTO
		adapter.clear();
		if(0 == data.size())
		{
			conversazione.removeFooterView(loadMoreView);
			stopLoading = true;
			adapter.notifyDataSetChanged();

		}
		else{
			for (int i = 0; i < data.size(); i++) {
				start ++;
				adapter.add(data.get(i));
			}

			adapter.notifyDataSetChanged();
			loadingMore = false;
		}
	}

	// Shows a modal error dialog with the given text under the warning title, sized through
	// DeiduitUtil after it is shown.
	public void showAlertErrore(String messaggio){
		final Dialog dialog = new Dialog(ConversazioneActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
		dialog.setContentView(R.layout.alert_errore);
		((TextView) dialog.findViewById(R.id.titolo)).setText(getString(R.string.alertAttenzione));
		((TextView) dialog.findViewById(R.id.messaggio)).setText(messaggio);
		// Because the dialog is not cancelable, a tap outside it does nothing; the key listener
		// below is what lets Back close it.
		dialog.setCancelable(false);
		TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
		dialogButton.setText(getString(R.string.alertBtnOk));
		dialogButton.setTransformationMethod(null);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Back dismisses the dialog. The listener returns true for every key, so no key event goes
		// past the dialog while it is open.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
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

		DeiduitUtil.setFullScreen(dialog, ConversazioneActivity.this, 90, 50);
	}
	//ASYNC TASK
	private class LoadMoreListView extends AsyncTask<String, String, String>  {
		//VARIABILI UTILI
		private ArrayList<HashMap<String, String>> result;
		/**
		 * Read when the task object is constructed on the UI thread, before doInBackground can
		 * replace it with a fresh count.
		 */
		private long totNuoviMessaggi = DaGame.nuoviMessaggi;

		@Override protected void onPreExecute() 
		{
			// Marks a load in progress. displayDati clears it after a non-empty batch, and the
			// catch blocks clear it after a network or encoding failure.
			loadingMore=true;
		}

		@Override
		protected String doInBackground(String... page) {
			ConversazioneController controller = new ConversazioneController();
			LoginController loginController = new LoginController();
			try {
				// updateMessaggio runs before the conversation is fetched, and the unread count is
				// fetched last. If either of the first two calls throws, the later calls are
				// skipped.
				controller.updateMessaggio(DaGame.userid,DaGame.idAvversario);
				result = controller.getConversazione(DaGame.userid,DaGame.idAvversario);
				totNuoviMessaggi = loginController.getNumeroMessaggiNonLetti(DaGame.userid);
			} catch (UnsupportedEncodingException e) {
				loadingMore = false;
			} catch (ClientProtocolException e) {
				loadingMore = false;
			} catch (SocketTimeoutException e) {
				loadingMore = false;
			}catch (ConnectTimeoutException e) {
				loadingMore = false;
			}


			// The return value is ignored; onPostExecute judges success by whether result was set.
			return "OK";
		}
		@Override
		protected void onPostExecute(String unused) {
			String interlocutore;
			// result stays null when updateMessaggio or getConversazione throws. The title then
			// falls back to the name already held in DaGame, the list is left unchanged and the
			// connection error is shown.
			if(result != null && result.size()>0){
				interlocutore = result.get(0).get("interlocutore");
				// The other party's id is taken from the first row and stored in DaGame.idAmico,
				// which the add, delete, block and unblock menu actions use. After an empty or
				// failed load, idAmico keeps its previous value.
				DaGame.idAmico = Long.parseLong(result.get(0).get("idInterlocutore"));
			}else{
				interlocutore = DaGame.interlocutore;
			}
			lblConvTitolo.setText(interlocutore);
			// On failure totNuoviMessaggi keeps the unread count it started with, so the shared
			// count is left as it was.
			DaGame.nuoviMessaggi = totNuoviMessaggi;
			if(result != null){
				displayDati(result);
			}else{
				showAlertErrore(getString(R.string.connessioneErrore));
			}
			result = null;

		}
	}
	//ASYNCTASK - CANCELLA CONVERSAZIONE
	class AttemptCancellazioneConversazione extends AsyncTask<String, String, String> {

		//VARIABILI UTILI
		private ProgressDialog pDialog;
		/**
		 * Set when one of the four caught exception types is thrown; any other exception is not
		 * caught in this task.
		 */
		private boolean problemi;
		//DATI CHE ARRIVANO DAL SERVER
		private ArrayList<HashMap<String, String>>  messaggi = null;
		//CONTROLLER PER GLI ACCESSI AI DATI 
		private ConversazioneController controller = new ConversazioneController();

		public AttemptCancellazioneConversazione(){
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The flag is reset before the task starts, so the result depends only on this run's
			// doInBackground.
			problemi = false;
			//Mostro Le dialog di attesa
			pDialog = new ProgressDialog(ConversazioneActivity.this);
			pDialog.setIndeterminate(false);
			// The progress dialog can be cancelled with Back, but that does not cancel the task.
			// onPostExecute still runs and calls dismiss.
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * Cancella i messaggi e ricarica la conversazione in background
		 * */
		@Override
		protected String doInBackground(String... args) {
			try {
				// The deletion request runs first and the conversation is fetched only after it
				// returns. If the deletion throws, nothing is fetched and messaggi stays null.
				controller.updateCancellazioneMessaggi(DaGame.userid, DaGame.idAvversario);
				messaggi = controller.getConversazione(DaGame.userid,DaGame.idAvversario);
			} catch (UnsupportedEncodingException e) {
				problemi=true;
			} catch (ClientProtocolException e) {
				problemi=true;
			} catch (SocketTimeoutException e) {
				problemi=true;
			}catch (ConnectTimeoutException e) {
				problemi=true;
			}
			return "OK";
		}
		/**
		 * Once Process all task done 
		 * **/
		protected void onPostExecute(String file_url) {
			// Dismiss the progress dialog after done the task
			pDialog.dismiss();
			// messaggi is non-null only when both calls returned, so this error dialog and the
			// list refresh below never both happen in one run.
			if(problemi)
			{
				showAlertErrore(getString(R.string.connessioneErrore));
			}
			if(messaggi != null){
				displayDatiDopoCancellazione(messaggi);	
			}
		}
	}

	//ASYNCTASK - INVIA MESSAGGIO 
	class AttemptInviamessaggio extends AsyncTask<String, String, String> {
		//VARIABILI UTILI
		private long check;
		private ProgressDialog pDialog;
		private boolean problemi;
		//DATI CHE ARRIVANO DAL SERVER
		private ArrayList<HashMap<String, String>>  messaggi = null;
		private String testoMessaggio;
		//CONTROLLER PER GLI ACCESSI AI DATI 
		private ConversazioneController controller = new ConversazioneController();

		public AttemptInviamessaggio(){
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			problemi = false;
			// The text is Java-escaped before it is sent, so quotes, backslashes, control
			// characters and non-ASCII characters become escape sequences; a line break, for
			// example, becomes a backslash followed by n.
			testoMessaggio = StringEscapeUtils.escapeJava(testo.getText().toString());
			if("".equals(testoMessaggio)){
				// A cancelled task does not get onPostExecute, so the progress dialog, which is
				// not created on this path, is never touched there. A text made only of spaces is
				// not empty and is sent.
				cancel(true);
				Toast.makeText(ConversazioneActivity.this, Html.fromHtml(getString(R.string.convLblInserireMessaggio)), Toast.LENGTH_LONG).show();
			}else{
				//Mostro Le dialog di attesa per l'invio
				pDialog = new ProgressDialog(ConversazioneActivity.this);
				pDialog.setMessage(Html.fromHtml(getString(R.string.convLblInvioMessaggio)));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(true);
				pDialog.show();
			}
		}

		/**
		 * Invia il messaggio e ricarica la conversazione in background
		 * */
		@Override
		protected String doInBackground(String... args) {
			try {
				// The message is sent first and the conversation fetched after it. If the send
				// throws, the fetch is skipped and messaggi stays null.
				check = controller.inviaMessaggio(DaGame.userid, DaGame.idAvversario, testoMessaggio);
				messaggi = controller.getConversazione(DaGame.userid,DaGame.idAvversario);
			} catch (UnsupportedEncodingException e) {
				problemi=true;
			} catch (ClientProtocolException e) {
				problemi=true;
			} catch (SocketTimeoutException e) {
				problemi=true;
			}catch (ConnectTimeoutException e) {
				problemi=true;
			}
			return "OK";
		}
		/**
		 * Once Process all task done 
		 * **/
		protected void onPostExecute(String file_url) {
			// Dismiss the progress dialog after done the task
			pDialog.dismiss();
			if(!problemi)
			{
				// Only 1 and -1 have a meaning here; any other value from inviaMessaggio shows no
				// message. The reload below runs in every case, even after a failed send; the text
				// is cleared only once the send returned 1.
				if(check == 1){
					problemi = false;
				}else{
					if(check == -1){
						showAlertErrore(getString(R.string.convLblImpossibileInviareMessaggio));
					}
				}
			}else{
				showAlertErrore(getString(R.string.connessioneErrore));
			}
			//Aggiungo la conversazione
			if(messaggi != null){
				displayDatiDopoInvio(messaggi);	
			}
			//Pulisco il testo
			if(!problemi && check == 1){
				// The text is cleared only after a confirmed send, so after any failure the typed
				// message stays in the box for another try.
				testo.getText().clear();
			}
		}
	}

	//ASYNCTASK - ADD FRIEND
	class AttemptAddFriend extends AsyncTask<String, String, String> {
		//VARIABILI UTILI
		private boolean problemi;
		/**
		 * Boxed result of aggiungiAmico. onPostExecute tests problemi before reading it, because
		 * it is not assigned when the call throws.
		 */
		private Boolean esito;
		private long user;
		private long idAm;

		/**
		 * Both ids are captured when the task is built, so a change to DaGame after Yes is pressed
		 * does not change this request.
		 */
		public AttemptAddFriend(long user,long idAm){
			this.user 	= user;
			this.idAm	= idAm;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			problemi = false;
		}

		/**
		 * Aggiunge l'amico in background
		 * */
		@Override
		protected String doInBackground(String... args) {
			HomeController controller = new HomeController();
			try {
				esito = controller.aggiungiAmico(user,idAm);
			} catch (UnsupportedEncodingException e) {
				problemi=true;
			} catch (ClientProtocolException e) {
				problemi=true;
			} catch (SocketTimeoutException e) {
				problemi=true;
			}catch (ConnectTimeoutException e) {
				problemi=true;
			}
			return "OK";
		}
		/**
		 * Once Process all task done 
		 * **/
		protected void onPostExecute(String file_url) {
			if(!problemi)
			{
				// On success only the message text is set, so the title is whatever the
				// alert_errore layout defines.
				if(esito){
					final Dialog dialog = new Dialog(ConversazioneActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
					dialog.setContentView(R.layout.alert_errore);
					((TextView) dialog.findViewById(R.id.messaggio)).setText(getString(R.string.alertSuccesso));
					dialog.setCancelable(false);
					TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
					dialogButton.setText(getString(R.string.alertBtnOk));
					dialogButton.setTransformationMethod(null);
					dialogButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();	

					DeiduitUtil.setFullScreen(dialog, ConversazioneActivity.this, 90, 50);
				}else{
					//ERRORE
					final Dialog dialog = new Dialog(ConversazioneActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
					dialog.setContentView(R.layout.alert_errore);
					((TextView) dialog.findViewById(R.id.titolo)).setText(getString(R.string.alertAttenzione));
					((TextView) dialog.findViewById(R.id.messaggio)).setText(getString(R.string.convLblImpossibileAggiungere));
					dialog.setCancelable(false);
					TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
					dialogButton.setText(getString(R.string.alertBtnOk));
					dialogButton.setTransformationMethod(null);
					dialogButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();	

					DeiduitUtil.setFullScreen(dialog, ConversazioneActivity.this, 90, 50);
				}
			}else{
				// Reached when one of the caught exceptions was thrown; the same connection
				// message is used by every task in this class.
				showAlertErrore(getString(R.string.connessioneErrore));
			}
		}
	}

	//ASYNCTASK - DELETE FRIEND
	class AttemptDeleteFriend extends AsyncTask<String, String, String> {
		//VARIABILI UTILI
		private boolean problemi;
		private Boolean esito;
		private long user;
		private long idAm;

		/**
		 * Same flow as AttemptAddFriend, calling eliminaAmico and using its own failure text.
		 */
		public AttemptDeleteFriend(long user,long idAm){
			this.user 	= user;
			this.idAm	= idAm;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			problemi = false;
		}

		/**
		 * Elimina l'amico in background
		 * */
		@Override
		protected String doInBackground(String... args) {
			HomeController controller = new HomeController();
			try {
				// The boolean result decides between the success dialog and the failure dialog,
				// just as aggiungiAmico does for adding.
				esito = controller.eliminaAmico(user,idAm);
			} catch (UnsupportedEncodingException e) {
				problemi=true;
			} catch (ClientProtocolException e) {
				problemi=true;
			} catch (SocketTimeoutException e) {
				problemi=true;
			}catch (ConnectTimeoutException e) {
				problemi=true;
			}
			return "OK";
		}
		/**
		 * Once Process all task done 
		 * **/
		protected void onPostExecute(String file_url) {
			if(!problemi)
			{
				if(esito){
					final Dialog dialog = new Dialog(ConversazioneActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
					dialog.setContentView(R.layout.alert_errore);
					((TextView) dialog.findViewById(R.id.messaggio)).setText(getString(R.string.alertSuccesso));
					dialog.setCancelable(false);
					TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
					dialogButton.setText(getString(R.string.alertBtnOk));
					dialogButton.setTransformationMethod(null);
					dialogButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();	

					DeiduitUtil.setFullScreen(dialog, ConversazioneActivity.this, 90, 50);
				}else{
					final Dialog dialog = new Dialog(ConversazioneActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
					dialog.setContentView(R.layout.alert_errore);
					((TextView) dialog.findViewById(R.id.titolo)).setText(getString(R.string.alertAttenzione));
					((TextView) dialog.findViewById(R.id.messaggio)).setText(getString(R.string.convLblImpossibileEliminare));
					dialog.setCancelable(false);
					TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
					dialogButton.setText(getString(R.string.alertBtnOk));
					dialogButton.setTransformationMethod(null);
					dialogButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();	

					DeiduitUtil.setFullScreen(dialog, ConversazioneActivity.this, 90, 50);
				}
			}else{
				showAlertErrore(getString(R.string.connessioneErrore));
			}
		}
	}

	//ASYNCTASK - AGGIUNTA BLOCCO UTENTE
	class AttemptBloccaUtente extends AsyncTask<String, String, String> {
		//VARIABILI UTILI
		private boolean problemi;
		private Boolean esito;
		private long idAm;
		private HomeController controller;

		/**
		 * Unlike the friend tasks, only the other user's id is captured here. The signed-in id is
		 * read from DaGame.userid when doInBackground runs.
		 */
		public AttemptBloccaUtente(long idAm){
			this.idAm = idAm;
			// The controller is created in the constructor, on the UI thread, and then used on the
			// background thread.
			controller = new HomeController();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			problemi = false;
		}

		/**
		 * Blocca l'utente in background
		 * */
		@Override
		protected String doInBackground(String... args) {
			try {
				// aggiungiBlocco's boolean result chooses between the success text and the failure
				// text in onPostExecute.
				esito = controller.aggiungiBlocco(DaGame.userid, idAm);
			} catch (UnsupportedEncodingException e) {
				problemi=true;
			} catch (ClientProtocolException e) {
				problemi=true;
			} catch (SocketTimeoutException e) {
				problemi=true;
			}catch (ConnectTimeoutException e) {
				problemi=true;
			}
			return "OK";
		}
		/**
		 * Once Process all task done 
		 * **/
		protected void onPostExecute(String file_url) {
			if(!problemi){
				if(esito){
					final Dialog dialog = new Dialog(ConversazioneActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
					dialog.setContentView(R.layout.alert_errore);
					((TextView) dialog.findViewById(R.id.messaggio)).setText(getString(R.string.alertSuccesso));
					dialog.setCancelable(false);
					TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
					dialogButton.setText(getString(R.string.alertBtnOk));
					dialogButton.setTransformationMethod(null);
					dialogButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();	

					DeiduitUtil.setFullScreen(dialog, ConversazioneActivity.this, 90, 50);
				}else{
					//ERRORE
					final Dialog dialog = new Dialog(ConversazioneActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
					dialog.setContentView(R.layout.alert_errore);
					((TextView) dialog.findViewById(R.id.titolo)).setText(getString(R.string.alertAttenzione));
					((TextView) dialog.findViewById(R.id.messaggio)).setText(getString(R.string.convLblImpossibileBloccare));
					dialog.setCancelable(false);
					TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
					dialogButton.setText(getString(R.string.alertBtnOk));
					dialogButton.setTransformationMethod(null);
					dialogButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();	

					DeiduitUtil.setFullScreen(dialog, ConversazioneActivity.this, 90, 50);
				}
			}else{
				showAlertErrore(getString(R.string.connessioneErrore));
			}
		}
	}

	//ASYNCTASK - RIMOZIONE BLOCCO UTENTE
	class AttemptSbloccaUtente extends AsyncTask<String, String, String> {
		//VARIABILI UTILI
		private boolean problemi;
		/**
		 * A primitive boolean, so it stays false when eliminaBlocco throws. onPostExecute checks
		 * problemi first and shows the connection error in that case.
		 */
		private boolean esito;
		private long idAm;
		private HomeController controller;

		public AttemptSbloccaUtente(long idAm){
			this.idAm = idAm;
			controller = new HomeController();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			problemi = false;
		}

		/**
		 * Sblocca l'utente in background
		 * */
		@Override
		protected String doInBackground(String... args) {
			try {
				// Removes the block between the signed-in user and the captured id, with the same
				// four-exception handling as the other tasks.
				esito = controller.eliminaBlocco(DaGame.userid, idAm);
			} catch (UnsupportedEncodingException e) {
				problemi=true;
			} catch (ClientProtocolException e) {
				problemi=true;
			} catch (SocketTimeoutException e) {
				problemi=true;
			}catch (ConnectTimeoutException e) {
				problemi=true;
			}
			return "OK";
		}
		/**
		 * Once Process all task done 
		 * **/
		protected void onPostExecute(String file_url) {
			if(!problemi){
				// On success the generic success text is shown; otherwise the unblock-specific
				// failure text is shown under the warning title.
				if(esito){
					final Dialog dialog = new Dialog(ConversazioneActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
					dialog.setContentView(R.layout.alert_errore);
					((TextView) dialog.findViewById(R.id.messaggio)).setText(getString(R.string.alertSuccesso));
					dialog.setCancelable(false);
					TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
					dialogButton.setText(getString(R.string.alertBtnOk));
					dialogButton.setTransformationMethod(null);
					dialogButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();	

					DeiduitUtil.setFullScreen(dialog, ConversazioneActivity.this, 90, 50);
				}else{
					//ERRORE
					final Dialog dialog = new Dialog(ConversazioneActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
					dialog.setContentView(R.layout.alert_errore);
					((TextView) dialog.findViewById(R.id.titolo)).setText(getString(R.string.alertAttenzione));
					((TextView) dialog.findViewById(R.id.messaggio)).setText(getString(R.string.convLblImpossibileSbloccare));
					dialog.setCancelable(false);
					TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
					dialogButton.setText(getString(R.string.alertBtnOk));
					dialogButton.setTransformationMethod(null);
					dialogButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();	

					DeiduitUtil.setFullScreen(dialog, ConversazioneActivity.this, 90, 50);
				}
			}else{
				showAlertErrore(getString(R.string.connessioneErrore));
			}
		}
	}
}
