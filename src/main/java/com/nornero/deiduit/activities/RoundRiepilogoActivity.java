/*
 * Shows the summary at the end of a five-round match: both players' names, scores and avatars, an
 * outcome badge, the coin balance, and one row per round whose answer clip can be played. Rounds
 * whose DaGame.risultato entry is true hide the answer; tapping play there spends 2 coins. The tap
 * plays a coin sound, reveals the title, starts AggiornaCoins to debit the server, and plays the
 * clip. playSound lets only one MediaPlayer exist at a time, tracked by _currentPlayer and
 * _isPlaying. Back stops any clip and runs AttemptAggiornaRisultato, which submits the score and
 * then opens MainActivity; all match data is read from DaGame's static fields.
 */
package com.nornero.deiduit.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornero.deiduit.R;
import com.nornero.deiduit.controllers.RiepilogoController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.SituazioneUtenteDTO;
import com.nornero.deiduit.utils.DeiduitUtil;
import com.nornero.deiduit.utils.RoundImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class RoundRiepilogoActivity extends Activity {

	/**
	 * Created anew for each clip and released when the clip ends or is stopped, so it must not be
	 * reused after a release.
	 */
	private MediaPlayer _player = null;
	/**
	 * Row index 0 to 4 of the clip now loaded, or -1 when none is; playSound uses it to decide
	 * between starting and stopping.
	 */
	private int _currentPlayer;
	private boolean _isPlaying;
	private View primoLayout;
	private ImageView primoPlay;
	private TextView primoTitolo;
	private View secondoLayout;
	private ImageView secondoPlay;
	private TextView secondoTitolo;
	private View terzoLayout;
	private ImageView terzoPlay;
	private TextView terzoTitolo;
	private View quartoLayout;
	private ImageView quartoPlay;
	private TextView quartoTitolo;
	private View quintoLayout;
	private ImageView quintoPlay;
	private TextView quintoTitolo;
	/**
	 * Scratch text shared by configuraPulsante and the click handlers; it holds the last computed
	 * title, not any one row's.
	 */
	private String titolo;
	private TextView lblCoins;

	private ImageView avatar;
	private ImageView avatarAvversario;
	private String fbId;
	private ImageView imgPremioGiocatore;

	private String facebookIdAvversario="";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_round_riepilogo);
		// A non-positive user id sends the user back to the splash screen after a Facebook logout,
		// and none of the views below are bound.
		if (DaGame.userid <=0){
			FacebookSdk.sdkInitialize(getApplicationContext());
			LoginManager.getInstance().logOut();
			Intent intent = new Intent(this, SplashScreenActivity.class);
			startActivity(intent);
			finish();
		}else{

			TextView giocatore = (TextView) findViewById(R.id.txtRiepUsernameGiocatore);
			giocatore.setText(DaGame.username);
			TextView giocatorePu = (TextView) findViewById(R.id.txtRiepPunteggioGiocatore);
			giocatorePu.setText(String.valueOf(DaGame.punteggioTotale));

			TextView avversario = (TextView) findViewById(R.id.txtRiepUsernameAvversario);
			avversario.setText(DaGame.usernameAvversario);
			TextView avversarioPu = (TextView) findViewById(R.id.txtRiepPunteggioAvversario);
			imgPremioGiocatore = (ImageView) findViewById(R.id.imgRiepPremioGiocatore);
			avatar = (ImageView) findViewById(R.id.imgRiepGiocatore);
			avatarAvversario = (ImageView) findViewById(R.id.imgRiepAvversario);

			fbId = DaGame.facebookId;

			try{
				// The id can be the literal text "null" as well as a real null, so both are
				// excluded before building the Graph picture URL.
				if((fbId!=null) && !fbId.equals("null") && !fbId.equals("")){
					ImageLoader.getInstance().displayImage("https://graph.facebook.com/"+fbId+"/picture?type=large",avatar,DaGame.defaultOptions);
				}else{
					avatar.setImageResource(DeiduitUtil.getAvatarResource(DaGame.avatar));
				}
			}catch (Exception ex){
				ex.printStackTrace();
			}

			if(DaGame.testataPartita!=null){
				facebookIdAvversario = DaGame.testataPartita.getFacebookIdAvversario();
				try{
					if((facebookIdAvversario!=null) && !facebookIdAvversario.equals("null") && !facebookIdAvversario.equals("")){
						ImageLoader.getInstance().displayImage("https://graph.facebook.com/"+facebookIdAvversario+"/picture?type=large",avatarAvversario,DaGame.defaultOptions);
					}else{
						avatarAvversario.setImageResource(DeiduitUtil.getAvatarResource(DaGame.testataPartita.getAvatarAvversario()));
					}
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}else{
				// Without a match header the opponent gets avatar number 1.
				avatarAvversario.setImageResource(DeiduitUtil.getAvatarResource(1l));
			}

			if(DaGame.testataPartita!=null){
				// The opponent's score and the win, draw or loss badge appear only once the
				// opponent has played ("S"); otherwise the score reads "--" and the badge is left
				// as the layout sets it.
				if("S".equalsIgnoreCase(DaGame.testataPartita.getGiocataAvversario())){
					avversarioPu.setText(String.valueOf(DaGame.punteggioAvversario));
					if(DaGame.punteggioTotale==DaGame.punteggioAvversario){
						imgPremioGiocatore.setImageResource(R.drawable.pareggio);
					}else if(DaGame.punteggioTotale>DaGame.punteggioAvversario){
						imgPremioGiocatore.setImageResource(R.drawable.vittoria);
					}else{
						imgPremioGiocatore.setImageResource(R.drawable.perse);
					}
				}else{
					avversarioPu.setText("--");
				}
			}

			lblCoins = (TextView) findViewById(R.id.lblCoins);
			lblCoins.setText(String.valueOf(DaGame.coins));
			primoTitolo= (TextView) findViewById(R.id.txtRiepPrimoTitolo);
			secondoTitolo= (TextView) findViewById(R.id.txtRiepSecondoTitolo);
			terzoTitolo = (TextView) findViewById(R.id.txtRiepTerzoTitolo);
			quartoTitolo = (TextView) findViewById(R.id.txtRiepQuartoTitolo);
			quintoTitolo = (TextView) findViewById(R.id.txtRiepQuintoTitolo);
			primoLayout = findViewById(R.id.layRiepPrimaRisposta);
			secondoLayout = findViewById(R.id.layRiepSecondaRisposta);
			terzoLayout = findViewById(R.id.layRiepTerzaRisposta);
			quartoLayout = findViewById(R.id.layRiepQuartaRisposta);
			quintoLayout = findViewById(R.id.layRiepQuintaRisposta);

			primoPlay = (ImageView) findViewById(R.id.imgRiepPrimoPlay);
			secondoPlay = (ImageView) findViewById(R.id.imgRiepSecondoPlay);
			terzoPlay = (ImageView) findViewById(R.id.imgRiepTerzoPlay);
			quartoPlay = (ImageView) findViewById(R.id.imgRiepQuartoPlay);
			quintoPlay = (ImageView) findViewById(R.id.imgRiepQuintoPlay);

			// Indexes 0 to 4 address DaGame.rounds, DaGame.risultato and DaGame.arrayCitazioni, so
			// each of these must hold at least five entries here.
			configuraPulsante(primoTitolo, primoLayout, primoPlay, 0);
			configuraPulsante(secondoTitolo, secondoLayout, secondoPlay, 1);
			configuraPulsante(terzoTitolo, terzoLayout, terzoPlay, 2);
			configuraPulsante(quartoTitolo, quartoLayout, quartoPlay, 3);
			configuraPulsante(quintoTitolo, quintoLayout, quintoPlay, 4);
			_currentPlayer = -1;
			_isPlaying = false;
		}
	}

	/**
	 * Toggles playback: with nothing loaded it starts the clip at this index; a tap on the playing
	 * row stops it; a tap on another row while one plays does nothing.
	 */
	private void playSound(final ImageView _image, final int index) {
		if (this._currentPlayer == -1) {
			try {
				_player = new MediaPlayer();
				_player.setDataSource(DaGame.arrayCitazioni[index]);
				// prepare() is synchronous, so the stop icon and playing state are set only once
				// the source is ready.
				_player.prepare();
				_image.setImageResource(R.drawable.stop);
				this._currentPlayer = index;
				this._isPlaying = true;
				_player.start();

				// On natural end the row goes back to the play icon and the state resets, so the
				// next tap starts a fresh player.
				_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						_image.setImageResource(R.drawable.play_riepilogo);
						_currentPlayer = -1;
						_isPlaying = false;
						_player.release();
					}
				});

			} catch (IOException e) {
				e.printStackTrace();
				// On failure the state is untouched (_currentPlayer stays -1) and the icon was
				// never changed, so a later tap simply tries again.
				_player.release();
			}
		} else {
			if ((this._currentPlayer != -1)
					&& (index == this._currentPlayer)
					&& this._isPlaying) {
				_player.stop();
				_image.setImageResource(R.drawable.play_riepilogo);
				_currentPlayer = -1;
				_isPlaying = false;
				_player.release();
			}
		}
	}

	/**
	 * Sets the row's background, icon, title and click behavior from the round's result. Answers
	 * longer than 40 characters are cut to 37 plus "...": a 50-character answer shows its first 37
	 * characters and ends at 40 in all, while one of exactly 40 is kept whole.
	 */
	private void configuraPulsante(final TextView titolo, final View layout,
			final ImageView play, final int index) {
		if (DaGame.rounds[index].getRispostaEsatta().length() > 40) {
			this.titolo = DaGame.rounds[index].getRispostaEsatta()
					.substring(0, 37).concat("...");
		} else {
			this.titolo = DaGame.rounds[index].getRispostaEsatta();
		}

		if (DaGame.risultato[index]) {
			// round NON indovinato: l'ascolto costa 2 coins
			layout.setBackgroundResource(R.drawable.shape_rispostaerrata);
			play.setImageResource(R.drawable.play_riepilogo);
			// For these rounds the real answer is hidden behind a fixed placeholder until bought.
			this.titolo = getString(R.string.roundRiepilogoSbagliata);

			play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The coin check runs on every tap of such a row; with fewer than 2 coins only
					// the alert appears and no sound plays.
					if (DaGame.coins >= 2) {
						if ((DaGame.risultato[index] != null)
								&& DaGame.risultato[index])
						{
							// Nothing is charged while a clip is playing; the tap then falls
							// through to playSound, which stops the clip if it is this row.
							if (!_isPlaying)
							{
								MediaPlayer mp = MediaPlayer.create(RoundRiepilogoActivity.this, R.raw.coins);
								mp.start();
								if (DaGame.rounds[index].getRispostaEsatta().length() > 40) {
									RoundRiepilogoActivity.this.titolo = DaGame.rounds[index].getRispostaEsatta()
											.substring(0, 37).concat("...");
								} else {
									RoundRiepilogoActivity.this.titolo= DaGame.rounds[index].getRispostaEsatta();
								}
								// Maps the row index back to its title view, since the listener
								// gets the play icon and not the title.
								switch (index) {
									case 0:
										primoTitolo.setText(RoundRiepilogoActivity.this.titolo);
									break;
									case 1:
										secondoTitolo.setText(RoundRiepilogoActivity.this.titolo);
									break;

									case 2:
										terzoTitolo.setText(RoundRiepilogoActivity.this.titolo);
									break;
									case 3:
										quartoTitolo.setText(RoundRiepilogoActivity.this.titolo);
									break;
									case 4:
										quintoTitolo.setText(RoundRiepilogoActivity.this.titolo);
									break;
									default:
										break;
								}
								// The debit runs in the background; the local balance drops only
								// after the server confirms, in AggiornaCoins.onPostExecute.
								new AggiornaCoins(index).execute();
							}
						}
						// Runs whether or not a charge was made, so a bought row then behaves like
						// a guessed one.
						playSound((ImageView) v, index);
					} else {
						showAlertErrore(getString(R.string.roundRiepilogoNoMonete));
					}
				}
			});

		} else {
			// round indovinato
			layout.setBackgroundResource(R.drawable.shape_rispostaesatta);
			play.setImageResource(R.drawable.play_riepilogo);

			play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playSound((ImageView) v, index);
				}
			});
		}

		titolo.setText(this.titolo);
	}

	/**
	 * Stops and releases any playing clip before leaving, so it does not go on after the summary
	 * closes.
	 */
	private void back() {
		if ((_currentPlayer != -1) && _isPlaying) {
			_player.stop();
			_currentPlayer = -1;
			_isPlaying = false;
			_player.release();
		}
		new AttemptAggiornaRisultato().execute();
	}

	@Override
	protected void onDestroy() {
		// A clip still playing is stopped and its player released with the screen.
		if ((_currentPlayer != -1) && _isPlaying) {
			_player.stop();
			_currentPlayer = -1;
			_isPlaying = false;
			_player.release();
		}

		// Clears the icons and drops the references so the views' images are not held after the
		// screen goes.
		if (primoPlay != null) {
			primoPlay.setImageBitmap(null);
			primoPlay = null;
		}

		if (secondoPlay != null) {
			secondoPlay.setImageBitmap(null);
			secondoPlay = null;
		}

		if (terzoPlay != null) {
			terzoPlay.setImageBitmap(null);
			terzoPlay = null;
		}

		if (quartoPlay != null) {
			quartoPlay.setImageBitmap(null);
			quartoPlay = null;
		}

		if (quintoPlay != null) {
			quintoPlay.setImageBitmap(null);
			quintoPlay = null;
		}
		// The game is disposed only when the summary is left, not when it is made again (e.g. on
		// rotation), which still needs the rounds and the score to submit.
		if (isFinishing()) {
			DaGame.dispose();
		}
		super.onDestroy();
	}


	@Override
	public void onBackPressed() {
		this.back();
	}

	/**
	 * Shows a modal error dialog that only its OK button or the back key can close.
	 */
	public void showAlertErrore(String message) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_errore);
		TextView titolo = (TextView) dialog.findViewById(R.id.titolo);
		titolo.setText(this.getString(R.string.alertAttenzione));
		TextView text = (TextView) dialog.findViewById(R.id.messaggio);
		text.setText(message);
		dialog.setCancelable(false);

		TextView dialogButton = (TextView) dialog
				.findViewById(R.id.dialogButtonOK);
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
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				// Returning true for every key keeps all key presses inside the dialog.
				return true;
			}
		});
		// ATTIVO LA VISUALIZZAZIONE DEL DIALOG
		dialog.show();
		DeiduitUtil.setFullScreen(dialog, this, 90, 50);
	}

	/**
	 *
	 * Background Async Task
	 * */
	class AttemptAggiornaRisultato extends AsyncTask<String, String, String> {
		/**
		 * Holds the server's reply to the score submission; the flow below goes on the same way
		 * whatever it contains.
		 */
		private SituazioneUtenteDTO result;
		private boolean problemi = false;
		private ProgressDialog pDialog;

		public AttemptAggiornaRisultato() {
		}

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(RoundRiepilogoActivity.this);
			pDialog.setMessage(Html
					.fromHtml(RoundRiepilogoActivity.this
							.getString(R.string.roundSalvataggioDati)));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * Sends the score and clears the saved game status
		 * */
		@Override
		protected String doInBackground(String... args) {
			// The score is sent only when DaGame.punteggio is set; the saved game status is
			// deleted only when no listed exception is thrown before it.
			RiepilogoController controll = new RiepilogoController();
			try {
				if (DaGame.punteggio != null) {
					result = controll.loadRisultato(DaGame.punteggio, false);
				}
				DaGame.deleteGameStatus(RoundRiepilogoActivity.this);
			} catch (UnsupportedEncodingException | ClientProtocolException e) {
				problemi = true;
			} catch (SocketTimeoutException | ConnectTimeoutException e) {
				problemi = true;
			}
			// Always "OK", so onPostExecute opens the main screen even after a network or encoding
			// failure.
			return "OK";
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// finish() below makes onDestroy see isFinishing() and dispose of DaGame, so this must
			// be the last use of the match data.
			pDialog.dismiss();
			Intent intent = new Intent(RoundRiepilogoActivity.this,
					MainActivity.class);
			startActivity(intent);
			RoundRiepilogoActivity.this.overridePendingTransition(
					R.anim.in_from_left, R.anim.out_to_right);
			RoundRiepilogoActivity.this.finish();
		}
	}

	/**
	 * Aggiorno i coins dell'utente perchè ha utilzzato per l'acquisto della
	 * citazione
	 */
	class AggiornaCoins extends AsyncTask<String, String, String> {
		/**
		 * True when the server accepted the debit; read only when no exception set problemi.
		 */
		private boolean result;
		private boolean problemi = false;
		private int index;

		public AggiornaCoins(int index) {
			this.index = index;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			RiepilogoController controll = new RiepilogoController();
			try {
				// Asks the server to add -2 to this user's coin total.
				result = controll.aggiornaCoins(DaGame.userid, -2);
			} catch (UnsupportedEncodingException | ClientProtocolException e) {
				problemi = true;
			} catch (SocketTimeoutException | ConnectTimeoutException e) {
				problemi = true;
			}
			return "OK";
		}

		protected void onPostExecute(String file_url) {
			// On success the local balance goes down by 2 (for example 7 becomes 5) and the round
			// is marked bought, so later taps play without charging; on failure the alert shows
			// and the title already revealed stays.
			if (!problemi && result) {
				DaGame.coins = DaGame.coins - 2;
				lblCoins.setText(String.valueOf(DaGame.coins));
				if (DaGame.risultato[index] != null) {
					DaGame.risultato[index] = false;
				}
			} else {
				showAlertErrore(getString(R.string.connessioneErrore));
			}
		}
	}

	/**
	 * Downloads an image from a URL off the main thread and shows it in the given view wrapped in
	 * a RoundImage drawable.
	 */
	public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

		private String url;
		private ImageView imageView;

		public ImageLoadTask(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			HttpURLConnection connection = null;
			try {
				URL urlConnection = new URL(url);
				connection = (HttpURLConnection)urlConnection.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();

				// decodeStream yields null when the data is not a decodable image, and that null
				// is passed on to onPostExecute.
				return BitmapFactory.decodeStream(input);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// Disconnecting also closes the input stream.
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// The plain bitmap is set first and then replaced by the RoundImage drawable built
			// from it.
			imageView.setImageBitmap(result);
			RoundImage rimg = new RoundImage(result);
			imageView.setImageDrawable(rimg);
		}
	}
}
