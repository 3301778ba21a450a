/*
 * Shows the end-of-round screen and then moves on to the round summary by itself. When the game
 * header's opponent play value is "S", an image spins and two labels are filled on repeating
 * handler posts. Otherwise durata stays 0, so the countdown ends at once with no sound. When it
 * runs, the countdown plays a tie, applause or boo sound three seconds in, chosen by comparing the
 * two shared scores. When it finishes, it opens the summary and closes this screen.
 */
package com.nornero.deiduit.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornero.deiduit.R;
import com.nornero.deiduit.model.DaGame;

public class RoundWinnerActivity extends Activity {

    MediaPlayer mPlayer;
    private ImageView img;
    private TextView tv1;
    private TextView tv2;
    Handler handler1 = new Handler();
    Handler handler2 = new Handler();
    int flag = 0;
    /**
     * Countdown length in milliseconds; it is 0 unless the opponent branch in onCreate sets it.
     */
    int durata = 0;
    /**
     * Keeps the sound to one start, since every 100 ms tick after the three-second mark would
     * otherwise create another player.
     */
    boolean playStart = false;
    long timeLeft;
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_round_winner);

        if (DaGame.testataPartita != null) {
            if ("S".equalsIgnoreCase(DaGame.testataPartita.getGiocataAvversario())) {

                // 5500 ms covers the 2500 ms spin and the winner label at 2500 ms, with the sound
                // at 3000 ms and 2500 ms left before the summary opens.
                durata = 5500;

                img = (ImageView)findViewById(R.id.img);
                tv1 = (TextView)findViewById(R.id.tv1);
                tv2 = (TextView)findViewById(R.id.tv2);

                // Pivots of 0.5 relative to the view turn the image once about its own centre; the
                // accelerate interpolator makes it start slowly and finish fast.
                RotateAnimation anim = new RotateAnimation(0.0f, 360.0f , RotateAnimation.RELATIVE_TO_SELF, 0.5f , RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setDuration(2500);

                img.startAnimation(anim);

                // The first label appears after 0.5 s, and the winner label appears at 2.5 s, as
                // the spin ends.
                handler1.postDelayed(changeImage1, 500);
                handler2.postDelayed(changeImage2, 2500);
            }
        }

        countDownTimer = new CountDownTimer(durata, 100) {

            public void onTick(long millisUntilFinished) {

                timeLeft = millisUntilFinished;

                // Elapsed time is durata minus the time left. With 5500, a tick reporting 2500
                // left gives 3000 elapsed. Ticks are not exact, so the sound starts on the first
                // tick at or past three seconds.
                if (((durata - millisUntilFinished) >= 3000) && !playStart) {

                    playStart = true;

                    // Uses the same comparison as changeImage2, so the sound matches the name
                    // shown: tie, own score higher, or opponent higher.
                    if (DaGame.punteggioTotale == DaGame.punteggioAvversario) {
                        mPlayer = MediaPlayer.create(RoundWinnerActivity.this, R.raw.pareggio);
                    }
                    else {
                        if (DaGame.punteggioTotale > DaGame.punteggioAvversario) {
                            mPlayer = MediaPlayer.create(RoundWinnerActivity.this, R.raw.applause);
                        } else {
                            mPlayer = MediaPlayer.create(RoundWinnerActivity.this, R.raw.boo);
                        }
                    }

                    mPlayer.start();
                }
            }

            public void onFinish() {

                // Runs only after the full duration, since Back is ignored; finish() keeps this
                // screen off the stack behind the summary.
                startActivity(new Intent(RoundWinnerActivity.this, RoundRiepilogoActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Left empty, so Back cannot leave before the timer moves on.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Each runnable sets its text and reposts itself as long as flag is at most 1 and the screen is
     * not destroyed.
     */
    Runnable changeImage1 = new Runnable() {
        public void run() {

            if (flag > 1) {
                handler1.removeCallbacks(changeImage1);
            }
            else {
                // Writes the same text again every 500 ms for as long as the runnable keeps
                // reposting.
                tv1.setText(getString(R.string.roundWinnerText));
                handler1.postDelayed(changeImage1, 500);
            }
        }
    };

    Runnable changeImage2 = new Runnable() {
        public void run() {

            if (flag > 1) {
                handler2.removeCallbacks(changeImage2);
            }
            else {
                // The name is chosen again on each repost, so it follows the shared scores as they
                // stand at that moment.
                if (DaGame.punteggioTotale == DaGame.punteggioAvversario) {
                    tv2.setText(getString(R.string.roundWinnerTextPareggio));
                }
                else {
                    if (DaGame.punteggioTotale > DaGame.punteggioAvversario) {
                        tv2.setText(DaGame.username);
                    } else {
                        tv2.setText(DaGame.usernameAvversario);
                    }
                }
                handler2.postDelayed(changeImage2, 2500);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The timer, the text changes and the sound end with the screen, so a screen made again
        // (e.g. on rotation) does not open the summary a second time.
        countDownTimer.cancel();
        handler1.removeCallbacks(changeImage1);
        handler2.removeCallbacks(changeImage2);
        // mPlayer is still null when the screen closes before the three-second mark or the timer
        // never ticks.
        if (mPlayer != null) {
            mPlayer.release();
        }
        super.onDestroy();
    }
}
