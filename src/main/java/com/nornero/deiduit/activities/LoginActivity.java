/*
 * Logs the player in, either with a username and password checked by the server through the
 * AttemptLogin task, or through Facebook, whose profile reply starts the AttemptCheckFacebookId
 * task. Both tasks make the server call in the background. On code "000" they save the returned id
 * in the DatiSessione preferences and replace this screen with MainActivity. Any other code, or
 * one of the caught network exceptions, ends in an error dialog. The tasks read the activity's
 * username, password and firstName fields and the static DaGame values, so these must be set
 * before a task is executed.
 */
package com.nornero.deiduit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequest.GraphJSONObjectCallback;
import com.facebook.GraphResponse;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.nornero.deiduit.R;
import com.nornero.deiduit.controllers.LoginController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.LoginResultDTO;
import com.nornero.deiduit.utils.DatiSessione;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private TextView fb;
	private EditText editPassword, editUsername;
	private TextView loginButton;
	/**
	 * Only firstName starts with a value; username and password stay null until the login button's
	 * click handler fills them just before AttemptLogin runs.
	 */
	private String username, password, firstName = "";
	private LoginController controller;
	private TextView lblRichiediPassword;
	private LinearLayout layViewPassword;
	private ImageView eye;
	private LoginButton authButton;
	private CallbackManager callbackManager;
	/**
	 * True while the password is shown in clear; the eye toggle flips it and picks the input type
	 * and icon from its current value.
	 */
	public boolean showPwd = true;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialised before setContentView because the layout contains the Facebook
		// LoginButton.
		FacebookSdk.sdkInitialize(getApplicationContext());
		setContentView(R.layout.activity_login);	

		callbackManager = CallbackManager.Factory.create();
		
		editUsername = (EditText) findViewById(R.id.editUsername);
		editPassword = (EditText) findViewById(R.id.editPassword);
		loginButton = (TextView) findViewById(R.id.login);
		loginButton.setTransformationMethod(null);
		
		lblRichiediPassword = (TextView) findViewById(R.id.lblRichiediPassword);
		layViewPassword = (LinearLayout) findViewById(R.id.layViewPassword);
		eye = (ImageView) findViewById(R.id.eye);
		fb = (TextView) findViewById(R.id.fb);
		authButton = (LoginButton) findViewById(R.id.authFBButton);
		authButton.setHint(Html.fromHtml(getString(R.string.com_facebook_loginview_log_in_button)));
		
		// Results reach this callback only because onActivityResult forwards them to the same
		// callbackManager.
		authButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			private ProfileTracker mProfileTracker;

			@Override
			public void onSuccess(LoginResult result) {
				if (result != null) {
					
					GraphRequest request = GraphRequest.newMeRequest(
							result.getAccessToken(),
							new GraphJSONObjectCallback() {
								@Override
								public void onCompleted(JSONObject object, GraphResponse response) {
									try {
										// Spaces are removed before and after the cut, so the name
										// sent to the server has no spaces and at most 15
										// characters. For example "Aaaaa Bbbbbbbbb Ccccc" becomes
										// 19 characters, and substring(0, 15) keeps
										// "AaaaaBbbbbbbbbC".
										firstName = object.getString("name").replace(" ", "");
										// A name that is empty after removing spaces never starts
										// the server check, so nothing happens on screen.
										if(!firstName.equals("")){
											int lengthNome = firstName.length() <= 15 ? firstName.length(): 15;
											firstName = firstName.substring(0, lengthNome).replace(" ", "");
											new AttemptCheckFacebookId().execute();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
					Bundle parameters = new Bundle();
					parameters.putString("fields", "id,name");
					request.setParameters(parameters);
					request.executeAsync();

					// executeAsync returns at once and its completion runs later, so this id is
					// already stored when AttemptCheckFacebookId reads DaGame.facebookId.
					DaGame.facebookId = result.getAccessToken().getUserId();
				}
			}

			@Override
			public void onCancel() {
			
			}

			@Override
			public void onError(FacebookException e) {
			
			}
		});
	
		
		addListenerOnButton();
		controller = new LoginController();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// callbackManager dispatches the Facebook result to the callback registered in onCreate.
		// The logout that follows drops the SDK's current session, while the pending GraphRequest
		// keeps the access token it was built with.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		LoginManager.getInstance().logOut();
	}

	public void addListenerOnButton() {

		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences usernameSave = LoginActivity.this.getSharedPreferences(DatiSessione.PREFS_NAME, Context.MODE_PRIVATE);
				username = usernameSave.getString(DatiSessione.KEY_USERNAME, "");
				password = usernameSave.getString(DatiSessione.KEY_PASSWORD, "");
				// The stored session stands in only for empty fields: when its password was changed
				// elsewhere, the splash's login failed and the player types the new one here.
				if(username != null && !"".equals(username) && password != null && !"".equals(password) && "".equals(editUsername.getText().toString())){
					// username and password still hold the stored values read just above, which
					// AttemptLogin then sends.
					new AttemptLogin().execute();
				} else {
					// The typed values replace the stored ones, and a successful login later
					// writes them back to the preferences.
					username = editUsername.getText().toString();
					password = editPassword.getText().toString();
					new AttemptLogin().execute();
				}
			}
		});

		lblRichiediPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RecuperaPasswordActivity.class));
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		layViewPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(showPwd){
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
		
		fb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(v == fb){
					// The visible fb label only forwards the tap, so the Facebook LoginButton runs
					// its own login flow and reports through the callback registered in onCreate.
					authButton.performClick();
				} 
			}
		});
		
	}

	/**
	 * Only the username/password button is affected, so the fb label stays clickable while the
	 * Facebook check runs.
	 */
	private void disableButtons(){
		loginButton.setClickable(false);
	}
	
	private void enableButtons(){
		loginButton.setClickable(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back always opens IntroActivity and closes this screen instead of returning to whatever
		// screen was below it.
		startActivity(new Intent(LoginActivity.this, IntroActivity.class));
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		finish();
	}
	
	public void showAlertErrore(String messaggio) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_errore);
		( (TextView) dialog.findViewById(R.id.titolo) ).setText(getString(R.string.alertAttenzione));
		( (TextView) dialog.findViewById(R.id.messaggio) ).setText(messaggio);
		// With cancelable off, only the OK button or the back key handled below closes the dialog.
		dialog.setCancelable(false);
		TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
		dialogButton.setText(getString(R.string.alertBtnOk));
		dialogButton.setTransformationMethod(null);
		dialogButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,	KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				// Returning true consumes every key, not only back.
				return true;
			}
		});

		dialog.show();
		DeiduitUtil.setFullScreen(dialog, LoginActivity.this, 90, 50);
	}
	
	@SuppressLint("NewApi")
	class AttemptCheckFacebookId extends AsyncTask<String, String, String> {
		private LoginResultDTO result;
		private boolean problemi;
		private LoginController controller;

		/**
		 * The constructor runs on the UI thread when the task is created, so the login button is
		 * disabled before execute() is called. onPostExecute enables it again.
		 */
		public AttemptCheckFacebookId() {
			controller = new LoginController();
			disableButtons();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			problemi = false;
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				// The "" and "M" and "1" arguments are fixed here; only the trimmed firstName and
				// the Facebook user id come from the login.
				result = controller.checkFacebookId(firstName, "", "", "M", DaGame.facebookId, "1");
			} catch (UnsupportedEncodingException e1) {
				problemi = true;
			} catch (ClientProtocolException e1) {
				problemi = true;
			} catch (SocketTimeoutException e) {
				problemi = true;
			} catch (ConnectTimeoutException e) {
				problemi = true;
			}
			// The returned code is ignored by onPostExecute, which reads the result field
			// directly.
			return result != null ? result.getErrorCode() : null;
		}

		protected void onPostExecute(String result2) {
			enableButtons();
			if (!problemi) {
				// "000" saves the server id and the Facebook id and opens MainActivity. "002",
				// "005" and "010" each get their own message, and any other code shows the
				// connection error message.
				if ("000".equals(result.getErrorCode())) {
					SharedPreferences usernameSave = LoginActivity.this.getSharedPreferences(DatiSessione.PREFS_NAME, Context.MODE_PRIVATE);
					Editor editor = usernameSave.edit();
					editor.putString(DatiSessione.KEY_ID, String.valueOf(result.getId()));
					editor.putString(DatiSessione.KEY_FACEBOOKID, DaGame.facebookId);
					editor.apply();
					startActivity(new Intent(LoginActivity.this, MainActivity.class));
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					finish();
				} else if ("002".equals(result.getErrorCode())) {
					showAlertErrore(getString(R.string.registrazioneUtentePresente));
				} else if ("005".equals(result.getErrorCode())) {
					showAlertErrore(getString(R.string.registrazioneMailPresente));
				} else if ("010".equals(result.getErrorCode())) {
					showAlertErrore(getString(R.string.regTroppiUtentiStessoDispositivo));
				}  else {
					showAlertErrore(getString(R.string.connessioneErrore));
				}
			} else {
				showAlertErrore(getString(R.string.connessioneErrore));
			}
		}
	}
	
	/**
	 * Uses the activity's shared controller and the username and password fields, so those must be
	 * assigned before execute().
	 */
	class AttemptLogin extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;
		private LoginResultDTO result;
		private long totNuoviMessaggi;
		private boolean problemi = false;

		public AttemptLogin() {}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String validazioneCampi = controller.checkValori(username, password);
			// checkValori returns "000" when the values can be sent. Any other code shows the
			// missing-fields dialog instead of the progress dialog.
			if("000".equals(validazioneCampi)){
				pDialog = new ProgressDialog(LoginActivity.this);
				pDialog.setMessage(Html.fromHtml(getString(R.string.loginInCorso)));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(true);
				pDialog.show();
			} else {
				final Dialog dialog = new Dialog(LoginActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.setContentView(R.layout.alert_errore);
				( (TextView) dialog.findViewById(R.id.titolo) ).setText(getString(R.string.alertAttenzione));
				( (TextView) dialog.findViewById(R.id.messaggio) ).setText(getString(R.string.campiMancanti));
				dialog.setCancelable(false);
				
				TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
				dialogButton.setText(getString(R.string.alertBtnOk));
				dialogButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface arg0, int keyCode,	KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
						}
						return true;
					}
				});

				dialog.show();
				DeiduitUtil.setFullScreen(dialog, LoginActivity.this, 90, 50);
				// Cancelling a task from onPreExecute stops it before it reaches the background:
				// AsyncTask then calls onCancelled instead of onPostExecute, so the pDialog that
				// was never created is never dismissed.
				this.cancel(true);
			}
			problemi = false;
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				result = controller.effettuaLogin(username, password, DaGame.registrationId, DaGame.deviceId);
				// The unread count is fetched with whatever DaGame.userid holds at this moment.
				// Because it shares the try with the login, an exception from either call sets
				// problemi.
				totNuoviMessaggi = controller.getNumeroMessaggiNonLetti(DaGame.userid);
			} catch (UnsupportedEncodingException e1) {
				problemi = true;
			} catch (ClientProtocolException e1) {
				problemi = true;
			} catch (SocketTimeoutException e) {
				problemi = true;
			} catch (ConnectTimeoutException e) {
				problemi = true;
			}
			return result != null ? result.getErrorCode() : null;
		}
		
		protected void onPostExecute(String result) {
			if (!problemi) {
				// Any code other than "000" is shown as wrong credentials. Unlike the Facebook
				// task, there is no separate message per code.
				if (!"000".equals(this.result.getErrorCode())){
					pDialog.dismiss();
					final Dialog dialog = new Dialog(LoginActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.setContentView(R.layout.alert_errore);
					( (TextView) dialog.findViewById(R.id.titolo) ).setText(getString(R.string.alertAttenzione));
					( (TextView) dialog.findViewById(R.id.messaggio) ).setText(getString(R.string.loginCredenzialiErrate));
					dialog.setCancelable(false);
					TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
					dialogButton.setText(getString(R.string.alertBtnOk));
					dialogButton.setTransformationMethod(null);
					dialogButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
					DeiduitUtil.setFullScreen(dialog, LoginActivity.this, 90, 50);
				} else {
					SharedPreferences usernameSave = LoginActivity.this.getSharedPreferences(DatiSessione.PREFS_NAME, Context.MODE_PRIVATE);
					Editor editor = usernameSave.edit();
					editor.putString(DatiSessione.KEY_ID, String.valueOf(this.result.getId()));
					// Saving both credentials lets the next tap on the login button, with the
					// username field empty, log in again from these stored values.
					editor.putString(DatiSessione.KEY_USERNAME, username);
					editor.putString(DatiSessione.KEY_PASSWORD, password);
					editor.apply();
					startActivity(new Intent(LoginActivity.this, MainActivity.class));
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					pDialog.dismiss();
					// The unread count is copied to DaGame only on success, just before this
					// screen is finished.
					DaGame.nuoviMessaggi = totNuoviMessaggi;
					finish();
				}
			} else {
				// pDialog exists here because a cancelled task never reaches onPostExecute.
				pDialog.dismiss();
				showAlertErrore(getString(R.string.connessioneErrore));
			}
		}
	}
}
