/*
 * Background task that fetches profile info for DaGame.userid through a new ProfiloController.
 * Back on the UI thread, it opens ProfiloActivity with that info as the "info" extra and applies a
 * slide animation. The problemi flag is reset in onPreExecute and set in doInBackground when one
 * of the four caught exceptions occurs, and it alone decides the outcome, since doInBackground
 * always returns "OK". The constructor's context must be an Activity, because onPostExecute casts
 * it to one.
 */
package com.nornero.deiduit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.nornero.deiduit.R;
import com.nornero.deiduit.activities.ProfiloActivity;
import com.nornero.deiduit.controllers.ProfiloController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.InfoUtenteDTO;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class AsyncGoProfilo extends AsyncTask<String, String, String> {
	private InfoUtenteDTO result;
	private boolean problemi;
	private Context myContext;

	public AsyncGoProfilo(Context context) {
		super();
		this.myContext = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		problemi = false;
	}

	@Override
	protected String doInBackground(String... params) {
		ProfiloController controller = new ProfiloController();
		try {
			result = controller.getInfoUtente(DaGame.userid);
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
		// After a caught failure the connection error is shown and no navigation happens.
		if (!problemi) {
			Intent intent = new Intent(myContext, ProfiloActivity.class);
			// this.result is required here because the parameter named result shadows the field,
			// and that parameter only holds "OK".
			intent.putExtra("info", this.result);
			myContext.startActivity(intent);
			((Activity) myContext).overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);
		} else {
			DeiduitUtil.showAlertErrore((Activity) myContext, myContext.getString(R.string.connessioneErrore));
		}
	}
}
