/*
 * Lists the signed-in user's statistics against opponents under a legend, or logs a user whose
 * DaGame.userid is not positive out of Facebook and returns to the splash screen. onCreate renders
 * the legend, binds the list to its adapter and starts one background fetch through
 * StatisticheController. After that it wires the tab labels, toolbar and drawer. The inner task
 * hands its rows to displayDati on the UI thread, and the two share the start, loadingMore and
 * stopLoading fields. Leaving by drawer, tab, help or back starts the target and finishes this
 * activity, except where an alert blocks it or the profile task runs.
 */
package com.nornero.deiduit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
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
import com.nornero.deiduit.adapters.StatisticheSfideAvversariListAdapter;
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
 * The drawer listener interface routes drawer taps to onDrawerItemSelected.
 */
public class StatisticheSfideAvversariActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener {

	private ListView statisticheSfideAvversari;	
	/**
	 * List handed to the adapter in onCreate and set to null in onDestroy.
	 */
	private ArrayList<HashMap<String, String>> itemStatistiche;
	private StatisticheSfideAvversariListAdapter adapter;
	private LinearLayout  lblStatPersonali, lblStatAvversari, lblObiettivi;
	/**
	 * Footer row inflated from row_load_more; it is removed from the list when a fetch brings back
	 * nothing.
	 */
	private View loadMoreView;
	
	private FragmentDrawer drawerFragment;
    private Toolbar mToolbar;
    private TextView titolo;
    
	/**
	 * Running total of rows added; each row in displayDati adds one, so two fetched rows take it
	 * from 0 to 2.
	 */
	private int start = 0;	
    /**
     * Raised in onPreExecute; lowered after a caught exception or once a non-empty batch is shown.
     */
    private boolean loadingMore = false;
    /**
     * Becomes true when a fetch ends with a null or empty list.
     */
    private boolean stopLoading = false;

    /**
     * Exists only after the signed-in branch of onCreate completes; onActivityResult feeds it.
     */
    private CallbackManager sCallbackManager;
    
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_statistiche_sfideavversari);

		// A non-positive user id is treated as signed out: the Facebook SDK is initialized, the
		// session is logged out and the splash screen takes over.
		if(DaGame.userid <= 0L) {
			FacebookSdk.sdkInitialize(getApplicationContext());
			LoginManager.getInstance().logOut();
			startActivity(new Intent(this, SplashScreenActivity.class));
			finish();
		} else {	

			TextView sfideAvversari = (TextView)findViewById(R.id.sfideAvversari);
			// The legend string resource is parsed as HTML so its markup shows as styled text.
			sfideAvversari.setText(Html.fromHtml(getString(R.string.statLblLegendaAvversari)));
			
			statisticheSfideAvversari = (ListView)findViewById(R.id.lisStatisticheSfideAvversari);
			loadMoreView = ((LayoutInflater) StatisticheSfideAvversariActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_load_more, null, false);	

			itemStatistiche = new ArrayList<HashMap<String,String>>();
			adapter = new StatisticheSfideAvversariListAdapter(this, itemStatistiche);
			statisticheSfideAvversari.setAdapter(adapter);
			
			// Paging state is reset before the one fetch onCreate launches; onPreExecute sets
			// loadingMore true again.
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
		     titolo.setText(getString(R.string.statLblAvversari));
	
			 sCallbackManager = CallbackManager.Factory.create();

		}
	
	}

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Every result is passed on to the Facebook callback manager, which handles results of
        // flows the SDK started.
        sCallbackManager.onActivityResult(requestCode, responseCode, intent);
    }

    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Before HelpActivity opens, this class is stored in DaGame.classeHelp; super is still
        // called afterwards.
        if (item.getItemId() == R.id.imgHomeHelp) {
         	DaGame.classeHelp = StatisticheSfideAvversariActivity.class;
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
     * Translates a drawer position into a screen; position 5 and anything above 9 fall through
     * with no effect.
     */
    private void displayView(int position) {
        switch (position) {
        case 0:
        	startActivity(new Intent(StatisticheSfideAvversariActivity.this, MainActivity.class));
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            break;
        case 1:
        	// Opening opponents at position 1 is blocked, with only an alert, when games played
        	// exceed DaGame.sogliaSfideGratis, no challenges were bought and viteinfinite is 0.
        	// For instance, 12 games against a threshold of 10 with 0 bought and viteinfinite 0
        	// shows the alert. Otherwise backCategoria is set to "avversari" first.
        	if ((DaGame.giocate > DaGame.sogliaSfideGratis) && (DaGame.sfideComprate <= 0L) && (DaGame.viteinfinite == 0)) {
        		DeiduitUtil.showAlertOver100Sfide(StatisticheSfideAvversariActivity.this);
        	} else {
        		DaGame.backCategoria = "avversari";
        		startActivity(new Intent(StatisticheSfideAvversariActivity.this, AvversariActivity.class));
        		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        		finish();
        	}
			break;
        case 2:
        	startActivity(new Intent(StatisticheSfideAvversariActivity.this, SfideActivity.class));
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            break;
        case 3:
        	startActivity(new Intent(StatisticheSfideAvversariActivity.this, TorneiActivity.class));
        	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        	finish();
			break;
        case 4:
           	startActivity(new Intent(StatisticheSfideAvversariActivity.this, ClassificaActivity.class));
        	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        	finish();
            break;
        case 6:
           	startActivity(new Intent(StatisticheSfideAvversariActivity.this, ChatActivity.class));
        	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        	finish();
        	break;
    	case 7:
        	startActivity(new Intent(StatisticheSfideAvversariActivity.this, RicercaUtentiChatActivity.class));
    		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    		finish();
        	break;
    	case 8:
    		startActivity(new Intent(this, NegozioActivity.class));
    		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    		finish();
    		break;
        case 9:
    		// The profile task runs while this activity stays open.
    		new AsyncGoProfilo(this).execute();
    		break;
        }
    }	
	
	/**
	 * Finds the three tab labels and attaches their click handlers; only the two statistics tabs
	 * wait on DeiduitUtil.showAlert returning 1.
	 */
	public void addListeners() {
		lblStatPersonali = (LinearLayout)findViewById(R.id.lblStatPersonali);
		lblStatAvversari = (LinearLayout)findViewById(R.id.lblStatAvversari);
		lblObiettivi = (LinearLayout)findViewById(R.id.lblObiettivi);
		
		lblObiettivi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(StatisticheSfideAvversariActivity.this, ObiettiviActivity.class));
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				finish();
			}
		});	
		lblStatPersonali.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
               if (DeiduitUtil.showAlert(StatisticheSfideAvversariActivity.this, StatisticheSfideAvversariActivity.this) == 1) {
  	               	// The personal tab switches to StatisticheActivity.
  	               	startActivity(new Intent(StatisticheSfideAvversariActivity.this, StatisticheActivity.class));
	     	    	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	     	    	finish();
               }
			}
		});	
		lblStatAvversari.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
               if (DeiduitUtil.showAlert(StatisticheSfideAvversariActivity.this, StatisticheSfideAvversariActivity.this) == 1) {
  	               	// The opponents tab restarts this same activity, reloading the list from
  	               	// scratch.
  	               	startActivity(new Intent(StatisticheSfideAvversariActivity.this, StatisticheSfideAvversariActivity.class));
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
	 * Back goes to MainActivity explicitly and finishes this activity instead of popping the
	 * stack.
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
	 * Runs on the UI thread: either ends loading for an empty or failed fetch, or appends the
	 * batch.
	 */
	private void displayDati(ArrayList<HashMap<String, String>> rs) {
		
		// rs is null when loading failed
		if (rs == null || rs.size() == 0) {
			statisticheSfideAvversari.removeFooterView(loadMoreView);
			stopLoading = true;
		} else {
			// Every row adds one to start and is passed to the adapter; one notifyDataSetChanged
			// after the loop refreshes the list.
			for (int i = 0; i < rs.size(); i++) {
				start++;
				adapter.add(rs.get(i));		
			}

			adapter.notifyDataSetChanged();

			loadingMore = false;
		}

	}

	/**
	 * Loads the opponent statistics for DaGame.userid. On a caught encoding, protocol or timeout
	 * exception, result is left null and the connection error shows.
	 */
	private class LoadMoreListView extends AsyncTask<String, String, String> {
		private ArrayList<HashMap<String, String>> result;

		@Override
		protected void onPreExecute() {
			loadingMore = true;
		}

		@Override
		protected String doInBackground(String... params) {
			// A new controller for each fetch; this method runs on a background thread and touches
			// no views.
			StatisticheController sc = new StatisticheController();
			
			try {
				// The opponent query sends only the user id, with no category or offset.
				result = sc.getStatisticheAvversari(DaGame.userid);
			} catch(UnsupportedEncodingException | ClientProtocolException e) {
				loadingMore = false;
			} catch(SocketTimeoutException | ConnectTimeoutException e) {
				loadingMore = false;
			}

			// The returned string goes unused; the result field carries the data to onPostExecute.
			return "OK";

		}

		@Override
		protected void onPostExecute(String s) {
			// The error dialog is skipped for a finishing activity, but displayDati runs in every
			// case so that a null result ends loading.
			if (result == null && !isFinishing()) {
				DeiduitUtil.showAlertErrore(StatisticheSfideAvversariActivity.this, getString(R.string.connessioneErrore));
			}
			displayDati(result);
		}

	}	
	
}
