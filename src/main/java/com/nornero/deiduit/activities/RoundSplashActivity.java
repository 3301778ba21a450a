package com.nornero.deiduit.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nornero.deiduit.R;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.RoundDTO;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.IOException;
import java.net.URL;

public class RoundSplashActivity extends Activity {

	private InterstitialAd interstitial;
	 private boolean interstitialTerminato;
	 private boolean backAbilitato = false;

	private boolean terminatoDownloadFiles;
	private int numFileScaricati;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_round_splash);


		TextView txtCaricamento = (TextView) findViewById(R.id.txtCaricamento);
		txtCaricamento.setText(Html.fromHtml(RoundSplashActivity.this.
				getString(R.string.roundCaricamentoDati)));

		numFileScaricati = 0;
		terminatoDownloadFiles = false;
		interstitialTerminato = false;
		// In the ad path the ad step is done only when the ad is closed or fails to load; the ad
		// callbacks and the download task's onPostExecute each call startSfida, and the last one starts.
		if (DaGame.pubblicita == 0) {
			new AttemptDownloadFiles().execute();
			interstitialTerminato = false;

			String deviceId = "";
			interstitial = new InterstitialAd(RoundSplashActivity.this);
			interstitial.setAdUnitId(DaGame.ADMOB_APPUNIT_INIZIO_SFIDA);
			AdRequest adRequest = null;
			if (DaGame.adMobMode.equalsIgnoreCase("DEBUG")) {
				deviceId = Settings.Secure.getString(
						RoundSplashActivity.this.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				// In debug mode the test device id is the uppercase MD5 of ANDROID_ID, the form
				// AdMob expects for test devices.
				deviceId = DeiduitUtil.md5(deviceId);
				deviceId = deviceId.toUpperCase();
				adRequest = new AdRequest.Builder()
						.setLocation(DaGame.currentLocation)
						.addTestDevice(deviceId).build();
			} else {
				adRequest = new AdRequest.Builder()
						.setLocation(DaGame.currentLocation).build();
			}
			interstitial.setAdListener(new AdListener() {
				public void onAdLoaded() {
					// Call displayInterstitial() when the ad is loaded.
					backAbilitato = true;
					// While the loaded ad is on screen the flag is false, so a finished download
					// cannot start the challenge until the ad is closed.
					interstitialTerminato = false;
					displayInterstitial();
				}

				@Override
				public void onAdClosed() {
					interstitialTerminato = true;
					startSfida();
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					interstitialTerminato = true;
					startSfida();
				}

			});
			interstitial.loadAd(adRequest);
		} else {
			new AttemptDownloadFiles().execute();
			interstitialTerminato = true;
		}
	}

	@Override
	public void onBackPressed() {
		// super is never called, so back is ignored on this screen in every case.
		if (backAbilitato) {
		}
	}

	private void displayInterstitial() {
		// If the interstitial ad is loaded, then we want to display it now
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	/**
	 * Controllo se tutto è stato completato per poter iniziare la sfida
	 */
	private void startSfida() {
		// The challenge starts only when both the clip URLs and the ad step are done; each side
		// calls this when it finishes. A screen already destroyed (e.g. on rotation) leaves the
		// start to the one made again.
		if (this.terminatoDownloadFiles && this.interstitialTerminato && !isDestroyed()) {
			Intent intent = new Intent(RoundSplashActivity.this,
					CiakActivity.class);
			startActivity(intent);
			RoundSplashActivity.this.overridePendingTransition(
					R.anim.in_from_left, R.anim.out_to_right);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class AttemptDownloadFiles extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			numFileScaricati = 0;
			terminatoDownloadFiles = false;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			// Exactly five rounds are prepared, matching the five summary rows (indices 0 to 4).
			for (int i = 0; i < 5; i++) {
				DaGame.arrayCitazioni[i] = downloadFileCitazione(DaGame.rounds[i]);
				DaGame.duration[i] = DaGame.rounds[i].getDurata();
				numFileScaricati++;
				onProgressUpdate(numFileScaricati);
			}

			return "OK";
		}

		protected void onProgressUpdate(int progesso) {

		}

		protected void onPostExecute(String file_url) {
			terminatoDownloadFiles = true;
			startSfida();
		}
	}

	private String downloadFileCitazione(RoundDTO round) {

		String uri = "";
		try {
			// The challenge language takes priority over the round's own locale; only "en_EN"
			// selects the English folder.
			if(DaGame.sfidaLingua.equals("en_EN")){
				DaGame.urlRepo = DaGame.daServer.concat("/citazioni/en/");
			}else if(DaGame.sfidaLingua.equals("it_IT")){
				DaGame.urlRepo = DaGame.daServer.concat("/citazioni/");
			}else if (round.getLocale().equals("en_EN")) {
				DaGame.urlRepo = DaGame.daServer.concat("/citazioni/en/");
			} else {
				DaGame.urlRepo = DaGame.daServer.concat("/citazioni/");
			}
			// Only the remote URL is built here; nothing is fetched, and MediaPlayer later streams
			// from this address.
			uri = new URL(DaGame.urlRepo.concat(round.getFile()).concat(
					".mp3")).toString();
		} catch (IOException e) {
			e.printStackTrace();
			uri = DaGame.urlRepo.concat(round.getFile()).concat(".mp3");
		}
		return uri;
	}
}
