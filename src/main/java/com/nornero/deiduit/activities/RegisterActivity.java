/*
 * Runs a registration screen. A tap on the register button starts an AsyncTask that first checks
 * the typed username, password and email through RegisterController, then, on a background thread,
 * registers and, if that returns "000", logs in through LoginController. The final error code
 * leads either to MainActivity or to an error dialog from showAlertErrore. The button is
 * unclickable from task creation until validation fails or the task finishes. A separate tap area
 * switches the password between hidden and plain text.
 */
package com.nornero.deiduit.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornero.deiduit.R;
import com.nornero.deiduit.controllers.LoginController;
import com.nornero.deiduit.controllers.RegisterController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.LoginResultDTO;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class RegisterActivity extends Activity {

	private EditText editUsername;
	private EditText editPassword;
	private EditText editEmail;

	private TextView registerButton;

	private LinearLayout layViewPassword;
	private ImageView eye;
	/**
	 * True while the password is meant to be shown as plain text; each tap on layViewPassword
	 * flips it and sets the input type and eye icon to match.
	 */
	public boolean showPwd = true;

	private RegisterController controller;
	private LoginController loginController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		editUsername = (EditText) findViewById(R.id.username);
		// Caps the username at 15 characters as it is typed or pasted, so longer text is cut off.
		InputFilter filterUser = new InputFilter.LengthFilter(15);
		InputFilter[] filtri = new InputFilter[] { filterUser };
		editUsername.setFilters(filtri);
		editPassword = (EditText) findViewById(R.id.password);
		editEmail = (EditText) findViewById(R.id.mail);

		registerButton = (TextView) findViewById(R.id.btnRegister);
		// Clearing the transformation method shows the button text exactly as written, with no
		// transformation such as all caps.
		registerButton.setTransformationMethod(null);

		layViewPassword = (LinearLayout) findViewById(R.id.layViewPassword);
		eye = (ImageView) findViewById(R.id.eye);

		addListenerOnButton();
		controller = new RegisterController(RegisterActivity.this);
		loginController = new LoginController();
	}

	private void disableButtons() {
		registerButton.setClickable(false);
	}

	private void enableButtons() {
		registerButton.setClickable(true);
	}

	public void addListenerOnButton() {

		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new task per click; its constructor makes the button unclickable at once, so
				// further clicks cannot start a second registration.
				new AttemptRegister().execute();
			}

		});

		layViewPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (showPwd) {
					editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					// Changing the input type moves the cursor, so it is put back at the end of
					// the text.
					editPassword.setSelection(editPassword.getText().length());
					showPwd = false;
					eye.setImageResource(R.drawable.eye_disattiva);
				} else {
					editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					editPassword.setSelection(editPassword.getText().length());
					showPwd = true;
					eye.setImageResource(R.drawable.eye);
				}
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Back returns to IntroActivity, sliding in from the left, and finish removes this screen
		// from the back stack.
		startActivity(new Intent(RegisterActivity.this, IntroActivity.class));
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (registerButton != null)
			registerButton = null;

		super.onDestroy();
	}

	/**
	 * Show the alert errore.
	 * 
	 * @param messaggioAllert the message to display
	 */
	public void showAlertErrore(String messaggioAllert) {
		final Dialog dialog = new Dialog(RegisterActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_errore);

		TextView titolo = (TextView) dialog.findViewById(R.id.titolo);
		titolo.setText(getString(R.string.alertAttenzione));

		TextView messaggio = (TextView) dialog.findViewById(R.id.messaggio);
		messaggio.setText(messaggioAllert);

		// Touches outside cannot close the dialog; only the OK button or the back key, handled by
		// the key listener below, dismiss it.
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
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                // Returns true for every key, so no key press gets default handling while the
                // dialog is up.
                return true;
            }
        });

        dialog.show();

		DeiduitUtil.setFullScreen(dialog, RegisterActivity.this, 90, 50);
	}

	class AttemptRegister extends AsyncTask<String, String, String> {

		private ProgressDialog progress;
		/**
		 * Copied from the fields on the UI thread in onPreExecute, so doInBackground never touches
		 * the views.
		 */
		private String username;
		private String password;
		private String email;
		/**
		 * Holds the registration result, then the login result once registration returned "000";
		 * problemi is set only when one of the caught exceptions was thrown.
		 */
		private LoginResultDTO result;
		private boolean problemi;

		public AttemptRegister() {
			disableButtons();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			problemi = false;

			username = editUsername.getText().toString();
			password = editPassword.getText().toString();
			email = editEmail.getText().toString();

			// "000" lets the task go on behind a progress dialog. Each other listed code shows its
			// message, makes the button clickable again and calls cancel(true), so AsyncTask calls
			// onCancelled instead of onPostExecute.
			String response = controller.checkValori(username, password, email);

			switch (response) {
			case "000":

				progress = new ProgressDialog(RegisterActivity.this);
				progress.setMessage(Html.fromHtml(getString(R.string.regInCorso)));
				progress.setIndeterminate(false);
				// Back can dismiss the progress dialog, but no cancel listener is set, so the
				// request keeps running and onPostExecute still follows.
				progress.setCancelable(true);

				progress.show();
				break;

			case "001":
				showAlertErrore(getString(R.string.regValorizzaCampi));
				enableButtons();
				cancel(true);
				break;

			case "002":
				showAlertErrore(getString(R.string.regMailNonValida));
				enableButtons();
				cancel(true);
				break;

			case "004":
				showAlertErrore(getString(R.string.regPasswordCorta));
				enableButtons();
				cancel(true);
				break;

			case "005":
				showAlertErrore(getString(R.string.regUsernameLungo));
				enableButtons();
				cancel(true);
				break;

			case "006":
				showAlertErrore(getString(R.string.regCaratteriNonValidi));
				enableButtons();
				cancel(true);
				break;
			}

		}

		@Override
		protected String doInBackground(String... params) {

			try {

				// Any language other than "it" falls back, e.g. "de" gives "en_EN".
				String lingua = DaGame.deviceLanguage.equals("it") ? "it_IT" : "en_EN";

				result = controller.effettuaRegistrazione(username, password, email, "M", null, lingua, "", "0", DaGame.deviceId);

				if ("000".equals(result.getErrorCode())) {
					// Logs in with the username returned by the server plus the typed password. It
					// overwrites result, so after a successful registration the codes checked in
					// onPostExecute come from the login.
					result = loginController.effettuaLogin(result.getUsername(), password, DaGame.registrationId, DaGame.deviceId);
				}

			} catch (UnsupportedEncodingException | ClientProtocolException e) {
				problemi = true;
			} catch (SocketTimeoutException | ConnectTimeoutException e) {
				problemi = true;
			}

			// result stays null when the registration request itself failed
			return result != null ? result.getErrorCode() : null;
		}

		@Override
		protected void onPostExecute(String code) {

			// The screen was left while the request ran: onDestroy has let go of the button, and
			// there is no screen left to show the outcome on.
			if (isFinishing()) {
				return;
			}

			enableButtons();
			progress.dismiss();

			if (!problemi) {
				// These are server codes, not checkValori's codes. A server "002" shows
				// regUsernamePresente, while a local "002" showed regMailNonValida.
				if ("000".equals(result.getErrorCode())) {
					startActivity(new Intent(RegisterActivity.this, MainActivity.class));
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					// Finishing here means back from MainActivity does not return to this screen.
					finish();
				} else if ("002".equals(result.getErrorCode())) {
					showAlertErrore(getString(R.string.regUsernamePresente));
				} else if ("005".equals(result.getErrorCode())) {
					showAlertErrore(getString(R.string.regMailPresente));
				} else if ("010".equals(result.getErrorCode())) {
					showAlertErrore(getString(R.string.regTroppiUtentiStessoDispositivo));
				} else {
					showAlertErrore(getString(R.string.regErroreGenerico));
				}
			} else {
				// Reached when an encoding, protocol or timeout exception stopped the requests.
				showAlertErrore(getString(R.string.connessioneErrore));
			}

		}

	}
}
