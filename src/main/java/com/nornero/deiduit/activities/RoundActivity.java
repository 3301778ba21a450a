package com.nornero.deiduit.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornero.deiduit.R;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.PunteggioRoundDTO;
import com.nornero.deiduit.model.RoundDTO;
import com.nornero.deiduit.utils.DeiduitUtil;
import com.nornero.deiduit.utils.RoundImage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class RoundActivity extends Activity implements MediaPlayer.OnCompletionListener {

    /* Pulsanti di scelta della risposta. */
    private TextView scelta1 = null;
    private TextView scelta2 = null;
    private TextView scelta3 = null;
    private TextView scelta4 = null;
    /* Progress bar per la barra del punteggio parziale della frase. */
    private ProgressBar mProgress = null;
    /* Storage per l'ordine random dei pulsanti delle risposte. */
    ArrayList<Integer> ordineRisposte = new ArrayList<>();
    /* Salvataggio della configurazione relativa al tipo di risposta (esatta o sbagliata). */
    private boolean[] rispostaEsatta;
    /* Lancio threads di gestione del puteggio parziale per la frase. */
    private Handler timerHandler = new Handler();
    /* Punteggio parziale della frase tradotto in testo. */
    private TextView punteggioGiocatore = null;
    /* Totale del punteggio del giocatore durante la partita. */
    private TextView totaleGiocatore = null;
    /* Barra del punteggio totale del giocatore. */
    private ProgressBar pbTotaleGiocatore = null;
    /* Gestore della chiamata in arrivo. */
    private TelephonyManager mgr;
    /* Ripresa dell'audio di una frase alla fine della chiamata in arrivo. */
    private int ripresaAudio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rispostaEsatta = new boolean[4];
        setContentView(R.layout.activity_round);

        // A user id of 0 or less logs out and returns to the splash screen. None of the views or
        // the phone listener are set up on this path.
        if (DaGame.userid <= 0) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            LoginManager.getInstance().logOut();
            Intent intent = new Intent(RoundActivity.this, SplashScreenActivity.class);
            startActivity(intent);
            finish();
        } else {
            ordineRisposte.add(1);
            ordineRisposte.add(2);
            ordineRisposte.add(3);
            ordineRisposte.add(4);
            Collections.shuffle(ordineRisposte);

            /** setting della schermata. */
            scelta1 = (TextView) findViewById(R.id.txtRoundScelta1);
            scelta2 = (TextView) findViewById(R.id.txtRoundScelta2);
            scelta3 = (TextView) findViewById(R.id.txtRoundScelta3);
            scelta4 = (TextView) findViewById(R.id.txtRoundScelta4);
            mProgress = (ProgressBar) findViewById(R.id.pbRoundPunteggio);
            mProgress.setIndeterminate(false);
            TextView titoloround = (TextView) findViewById(R.id.lblRoundTitolo);
            // numeroRound is zero-based, so round 0 is shown as round 1.
            String nomeround = Html.fromHtml(getString(R.string.roundlblName)).toString().concat(" ").concat(Integer.valueOf(DaGame.numeroRound + 1).toString());
            titoloround.setText(nomeround);

            punteggioGiocatore = (TextView) findViewById(R.id.txtRoundPunteggioGiocatore);

            /** tabellone punteggi. */
            TextView giocatore = (TextView) findViewById(R.id.txtRoundUsernameGiocatore);
            TextView avversario = (TextView) findViewById(R.id.txtRoundUsernameAvversario);
            totaleGiocatore = (TextView) findViewById(R.id.txtRoundTotaleGiocatore);
            TextView totaleAvversario = (TextView) findViewById(R.id.txtRoundTotaleAvversario);
            pbTotaleGiocatore = (ProgressBar) findViewById(R.id.pbRoundTotaleGiocatore);
            ProgressBar pbTotaleAvversario = (ProgressBar) findViewById(R.id.pbRoundTotaleAvversario);
            giocatore.setText(DaGame.username);
            avversario.setText(DaGame.usernameAvversario);
            totaleGiocatore.setText(String.valueOf(DaGame.punteggioTotale));
            totaleAvversario.setText(String.valueOf(DaGame.punteggioAvversario));
            // Each round adds at most 1000 points (see calcolaPunteggioParziale), and both totals
            // are drawn against a scale of 5000.
            pbTotaleGiocatore.setMax(5000);
            pbTotaleGiocatore.setProgress(DaGame.punteggioTotale);
            pbTotaleAvversario.setMax(5000);
            pbTotaleAvversario.setProgress(DaGame.punteggioAvversario);

            /** Impostazione dei listener delle chiamate in arrivo e in uscita. */
            mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // The listener pauses the phrase during calls. It is removed again in onDestroy.
            if (mgr != null) { mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE); }

            /** Inizio della riproduzione della frase più alcune ottimizzazioni di playback. */
            new LoadFrase().execute();
        }
    }

    /**
     * Configurazione del pulsante relativo all'indice _indice con la relativa risposta.
     * @param ints ArrayList di interi per ordinare random le risposte sui pulsanti disponibili.
     * @param _scelta Bottone di scelta da configurare (corrispondente a _indice).
     * @param _indice Indice della scelta.
     * @param _roundDto DTO del round.
     */
    private void configuraPulsante(ArrayList<Integer> ints, TextView _scelta, final int _indice, RoundDTO _roundDto) {
        String acRisposta = null;
        // ordineRisposte holds 1 to 4 in shuffled order. Value 1 always maps to the correct answer
        // and 2 to 4 to the alternatives, so exactly one button is marked true.
        if (ints.get(_indice) == 1) {
            acRisposta = _roundDto.getRispostaEsatta();
            this.rispostaEsatta[_indice] = true;
        }
        if (ints.get(_indice) == 2) {
            acRisposta = _roundDto.getAlternativa1();
            this.rispostaEsatta[_indice] = false;
        }
        if (ints.get(_indice) == 3) {
            acRisposta = _roundDto.getAlternativa2();
            this.rispostaEsatta[_indice] = false;
        }
        if (ints.get(_indice) == 4) {
            acRisposta = _roundDto.getAlternativa3();
            this.rispostaEsatta[_indice] = false;
        }
        _scelta.setClickable(true);
        _scelta.setText(acRisposta);
        _scelta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // _indice is final so the listener reports the button position captured at setup
                // time.
                gestisciRisposta((TextView) view, _indice);
            }
        });
    }

    /**
     * Gestione della risposta selezionata.
     * @param sceltaSelezionata Bottone della risposta su cui si sta interagendo.
     * @param indice Indice del bottone <b>e</b> dell'array delle risposte.
     */
    private void gestisciRisposta(TextView sceltaSelezionata, int indice) {
        MediaPlayer corretto;
        int punteggioRound;

        // All four choices are disabled first, so a second tap can't score or play a sound again
        // for the same round.
        scelta1.setClickable(false);
        scelta2.setClickable(false);
        scelta3.setClickable(false);
        scelta4.setClickable(false);

        // rispostaEsatta is indexed by button position, not by answer, because the answers were
        // shuffled onto the buttons.
        if (!rispostaEsatta[indice]) {
            /** RISPOSTA NON ESATTA. */
            corretto = MediaPlayer.create(RoundActivity.this, R.raw.wrong);
            sceltaSelezionata.setBackgroundResource(R.drawable.shape_rispostaerrata);
            // Segnalazione del round vinto/non vinto agli Singletons.
            DaGame.setCurrentRisultato(true);
            punteggioRound = 0;
        } else {
            /** RISPOSTA ESATTA. */
            corretto = MediaPlayer.create(RoundActivity.this, R.raw.right);
            // The score is read from the phrase player before it is stopped and released a few
            // lines below, because the position can't be read after release.
            punteggioRound = calcolaPunteggioParziale(DaGame.arrayMediaPlayer[DaGame.numeroRound].getCurrentPosition(), DaGame.duration[DaGame.numeroRound]);
            sceltaSelezionata.setBackgroundResource(R.drawable.shape_rispostaesatta);
            // Segnalazione del round vinto/non vinto agli Singletons.
            DaGame.setCurrentRisultato(false);
        }
        // Stop audio a tappo per la frase.
        timerHandler.removeCallbacks(updateTimerThread);
        DaGame.arrayMediaPlayer[DaGame.numeroRound].stop();
        DaGame.arrayMediaPlayer[DaGame.numeroRound].release();

        punteggioGiocatore.setText(String.valueOf(punteggioRound).concat(" - ").concat(String.valueOf(DaGame.getCurrentRound().getPunteggioAvversario())));

        DaGame.punteggioTotale = DaGame.punteggioTotale + punteggioRound;

        PunteggioRoundDTO punteggi = new PunteggioRoundDTO();
        punteggi.setId(DaGame.getCurrentRound().getId());
        punteggi.setPunteggio(punteggioRound);
        DaGame.setCurrentPunteggio(punteggi);

        pbTotaleGiocatore.setProgress(DaGame.punteggioTotale);
        totaleGiocatore.setText(String.valueOf(DaGame.punteggioTotale));

        // The saved status is deleted and rewritten after the total and round score change, so the
        // stored copy matches the new total.
        DaGame.deleteGameStatus(RoundActivity.this);
        DaGame.storeGameStatus(RoundActivity.this);

        /** Ci spostiamo per gestire l'onCompletion dell'audio della risposta. */
        corretto.setOnCompletionListener(this);
        corretto.start();
    }

    @Override
    public void onBackPressed() {
        //  disable go back to home button.
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only the answer sound player arrives here; the phrase player was already released in
        // gestisciRisposta.
        mp.release();

        if (DaGame.isLastRound()) {
            /** Fine partita: passaggio al winner. */
            Intent intent = new Intent(RoundActivity.this, RoundWinnerActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            finish();
        } else {
            // The round counter moves on before a fresh RoundActivity starts. The new instance
            // reshuffles the answers and reads the next phrase. finish() keeps old rounds off the
            // back stack.
            DaGame.incrementaSfida();
            /** Prossimo round. */
            Intent intent = new Intent(RoundActivity.this, RoundActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            finish();
        }
    }

    /**
     * Avvio della frase del round corrente e prefetch della frase del round successivo.
     */
    class LoadFrase extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;
        private boolean problemi;

        public LoadFrase() {
        }

        /**
         * Pre esecuzione dell'asynctask di lettura della frase.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            /** Caricamento delle immagini dei profili.. */
            ImageView img1 = (ImageView) findViewById(R.id.imgRoundGiocatore);
            ImageView img2 = (ImageView) findViewById(R.id.imgRoundAvversario);
            String facebookId = DaGame.facebookId;
            try {
                // A null id, the literal text "null" or an empty id falls back to the local avatar
                // instead of the Facebook picture.
                if ((facebookId == null) || (facebookId.equals("null")) || (facebookId.equals(""))) {
                    img1.setImageResource(DeiduitUtil.getAvatarResource(DaGame.avatar));
                } else {
                    /** Caricamento dell'immagine del profilo Facebook. */
                    ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + facebookId + "/picture", img1, DaGame.defaultOptions);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            facebookId = DaGame.testataPartita.getFacebookIdAvversario();
            try {
                if ((facebookId == null) || (facebookId.equals("null")) || (facebookId.equals(""))) {
                    img2.setImageResource(DeiduitUtil.getAvatarResource(DaGame.testataPartita.getAvatarAvversario()));
                } else {
                    /** Caricamento dell'immagine del profilo Facebook. */
                    ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + facebookId + "/picture", img2, DaGame.defaultOptions);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            problemi = false;

            /** Dichiarazione e settings del progress dialog. */
            pDialog = new ProgressDialog(RoundActivity.this);
            pDialog.setMessage(RoundActivity.this.getString(R.string.roundProssimaFrase));
            pDialog.setIndeterminate(false);
            // The back key can cancel the dialog, but touches outside it can't.
            pDialog.setCancelable(true);
            pDialog.setCanceledOnTouchOutside(false);

            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            /** Start del mediaplayer per il round corrente. */
            if (!DaGame.partitaSospesa) {
                // Round 0 and a resumed game have no prefetched player, so a new one is built and
                // prepared synchronously. prepare() blocks, which is allowed here because this
                // runs off the UI thread.
                if (DaGame.numeroRound == 0) {
                    try {
                        DaGame.arrayMediaPlayer[DaGame.numeroRound] = new MediaPlayer();
                        DaGame.arrayMediaPlayer[DaGame.numeroRound].setDataSource(DaGame.arrayCitazioni[DaGame.numeroRound]);
                        DaGame.arrayMediaPlayer[DaGame.numeroRound].prepare();
                        DaGame.arrayMediaPlayer[DaGame.numeroRound].start();
                    } catch (IOException e) {
                        problemi = true;
                        e.printStackTrace();
                    }
                } else {
                    if (!DaGame.partitaSospesa) {
                        // puoiPartire is true only once the prefetch started by the previous round
                        // reported onPrepared.
                        if (DaGame.puoiPartire) {
                            /** Avvio della frase già preparata dal prefetch. */
                            DaGame.arrayMediaPlayer[DaGame.numeroRound].start();
                        } else {
                            /** Prefetch non pronto: preparazione sincrona della frase. */
                            try {
                                // The prefetch is not ready, so its player is released and
                                // replaced by one prepared synchronously rather than waiting on
                                // the callback.
                                DaGame.arrayMediaPlayer[DaGame.numeroRound].release();
                                DaGame.arrayMediaPlayer[DaGame.numeroRound] = new MediaPlayer();
                                DaGame.arrayMediaPlayer[DaGame.numeroRound].setDataSource(DaGame.arrayCitazioni[DaGame.numeroRound]);
                                DaGame.arrayMediaPlayer[DaGame.numeroRound].prepare();
                                DaGame.arrayMediaPlayer[DaGame.numeroRound].start();
                            } catch (IOException e) {
                                problemi = true;
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                try {
                    DaGame.arrayMediaPlayer[DaGame.numeroRound] = new MediaPlayer();
                    DaGame.arrayMediaPlayer[DaGame.numeroRound].setDataSource(DaGame.arrayCitazioni[DaGame.numeroRound]);
                    DaGame.arrayMediaPlayer[DaGame.numeroRound].prepare();
                    DaGame.arrayMediaPlayer[DaGame.numeroRound].start();
                } catch (IOException e) {
                    problemi = true;
                    e.printStackTrace();
                }
            }

            /** Ottimizzazone nel caricamento del prossimo round. */
            if ((DaGame.numeroRound >= 0) && (DaGame.numeroRound < 4)) {
                try {
                    // The flag is cleared before the new player exists, so a true value always
                    // refers to this prefetch.
                    DaGame.puoiPartire = false;
                    DaGame.arrayMediaPlayer[DaGame.numeroRound + 1] = new MediaPlayer();
                    DaGame.arrayMediaPlayer[DaGame.numeroRound + 1].setDataSource(DaGame.arrayCitazioni[DaGame.numeroRound + 1]);
                    DaGame.arrayMediaPlayer[DaGame.numeroRound + 1].setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            DaGame.puoiPartire = true;
                        }
                    });
                    DaGame.arrayMediaPlayer[DaGame.numeroRound + 1].prepareAsync();
                } catch (IOException e) {
                    problemi = true;
                    e.printStackTrace();
                }
            }

            /** Start del tap a tempo conto alla rovescia dell'ascolto della frase. */
            timerHandler.postDelayed(updateTimerThread, 100);

            return "OK";
        }

        @Override
        protected void onPostExecute(String file_url) {
            pDialog.dismiss();
            // Settaggio dei pulsanti delle risposte.
            configuraPulsante(ordineRisposte, scelta1, 0, DaGame.getCurrentRound());
            configuraPulsante(ordineRisposte, scelta2, 1, DaGame.getCurrentRound());
            configuraPulsante(ordineRisposte, scelta3, 2, DaGame.getCurrentRound());
            configuraPulsante(ordineRisposte, scelta4, 3, DaGame.getCurrentRound());
        }
    }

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
                connection = (HttpURLConnection) urlConnection
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // Any failure while opening or decoding returns null, and that null is still
                // passed to onPostExecute.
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
            imageView.setImageBitmap(result);
            RoundImage roundedImage = new RoundImage(result);
            imageView.setImageDrawable(roundedImage);

        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops call events from reaching players after this activity is gone.
        if (mgr != null) { mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE); }
        super.onDestroy();
    }

    /**
     * Implementazione del processo che si occupa di calcolare il punteggio parziale
     * e aggiornare la progress bar del punteggio a tovagliolo.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            // Runs on the UI thread every 100 ms. The bar shows remaining time, duration minus
            // position, so it shrinks as the phrase plays.
            int timeInMilliseconds = DaGame.arrayMediaPlayer[DaGame.numeroRound].getCurrentPosition();
            int punteggioParziale = calcolaPunteggioParziale(timeInMilliseconds, DaGame.duration[DaGame.numeroRound]);
            punteggioGiocatore.setText(String.valueOf(punteggioParziale).concat(" - ").concat(String.valueOf(DaGame.getCurrentRound().getPunteggioAvversario())));
            mProgress.setMax(DaGame.duration[DaGame.numeroRound]);
            mProgress.setProgress(DaGame.duration[DaGame.numeroRound] - timeInMilliseconds);
            // Rescheduling stops once the score reaches 0. gestisciRisposta also removes the
            // callback when an answer is given.
            if (punteggioParziale > 0) {
                /** Ricorsione del thread fino al punteggio della frase fuori a zero. */
                timerHandler.postDelayed(this, 100);
            } else {
                /** Punteggio esaurito: stop del timer. */
                timerHandler.removeCallbacks(updateTimerThread);
            }
        }
    };

    /**
     * Score is 1000 scaled by the share of the phrase still unplayed, rounded and never below 0.
     * Example: duration 8000 ms, position 2000 ms gives (8000 - 2000) / 8000 = 0.75, so 750
     * points. A duration of 0 divides by zero and yields NaN or negative infinity, which rounds to
     * 0 or Long.MIN_VALUE; the clamp below turns both into 0.
     */
    private int calcolaPunteggioParziale(int timeInMilliseconds, int durataFrase) {
        /** Punteggio parziale per la frase. */
        Double durata = 1.0 * durataFrase;
        Double residuo = durata - (1.0 * timeInMilliseconds);
        Double quotaResidua = residuo / durata;
        Double punteggio = 1000.0 * quotaResidua;
        Double punteggioParziale = Math.round(punteggio) *1.0;
        if (punteggioParziale < 0) { punteggioParziale = 0.0; }

        return punteggioParziale.intValue();
    }

    /*
     * ========================================================================
     * Qui si gestiscono gli stati telefonia per mettere in pausa automatica la
     * riproduzione della frase corrente.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            /** Gestione della chiamata in arrivo. */
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if ((DaGame.arrayMediaPlayer[DaGame.numeroRound] != null) && (DaGame.arrayMediaPlayer[DaGame.numeroRound].isPlaying())) {
                    /** Pausa della frase corrente. */
                    DaGame.isRinging = true;
                    DaGame.arrayMediaPlayer[DaGame.numeroRound].pause();
                    ripresaAudio = DaGame.arrayMediaPlayer[DaGame.numeroRound].getCurrentPosition();
                }
                /** Gestione della fine/rifiuto chiamata in entrata. */
            } else if (state == TelephonyManager.CALL_STATE_IDLE && DaGame.isRinging) {
                if (DaGame.arrayMediaPlayer[DaGame.numeroRound] != null) {
                    /** Ripresa dell'audio corrente. */
                    DaGame.isRinging = false;
                    // Playback resumes from the position saved when the pause happened.
                    DaGame.arrayMediaPlayer[DaGame.numeroRound].seekTo(ripresaAudio);
                    DaGame.arrayMediaPlayer[DaGame.numeroRound].start();
                }
            /** Gestione della chiamata in uscita. */
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if ((DaGame.arrayMediaPlayer[DaGame.numeroRound] != null) && (DaGame.arrayMediaPlayer[DaGame.numeroRound].isPlaying())) {
                    /** Pausa della frase corrente. */
                    DaGame.isRinging = true;
                    DaGame.arrayMediaPlayer[DaGame.numeroRound].pause();
                    ripresaAudio = DaGame.arrayMediaPlayer[DaGame.numeroRound].getCurrentPosition();
                }
            }
        }
    };
}
