/*
 * Shows the signed-in user's personal statistics in a list, or sends a user whose DaGame.userid is
 * not positive back to the splash screen after a Facebook logout. onCreate binds the list to its
 * adapter and starts one background fetch through StatisticheController. It then sets up the tab
 * labels, toolbar and navigation drawer. The inner task's onPostExecute passes the fetched rows to
 * displayDati on the UI thread, and both share the start, loadingMore and stopLoading fields. Most
 * navigation starts the target screen and then finishes this one with the same slide animation.
 */
package com.nornero.deiduit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nornero.deiduit.R;
import com.nornero.deiduit.adapters.StatisticheListAdapter;
import com.nornero.deiduit.controllers.StatisticheController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.AsyncGoProfilo;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Implements the drawer listener so that taps on drawer entries arrive in onDrawerItemSelected.
 */
public class StatisticheActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener {

	private ListView statistiche;	
	/**
	 * Backing list given to the adapter at creation; onDestroy sets it to null.
	 */
	private ArrayList<HashMap<String, String>> itemStatistiche;
	private StatisticheListAdapter adapter;
	private LinearLayout  lblStatPersonali, lblStatAvversari, lblObiettivi;
	/**
	 * Footer row inflated from row_load_more; displayDati removes it from the list once a fetch
	 * yields no rows.
	 */
	private View loadMoreView;

	private FragmentDrawer drawerFragment;
    private Toolbar mToolbar;
    private TextView titolo;
    
	/**
	 * Count of rows added so far; displayDati increments it once per row, so a fetch of 3 rows
	 * moves it from 0 to 3.
	 */
	private int start = 0;	
    /**
     * True while the background fetch runs; set in onPreExecute and cleared after a caught
     * exception or once rows are added.
     */
    private boolean loadingMore = false;
    /**
     * Set once a fetch returns null or an empty list.
     */
    private boolean stopLoading = false;
    
    /**
     * Created only at the end of onCreate's signed-in branch; onActivityResult feeds it.
     */
    private CallbackManager sCallbackManager;

    @Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_statistiche);

		// A user id of zero or less counts as not signed in, so the Facebook SDK is initialized
		// before logging out, and the splash screen replaces this activity.
		if(DaGame.userid <= 0L) {
			FacebookSdk.sdkInitialize(getApplicationContext());
			LoginManager.getInstance().logOut();
			startActivity(new Intent(this, SplashScreenActivity.class));
			finish();
		} else {

			statistiche = (ListView)findViewById(R.id.lisStatistiche);
			loadMoreView = ((LayoutInflater) StatisticheActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_load_more, null, false);	

			itemStatistiche = new ArrayList<HashMap<String,String>>();
			adapter = new StatisticheListAdapter(this, itemStatistiche);
			statistiche.setAdapter(adapter);

			// Resets the paging state before the single fetch that onCreate starts; the task sets
			// loadingMore back to true in onPreExecute.
			start = 0;
			loadingMore = false;
			new LoadMoreListView().execute();

			addListeners();

			/**
			 * Navigation Menu section
			 */
			mToolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayShowHomeEnabled(true);				 
			drawerFragment = (FragmentDrawer)getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
			drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
			drawerFragment.setDrawerListener(this);

			getSupportActionBar().setTitle("");
			titolo = (TextView)findViewById(R.id.toolbar_title);
			titolo.setText(getString(R.string.statLblPersonali));

			sCallbackManager = CallbackManager.Factory.create();

		}

	}

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Forwards every activity result to the Facebook callback manager so the SDK receives
        // results of flows it started.
        sCallbackManager.onActivityResult(requestCode, responseCode, intent);
    }


    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }	

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The help item records this class in DaGame.classeHelp before opening HelpActivity; the
        // call still falls through to super.
        if (item.getItemId() == R.id.imgHomeHelp) {
        	DaGame.classeHelp = StatisticheActivity.class;
        	startActivity(new Intent(this, HelpActivity.class));
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
        }  

        return super.onOptionsItemSelected(item);
    }
    
    @Override
	public void onDrawerItemSelected(View view, int position) {
        displayView(position);
    }
    
    /**
     * Maps drawer positions to screens; position 5 and any position above 9 do nothing.
     */
    private void displayView(int position) {
        switch (position) {
        case 0:
        	startActivity(new Intent(StatisticheActivity.this, MainActivity.class));
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            break;
        case 1:
        	// Position 1 is gated: with more games played than DaGame.sogliaSfideGratis, no bought
        	// challenges and viteinfinite at 0, only an alert shows and the user stays here. For
        	// example, giocate 30 against a threshold of 25 with sfideComprate 0 blocks.
        	if ((DaGame.giocate > DaGame.sogliaSfideGratis) && (DaGame.sfideComprate <= 0L) && (DaGame.viteinfinite == 0)) {
        		DeiduitUtil.showAlertOver100Sfide(StatisticheActivity.this);
        	} else {
        		DaGame.backCategoria = "avversari";
        		startActivity(new Intent(StatisticheActivity.this, AvversariActivity.class));
        		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        		finish();
        	}
			break;
        case 2:
        	startActivity(new Intent(StatisticheActivity.this, SfideActivity.class));
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            break;
        case 3:
        	startActivity(new Intent(StatisticheActivity.this, TorneiActivity.class));
        	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        	finish();
			break;
        case 4:
           	startActivity(new Intent(StatisticheActivity.this, ClassificaActivity.class));
        	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        	finish();
            break;
        case 6:
           	startActivity(new Intent(StatisticheActivity.this, ChatActivity.class));
        	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        	finish();
        	break;
    	case 7:
        	startActivity(new Intent(StatisticheActivity.this, RicercaUtentiChatActivity.class));
    		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    		finish();
        	break;
    	case 8:
    		startActivity(new Intent(this, NegozioActivity.class));
    		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    		finish();
    		break;
        case 9:
    		// Runs the profile task without finishing this activity.
    		new AsyncGoProfilo(this).execute();
    		break;
        }
    }	
	
	/**
	 * Binds the three tab labels. Obiettivi always navigates, and the two statistics tabs navigate
	 * only when DeiduitUtil.showAlert returns 1.
	 */
	public void addListeners() {

		lblStatPersonali = (LinearLayout)findViewById(R.id.lblStatPersonali);
		lblStatAvversari = (LinearLayout)findViewById(R.id.lblStatAvversari);
		lblObiettivi = (LinearLayout)findViewById(R.id.lblObiettivi);
		
		lblObiettivi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(StatisticheActivity.this, ObiettiviActivity.class));
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				finish();
			}
		});	
		
		lblStatPersonali.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
               // The personal tab restarts this same activity, which runs the fetch again into an
               // empty list.
               if (DeiduitUtil.showAlert(StatisticheActivity.this, StatisticheActivity.this) == 1) {
  	               	startActivity(new Intent(StatisticheActivity.this, StatisticheActivity.class));
	     	    	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	     	    	finish();
               }
			}
		});	
		
		lblStatAvversari.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
               if (DeiduitUtil.showAlert(StatisticheActivity.this, StatisticheActivity.this) == 1) {
  	               	startActivity(new Intent(StatisticheActivity.this, StatisticheSfideAvversariActivity.class));
	     	    	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	     	    	finish();
               }
			}
		});		

	}
	
	@Override
	public void onBackPressed() {
	  back();
	}
	
	/**
	 * Back opens MainActivity and finishes this one rather than returning to whatever the stack
	 * holds.
	 */
	private void back() {
		startActivity(new Intent(this, MainActivity.class));
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	    finish();
	}
	
	@Override
	protected void onDestroy() {
		itemStatistiche = null;	    
	    super.onDestroy();
	}	

	/**
	 * Fetches personal statistics for all categories of DaGame.userid. On a caught exception,
	 * result stays null: the connection error shows, and displayDati treats that as no data.
	 */
	private class LoadMoreListView extends AsyncTask<String, String, String> {
		private ArrayList<HashMap<String, String>> result;

		@Override
		protected void onPreExecute() {
			loadingMore = true;
		}

		@Override
		protected String doInBackground(String... params) {
			// A fresh controller per fetch; this method runs off the UI thread, so it must not
			// touch views.
			StatisticheController sc = new StatisticheController();

			try {
				result = sc.getStatistichePersonali(DaGame.userid, StatisticheController.CATEGORIA_ALL);
			} catch(UnsupportedEncodingException | ClientProtocolException e) {
				loadingMore = false;
			} catch(SocketTimeoutException | ConnectTimeoutException e) {
				loadingMore = false;
			}

			// The return value is ignored; onPostExecute reads the result field instead.
			return "OK";

		}

		@Override
		protected void onPostExecute(String s) {
			// The isFinishing check skips the dialog when the activity is closing, yet displayDati
			// still runs so that a null result ends loading.
			if (result == null && !isFinishing()) {
				DeiduitUtil.showAlertErrore(StatisticheActivity.this, getString(R.string.connessioneErrore));
			}
			displayDati(result);
		}

	}

	/**
	 * Appends one batch of rows on the UI thread, or ends loading when there is nothing to add.
	 */
	private void displayDati(ArrayList<HashMap<String, String>> rs) {
		
		// rs is null when loading failed
		if (rs == null || rs.size() == 0) {
			statistiche.removeFooterView(loadMoreView);
			stopLoading = true;
		} else {
			// Each row bumps start and goes to the adapter; the single notifyDataSetChanged
			// afterwards redraws the list once for the whole batch.
			for (int i = 0; i < rs.size(); i++) {
				start++;
				adapter.add(rs.get(i));		
			}

			adapter.notifyDataSetChanged();

			loadingMore = false;
		}

	}

}
