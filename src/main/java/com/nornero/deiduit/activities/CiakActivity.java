/*
 * Plays a short countdown before a round and then opens the next game screen. onCreate posts four
 * runnables on separate handlers at 1, 2, 3 and 4 seconds, each hiding the previous image and
 * showing the next of ciak_3, ciak_2, ciak_1 and go. A 4500 ms CountDownTimer then picks the next
 * activity from the shared DaGame state and finishes this one, so the go image stays on screen for
 * about half a second. onDestroy cancels the timer and the pending runnables.
 */
package com.nornero.deiduit.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.nornero.deiduit.R;
import com.nornero.deiduit.model.DaGame;

public class CiakActivity extends Activity
{
	CountDownTimer countDownTimer;
	private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    private ImageView img4;
	
	/**
	 * Created with the activity on the UI thread, so the runnables they post may touch the views.
	 */
	Handler handler1 = new Handler();
	Handler handler2 = new Handler();
	Handler handler3 = new Handler();
	Handler handler4 = new Handler();
	
	/**
	 * Read by every runnable; a value above 1 stops it from posting itself again.
	 */
	int flag = 0;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.ciak_animation);
		
		img1 = (ImageView)findViewById(R.id.img1);
		img2 = (ImageView)findViewById(R.id.img2);
		img3 = (ImageView)findViewById(R.id.img3);
		img4 = (ImageView)findViewById(R.id.img4);
        
		handler1.postDelayed(changeImage1, 1000);
		handler2.postDelayed(changeImage2, 2000);
		handler3.postDelayed(changeImage3, 3000);
		handler4.postDelayed(changeImage4, 4000);
		
	    // Runs for 4500 ms, just past the last image change at 4000 ms. The 100 ms ticks do
	    // nothing, and only onFinish matters.
	    countDownTimer = new CountDownTimer(4500, 100)
        {
	         public void onTick(long millisUntilFinished) {}

	         public void onFinish()
	         {
	        	 // A game that is not suspended goes straight to RoundActivity. A suspended game
	        	 // goes to the summary on its last round, or to RoundActivity unchanged on its
	        	 // first round if it is not yet saved. In every other case incrementaSfida runs
	        	 // first, so only that branch advances the game state before the round opens.
	        	 if(!DaGame.partitaSospesa) {
					 startActivity(new Intent(CiakActivity.this, RoundActivity.class));
					 overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					 finish();
				 }
	        	 else if(DaGame.isLastRound()) {
					 startActivity(new Intent(CiakActivity.this, RoundRiepilogoActivity.class));
					 overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					 finish();
				 }
	        	 else if(DaGame.isFirstRound() && !DaGame.isGameSaved(CiakActivity.this)) {
					 startActivity(new Intent(CiakActivity.this, RoundActivity.class));
					 overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					 finish();
				 }
	        	 else {
					 DaGame.incrementaSfida();
					 startActivity(new Intent(CiakActivity.this, RoundActivity.class));
					 overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					 finish();
				 }
	         }
	      }.start();
    }

	Runnable changeImage1 = new Runnable()
	{
        public void run()
        {
        	// Each runnable re-posts itself with its own delay until flag exceeds 1 or the screen is
        	// destroyed.
        	if(flag > 1)
        	{
        		handler1.removeCallbacks(changeImage1);
        	}
        	else {
            	img1.setImageResource(R.drawable.ciak_3);
            	// Posts itself again every second, setting the same image each time.
            	handler1.postDelayed(this, 1000);
        	}
        }
    };

	Runnable changeImage2 = new Runnable()
	{
        public void run()
        {
        	if(flag > 1)
        	{
        		handler2.removeCallbacks(changeImage2);
        	}
        	else {
        		// Each later step hides the image shown one step before, so only the newest number
        		// is visible.
        		img1.setVisibility(View.INVISIBLE);
            	img2.setImageResource(R.drawable.ciak_2);
            	handler2.postDelayed(this, 2000);
        	}
        }
    };

	Runnable changeImage3 = new Runnable()
	{
        public void run()
        {
        	if(flag > 1)
        	{
        		handler3.removeCallbacks(changeImage3);
        	}
        	else {
        		img2.setVisibility(View.INVISIBLE);
            	img3.setImageResource(R.drawable.ciak_1);
            	handler3.postDelayed(this, 3000);
        	}
        }
    };

	Runnable changeImage4 = new Runnable()
	{
        public void run()
        {
        	if(flag > 1)
        	{
        		handler4.removeCallbacks(changeImage4);
        	}
        	else {
        		img3.setVisibility(View.INVISIBLE);
            	img4.setImageResource(R.drawable.go);
            	handler4.postDelayed(this, 4000);
        	}
        }
    };

	/**
	 * Left empty so the back key is ignored while the countdown runs.
	 */
	@Override
	public void onBackPressed() {

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// The countdown and the image changes end with the screen, so a screen made again (e.g. on
		// rotation) does not open the round a second time.
		countDownTimer.cancel();
		handler1.removeCallbacks(changeImage1);
		handler2.removeCallbacks(changeImage2);
		handler3.removeCallbacks(changeImage3);
		handler4.removeCallbacks(changeImage4);
		super.onDestroy();
	}
}
