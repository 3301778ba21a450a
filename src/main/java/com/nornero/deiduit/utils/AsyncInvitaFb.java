/*
 * Background task that calls insertUtenteInvitiFb on a HomeController for DaGame.userid. On
 * success it shows nothing; an error dialog appears only when one of the four caught exceptions
 * has set problemi. The controller is created once in the constructor, and problemi is cleared in
 * onPreExecute before the background call runs. showAlertErrore builds an untitled, non-cancelable
 * dialog from the alert_errore layout, wires both its OK button and the back key to dismiss it,
 * and then passes it to DeiduitUtil.setFullScreen.
 */
package com.nornero.deiduit.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.nornero.deiduit.R;
import com.nornero.deiduit.controllers.HomeController;
import com.nornero.deiduit.model.DaGame;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class AsyncInvitaFb extends AsyncTask<String, String, String> {
	private boolean problemi;
	private Context myContext;
	private HomeController controller;

	public AsyncInvitaFb(Context context) {
		super();
		this.myContext = context;
		controller = new HomeController();
	}

	@Override
	protected void onPreExecute() {
		problemi = false;
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			controller.insertUtenteInvitiFb(DaGame.userid);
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

	protected void onPostExecute(String result) {
		// The value returned by doInBackground is ignored; only problemi decides whether the alert
		// is shown.
		if (problemi) {
			showAlertErrore(myContext.getString(R.string.connessioneErrore));
		}
	}

	
	public void showAlertErrore(String messaggio) {
		final Dialog dialog = new Dialog(myContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent background lets the layout's own background replace the default dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_errore);
		TextView titolo = (TextView) dialog.findViewById(R.id.titolo);
		titolo.setText(myContext.getString(R.string.alertAttenzione));
		TextView msg = (TextView) dialog.findViewById(R.id.messaggio);
		msg.setText(messaggio);
		
		// Non-cancelable turns off both touch-outside and default back dismissal, so the OK button
		// and the key listener below are the only ways to close the dialog.
		dialog.setCancelable(false);
		TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
		dialogButton.setText(myContext.getString(R.string.alertBtnOk));
		// Clearing the transformation method removes any transform, such as all-caps, so the label
		// shows exactly as given.
		dialogButton.setTransformationMethod(null);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,	KeyEvent arg2) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				// Returning true consumes every key event, not just back, so no key reaches the
				// dialog's default handling.
				return true;
			}
		});
		
		dialog.show();
		
		// This runs after show() and passes the dialog, the context cast to Activity, and the
		// values 90 and 50 unchanged to DeiduitUtil.setFullScreen.
		DeiduitUtil.setFullScreen(dialog,(Activity)myContext,90,50);
			
	}

}
