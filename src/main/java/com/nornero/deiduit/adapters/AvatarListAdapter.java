/*
 * Shows the avatar choices as a list and lets the user switch avatar through a confirm dialog.
 * getView builds each row from a map holding "id" and "attore", and highlights the row whose
 * one-based position equals DaGame.avatar. Tapping a row opens a yes/no dialog, and yes starts
 * AggiornaAvatar with that one-based number, which calls ProfiloController.updateAvatar off the UI
 * thread. On success the task writes the number into DaGame.avatar and redraws the list; on
 * failure it opens showAlertErrore. The avatar number is therefore tied to list order: the entry
 * at index i stands for avatar i+1.
 */
package com.nornero.deiduit.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornero.deiduit.R;
import com.nornero.deiduit.controllers.ProfiloController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class AvatarListAdapter extends ArrayAdapter<HashMap<String, String>> {
	private Context context;
	/**
	 * The same list object is handed to the ArrayAdapter superclass, so both see the same entries;
	 * each map is read by the keys "id" and "attore".
	 */
	private ArrayList<HashMap<String, String>> avatar;
	
	public AvatarListAdapter(Activity context, ArrayList<HashMap<String, String>> avatar) {
		super(context, R.layout.row_item_avatar, avatar);
		
		this.context = context;
		this.avatar = avatar;
	}
	
	/**
	 * Inflates a fresh row on every call without reusing convertView, so each row gets its own
	 * click listener bound to its own position.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.row_item_avatar, null, true);
		ImageView img = (ImageView)rowView.findViewById(R.id.img);
		
		HashMap<String, String> datiAvatar = avatar.get(position);
		
		// The "id" value must be a decimal integer; Integer.parseInt throws NumberFormatException
		// for anything else, including a missing key.
		img.setImageResource(DeiduitUtil.getAvatarResource(Integer.parseInt(datiAvatar.get("id"))));
		
		// Both sides are compared as text, so the row at position 2 is highlighted only when
		// DaGame.avatar is 3.
		if(String.valueOf(position+1).equals(String.valueOf(DaGame.avatar))) {
			/*#FF009688*/rowView.setBackgroundColor(0xFF009688);
		}
		
		TextView attore = (TextView) rowView.findViewById(R.id.attore);
		attore.setText(datiAvatar.get("attore"));
		
		// EVENTO CLICK ALERT SCELTA AVATAR
		rowView.setTag(position);
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position comes back from the tag set just before, so it is the same index as
				// the enclosing position.
				final int posAvatar = (Integer) v.getTag();

				final Dialog alertScelta = new Dialog(getContext());
				// The title must be removed before setContentView, because requesting a window
				// feature after content is added throws.
				alertScelta.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				// Background trasparente
				alertScelta.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				
				alertScelta.setContentView(R.layout.alert_scelta);
				
				TextView titolo = (TextView) alertScelta.findViewById(R.id.titolo);
				TextView messaggio = (TextView) alertScelta.findViewById(R.id.messaggio);

				titolo.setText(context.getString(R.string.alertAttenzione));
				messaggio.setText(context.getString(R.string.cambioAvatar));
				
				// Blocca la back
				alertScelta.setCancelable(false);

				TextView btnSi = (TextView) alertScelta.findViewById(R.id.dialogButtonSi);
				// Text in maisucolo -> HACK!!!
				btnSi.setText(getContext().getString(R.string.alertBtnSi));
				// Clearing the transformation method shows the label text as stored, dropping any
				// capitalisation the button style would apply.
				btnSi.setTransformationMethod(null);
				
				TextView btnNo = (TextView) alertScelta.findViewById(R.id.dialogButtonNo);
				// Text in maisucolo -> HACK!!!
				btnNo.setText(getContext().getString(R.string.alertBtnNo));
				btnNo.setTransformationMethod(null);

				// EVENTO CLICK BTN SI
				btnSi.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Adds one to turn the zero-based row index into the avatar number that
						// the highlight check in getView expects.
						new AggiornaAvatar(posAvatar + 1).execute();
						alertScelta.dismiss();
					}
				});

				// EVENTO CLICK BTN CHIUDI
				btnNo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertScelta.dismiss();
					}
				});
				alertScelta.show();
				// Called after show so the dialog window already exists; the cast holds because
				// the constructor only accepts an Activity.
				DeiduitUtil.setFullScreen(alertScelta, (Activity) context, 90, 50);
			}
		});
		
		return rowView;
	}
	
	/**
	 * Shows a modal error dialog with the given text; with setCancelable(false) it closes only
	 * through the OK button or the key listener below.
	 */
	public void showAlertErrore(String messaggioErrore) {		
        final Dialog alertErrore = new Dialog(context);
        alertErrore.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		// Background trasparente
        alertErrore.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertErrore.setContentView(R.layout.alert_errore);
        
		TextView titolo = (TextView) alertErrore.findViewById(R.id.titolo);
		TextView messaggio = (TextView) alertErrore.findViewById(R.id.messaggio);
		
		titolo.setText(context.getString(R.string.alertAttenzione));
		messaggio.setText(messaggioErrore);
		
 		// Blocca la back
        alertErrore.setCancelable(false);
           
        TextView btnOk = (TextView) alertErrore.findViewById(R.id.dialogButtonOK);
		// Text in maisucolo -> HACK!!! 
        btnOk.setText(context.getString(R.string.alertBtnOk));
        btnOk.setTransformationMethod(null);
        
        // EVENTO CLICK BTN OK
        btnOk.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	        	alertErrore.dismiss();
	        }
        }); 
        
        // EVENTO CLICK BTN BACK
        alertErrore.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					alertErrore.dismiss();
				}
				
				// Returning true consumes every key, so no key reaches the dialog's default
				// handling and only back has an effect.
				return true;
			} 
		});
        alertErrore.show(); 
		DeiduitUtil.setFullScreen(alertErrore, (Activity) context, 90, 50);
	}
	
	/**
	 * Sends the chosen avatar number to the server on a background thread and applies it locally
	 * only if none of the caught exceptions occurred.
	 */
	class AggiornaAvatar extends AsyncTask<String, String, String> {
		
		private boolean problemi;
		private ProgressDialog pDialog;
		private ProfiloController controller = new ProfiloController();
		private long avatar;
		
		/**
		 * Costruttore. Inizializza il parametro
		 * @param avatar avatar da aggiornare
		 */
		public AggiornaAvatar(long avatar) {	
			this.avatar = avatar;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reset here so the flag reflects only this run.
			problemi = false;
			pDialog = new ProgressDialog(getContext());
			pDialog.setMessage(getContext().getString(R.string.roundCaricamentoDati));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}
		
		@Override
		protected String doInBackground(String... args) {
			try {
				// Only the four exception types caught below mark the run as failed.
				controller.updateAvatar(DaGame.userid, avatar);
			} catch (UnsupportedEncodingException e ) {
				problemi = true;
			} catch(ClientProtocolException e) {
				problemi = true;
			} catch(SocketTimeoutException e) {
				problemi = true;
			} catch(ConnectTimeoutException e) {
				problemi = true;
			}
			
			// The returned string is the same in every case; onPostExecute decides success from
			// problemi alone.
			return "OK";
		}
		
		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			
			// The list is redrawn so that the highlight moves to the new avatar.
			if(!problemi) { DaGame.avatar = avatar; notifyDataSetChanged(); }
			else showAlertErrore(context.getString(R.string.connessioneErrore));
		}
	}
}
