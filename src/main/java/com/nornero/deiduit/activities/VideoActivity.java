/*
 * Plays a rewarded video ad and credits one coin once it has been watched to the end. onCreate
 * loads the ad only when DaGame.pubblicita is 0 and otherwise returns straight to MainActivity.
 * From there the ad listener callbacks drive the flow: a load shows the ad, completion starts
 * GuadagnaMoneta, and a close or a failed load returns to MainActivity. GuadagnaMoneta asks
 * NegozioController.aggiornaCoins to add a coin and raises DaGame.coins when the server accepts.
 * If the user clicks through the ad, leftApplication defers the return to MainActivity until
 * onResume.
 */
package com.nornero.deiduit.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.nornero.deiduit.R;
import com.nornero.deiduit.controllers.NegozioController;
import com.nornero.deiduit.model.DaGame;

import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class VideoActivity extends AppCompatActivity implements RewardedVideoAdListener
{
    private RewardedVideoAd mAd;
    /**
     * leftApplication turns true when the user clicks through the ad. backAbilitato is false from
     * the start of loading until the ad is shown.
     */
    private boolean leftApplication = false, backAbilitato = true;
    private TextView txtCaricamento;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads);

        txtCaricamento = (TextView) findViewById(R.id.txtCaricamento);

        txtCaricamento.setText(getString(R.string.labelVideoRewarded));

        // The ad object exists only on this path; onDestroy checks it for null for that reason.
        if(DaGame.pubblicita == 0)
        {
        	mAd = MobileAds.getRewardedVideoAdInstance(this);

            mAd.setRewardedVideoAdListener(this);

            loadRewardedVideoAd();
        }
        else
        {
            startActivity(new Intent(this, MainActivity.class));

            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

            finish();
        }
    }

    public void onBackPressed()
    {
        if(backAbilitato)
        {
            
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mAd.pause(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Coming back after a click-through goes straight to MainActivity, because the close
        // callback skips navigation in that case.
        if(leftApplication)
        {
            startActivity(new Intent(this, MainActivity.class));

            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        if(mAd != null)
        {
            mAd.destroy(this);
        }
        super.onDestroy();
    }

    private void loadRewardedVideoAd()
    {
        backAbilitato = false;

        // Loads the ad unit whose id is held in DaGame.ADMOB_REWARDED; the listener set in
        // onCreate receives the result.
        mAd.loadAd(DaGame.ADMOB_REWARDED, new AdRequest.Builder().build());
    }

    @Override
    public void onRewardedVideoAdLoaded()
    {
        // The ad is shown only if it reports itself loaded.
        if (mAd.isLoaded())
        {
            mAd.show();

            backAbilitato = true;
        }
    }

    @Override
    public void onRewardedVideoAdOpened()
    {

    }

    @Override
    public void onRewardedVideoStarted()
    {

    }

    @Override
    public void onRewardedVideoAdClosed()
    {
        txtCaricamento.setVisibility(View.INVISIBLE);

        // After a click-through, onResume starts MainActivity instead, so it is not started twice.
        if(!leftApplication)
        {
            startActivity(new Intent(this, MainActivity.class));

            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

            finish();
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication()
    {
        leftApplication = true;
    }

    /**
     * The error code is ignored; any failure to load goes back to MainActivity with nothing
     * credited.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode)
    {
        startActivity(new Intent(this, MainActivity.class));

        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

        finish();
    }

    @Override
    public void onRewardedVideoCompleted()
    {
        // The coin is credited when playback completes, not in onRewarded.
        new GuadagnaMoneta().execute();
    }

    @Override
    public void onRewarded(RewardItem arg0)
    {

    }

    class GuadagnaMoneta extends AsyncTask<String, String, String>
    {
        /**
         * result holds the server's answer. problemi is set when a network exception was caught,
         * in which case result keeps its false default.
         */
        private boolean result = false, problemi;
        private NegozioController controller;

        public GuadagnaMoneta()
        {
            controller = new NegozioController();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            problemi = false;
        }

        protected String doInBackground(String... args)
        {
            try {
                // Asks the server to add one coin for DaGame.userid; other exception types are not
                // caught here.
                result =  controller.aggiornaCoins(DaGame.userid, 1);
            } catch (ClientProtocolException e) {
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoActivity.this, Html.fromHtml(getString(R.string.connessioneErrore)), Toast.LENGTH_LONG).show();
                    }
                });
                // Marks the failure so onPostExecute adds the generic error toast after the
                // network toast.
                problemi = true;
            }
            catch (SocketTimeoutException | ConnectTimeoutException e)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoActivity.this, Html.fromHtml(getString(R.string.connessioneLenta)), Toast.LENGTH_LONG).show();
                    }
                });
                problemi = true;
            }

            return "OK";
        }
        protected void onPostExecute(String risultato)
        {
            // There are three outcomes: a network failure gives the network toast plus
            // erroreGuadagnoVita, a false answer gives erroreGuadagnoVita alone, and a true answer
            // gives monetaGuadagnata.
            if(!problemi)
            {
                if(result)
                {
                    Toast.makeText(VideoActivity.this, getString(R.string.monetaGuadagnata), Toast.LENGTH_LONG).show();

                    // The local coin count rises by one only after the server has confirmed the
                    // credit.
                    DaGame.coins += 1;
                }
                else
                    Toast.makeText(VideoActivity.this, getString(R.string.erroreGuadagnoVita), Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(VideoActivity.this, getString(R.string.erroreGuadagnoVita), Toast.LENGTH_LONG).show();
        }
    }
}
