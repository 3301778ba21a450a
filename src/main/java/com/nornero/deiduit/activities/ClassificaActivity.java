/*
 * Shows a leaderboard screen with a three-place podium above a scrolling list, switchable between
 * two rankings fetched in the background, plus a navigation drawer leading to the app's other
 * screens. Users without a positive DaGame.userid are logged out of Facebook and sent to the
 * splash screen; everyone else gets the views wired, a first load started and the drawer set up.
 * Each tab click starts one of two AsyncTasks. Each clears the shared adapter, fetches the first
 * page through ClassificaController and, if it is still the latest task, hands the rows to
 * displayDati or displayDatiSfide. Those put rows 0 to 2 on the podium and append the rest to the
 * list.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornero.deiduit.R;
import com.nornero.deiduit.adapters.ClassificaListAdapter;
import com.nornero.deiduit.controllers.ClassificaController;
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
 * Implements the FragmentDrawer listener so drawer taps arrive in onDrawerItemSelected.
 */
public class ClassificaActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener{
	private ListView classificaGenerale;
	/**
	 * onCreate hands the first list to the adapter and then assigns a new empty list here; the
	 * tasks add rows through adapter, not through this field.
	 */
	private ArrayList<HashMap<String, String>> itemClassifica;
	/**
	 * Offset of the first row requested; each task resets it to 0, so every load asks for the
	 * first page only.
	 */
	private int start = 0;
	/**
	 * Page size passed to the controller, read once from DaGame.limitListView.
	 */
	private int limit = DaGame.limitListView;
	private ClassificaListAdapter adapter;
	/**
	 * Footer row shown under the list while the first load runs; displayDati and displayDatiSfide
	 * remove it and nothing in this class adds it back.
	 */
	private View loadMoreViewGenerale;
	private boolean loadingMore = false;
	/**
	 * Set to true when a load returns no rows.
	 */
	private boolean stopLoading = false;
	private TextView titolo;
	private LinearLayout generale,sfide,layPodio,layGold,laySilver,layBronze;
	private TextView usernameGold,usernameSilver,usernameBronze,puntiGold,puntiSilver,puntiBronze;
	private ImageView imgUserGold,imgUserSilver,imgUserBronze;
	/**
	 * Receives the Facebook results forwarded by onActivityResult; created only on the branch
	 * where the user id check passes.
	 */
	private  CallbackManager sCallbackManager;
	// The ranking load started last: only it fills the list.
	private AsyncTask<String, String, String> caricamento;

	private Toolbar mToolbar;
	private FragmentDrawer drawerFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classifica);
		// A zero or negative user id clears the Facebook session and hands over to the splash
		// screen; the SDK is initialised first so LoginManager can be used.
		if (DaGame.userid <= 0) {
			FacebookSdk.sdkInitialize(getApplicationContext());
			LoginManager.getInstance().logOut();
			Intent intent = new Intent(this, SplashScreenActivity.class);
			startActivity(intent);
			finish();
		} else {
			generale = (LinearLayout) findViewById(R.id.lblGenerale);
			sfide = (LinearLayout) findViewById(R.id.lblSfide);
			layPodio = (LinearLayout) findViewById(R.id.layPodio);
			layGold = (LinearLayout) findViewById(R.id.layGold);
			laySilver = (LinearLayout) findViewById(R.id.laySilver);
			layBronze = (LinearLayout) findViewById(R.id.layBronze);
			titolo = (TextView) findViewById(R.id.toolbar_title);
			// The title text doubles as the current-tab marker; the tab listeners compare it
			// against the two string resources to skip reloading the tab already shown.
			titolo.setText(Html.fromHtml(getString(R.string.clasGenerale)));
			usernameGold = (TextView) findViewById(R.id.usernameGold);
			usernameSilver = (TextView) findViewById(R.id.usernameSilver);
			usernameBronze = (TextView) findViewById(R.id.usernameBronze);
			puntiGold = (TextView) findViewById(R.id.puntiGold);
			puntiSilver = (TextView) findViewById(R.id.puntiSilver);
			puntiBronze = (TextView) findViewById(R.id.puntiBronze);
			imgUserGold = (ImageView) findViewById(R.id.imgUserGold);
			imgUserSilver = (ImageView) findViewById(R.id.imgUserSilver);
			imgUserBronze = (ImageView) findViewById(R.id.imgUserBronze);

			classificaGenerale = (ListView) findViewById(R.id.lisclasSfide);

			itemClassifica = new ArrayList<>();
			adapter = new ClassificaListAdapter(ClassificaActivity.this, itemClassifica);
			LayoutInflater inflaterGenerale = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			loadMoreViewGenerale = inflaterGenerale.inflate(R.layout.row_load_more,
					null, false);

			// The footer is added before setAdapter, since ListView on older Android versions
			// rejects footers added after the adapter is set.
			classificaGenerale.addFooterView(loadMoreViewGenerale);
			classificaGenerale.setAdapter(adapter);

			itemClassifica = new ArrayList<>();
			loadingMore = false;
			// Marks the points ranking as current in shared game state before the first load; the
			// Sfide tab sets it to false.
			DaGame.classificaPunti = true;
			// The opening load uses LoadMoreListViewSfide, the same task the Generale tab starts,
			// and is stored in caricamento so its result is accepted.
			caricamento = new LoadMoreListViewSfide().execute();
			addListeners();

			mToolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(mToolbar);

			getSupportActionBar().setDisplayShowHomeEnabled(true);

			drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
			drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
			drawerFragment.setDrawerListener(this);
			getSupportActionBar().setTitle("");
			sCallbackManager = CallbackManager.Factory.create();
		}
	}

	@Override
	protected  void onActivityResult(int requestCode,int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Passes activity results on to the Facebook callback manager so SDK flows started from
		// this screen receive them.
		sCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// DaGame.classeHelp records this screen so HelpActivity's back handling returns here; this
		// activity finishes as help opens.
		if (itemId == R.id.imgHomeHelp) {
			DaGame.classeHelp = ClassificaActivity.class;
			Intent help = new Intent(ClassificaActivity.this, HelpActivity.class);
			startActivity(help);
			overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	/* DRAWER METHODS */
	@Override
	public void onDrawerItemSelected(View view, int position) {
		displayView(position);

	}

	/**
	 * Maps drawer positions to screens; each branch that starts an activity also finishes this
	 * one, so the back stack does not grow. Position 4 and any unlisted position do nothing.
	 */
	private void displayView(int position) {
		switch (position) {
			case 0:
				Intent mainIntent = new Intent(this, MainActivity.class);
				startActivity(mainIntent);
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
				finish();
				break;
			case 1:
				// Opponent selection is blocked with an alert once games played exceed the free
				// threshold, unless challenges were bought or unlimited lives are on; with a
				// threshold of 50, giocate 51, sfideComprate 0 and viteinfinite 0 shows the alert,
				// while giocate 50 goes on to AvversariActivity.
				if(DaGame.giocate > DaGame.sogliaSfideGratis && DaGame.sfideComprate <= 0 &&
						DaGame.viteinfinite == 0) {
					DeiduitUtil.showAlertOver100Sfide(ClassificaActivity.this);
				}else{
					DaGame.backCategoria = "avversari";
					Intent mIntent = new Intent(this, AvversariActivity.class);
					startActivity(mIntent);
					overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
					finish();
				}
				break;
			case 2:
				Intent mIntentAmici = new Intent(this, SfideActivity.class);
				startActivity(mIntentAmici);
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
				finish();
				break;
			case 3:
				Intent mIntentTornei = new Intent(this, TorneiActivity.class);
				startActivity(mIntentTornei);
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
				finish();
				break;
			case 5:
				Intent mIntentObiettivi = new Intent(this, ObiettiviActivity.class);
				startActivity(mIntentObiettivi);
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
				finish();
				break;
			case 6:
				Intent mIntentChat = new Intent(this, ChatActivity.class);
				startActivity(mIntentChat);
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
				finish();
				break;
			case 7:
				Intent mIntentSearch = new Intent(this, RicercaUtentiChatActivity.class);
				startActivity(mIntentSearch);
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
				finish();
				break;
			case 8:
				Intent mIntentNegozio = new Intent(this, NegozioActivity.class);
				startActivity(mIntentNegozio);
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
				finish();
				break;
			case 9:
				// The profile is opened by AsyncGoProfilo, and this activity is not finished here.
				new AsyncGoProfilo(this).execute();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Each click starts a new load only when the title shows a different tab, and the new task
	 * replaces caricamento so a load still running is ignored when it finishes.
	 */
	public void addListeners(){
		generale.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is set on every click, even when no reload follows.
				DaGame.classificaPunti = true;
				if(!titolo.getText().equals(getString(R.string.clasGenerale))){
					titolo.setText(getString(R.string.clasGenerale));
					caricamento = new LoadMoreListViewSfide().execute();
				}
			}
		});
		
		sfide.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DaGame.classificaPunti = false;
				// Only a return value of 1 from showAlert lets the tab switch go ahead; any other
				// value leaves title and list unchanged, although classificaPunti is already
				// false.
				int isConnected = DeiduitUtil.showAlert(ClassificaActivity.this, ClassificaActivity.this);
				if(isConnected == 1){
					if(!titolo.getText().equals(getString(R.string.clasSfide))){
						titolo.setText(getString(R.string.clasSfide));
						// This tab uses LoadMoreListViewGenerale, which fetches through
						// getclassifica and shows puntiClassifica scores.
						caricamento = new LoadMoreListViewGenerale().execute();
					}
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		back();
	}
	
	/**
	 * Back always returns to MainActivity with the slide animation and closes this screen,
	 * whatever opened it.
	 */
	private void back(){
		Intent main = new Intent(this, MainActivity.class);
		startActivity(main);
		overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
		finish();
	}

	
	@Override
	protected void onDestroy() {
		itemClassifica = null;
		super.onDestroy();
	}
	
	/**
	 * Fills the podium and list from rows scored by puntiClassifica. An empty result only sets
	 * stopLoading. A non-empty one needs at least three rows, since indexes 0 to 2 are read
	 * unconditionally, and a numeric avatar value in each for Integer.parseInt. With 10 rows, rows
	 * 0 to 2 go to gold, silver and bronze and rows 3 to 9 are appended to the adapter.
	 */
	private void displayDati(ArrayList<HashMap<String, String>> resultGenerale){
		layGold.setVisibility(View.VISIBLE);
		laySilver.setVisibility(View.VISIBLE);
		layBronze.setVisibility(View.VISIBLE);
		
		if(resultGenerale.size()==0){
			stopLoading = true;
		}else{
			usernameGold.setText(resultGenerale.get(0).get("username"));
			puntiGold.setText(resultGenerale.get(0).get("puntiClassifica"));
			String facebookIdGold = resultGenerale.get(0).get("facebookId");
			String connessoGold = resultGenerale.get(0).get("connesso");
			int avatarGold = Integer.parseInt(resultGenerale.get(0).get("avatar"));
			// The Graph API profile picture is used only when the id is present, is not the
			// literal text null, is not empty and connesso is 1; otherwise the bundled avatar for
			// the numeric avatar code is shown.
			if(facebookIdGold != null && !facebookIdGold.equals("null") && !facebookIdGold.equals("") &&
					connessoGold.equals("1")){
				ImageLoader.getInstance().displayImage("https://graph.facebook.com/"+facebookIdGold+"/picture", imgUserGold, DaGame.defaultOptions);
			}else{
				imgUserGold.setImageResource(DeiduitUtil.getAvatarResource(avatarGold));
			}
			
			usernameSilver.setText(resultGenerale.get(1).get("username"));
			puntiSilver.setText(resultGenerale.get(1).get("puntiClassifica"));
			String facebookIdSilver = resultGenerale.get(1).get("facebookId");
			String connessoSilver = resultGenerale.get(1).get("connesso");
			int avatarSilver = Integer.parseInt(resultGenerale.get(1).get("avatar"));
			if(facebookIdSilver != null && !facebookIdSilver.equals("null") && !facebookIdSilver.equals("") &&
					connessoSilver.equals("1")){
				ImageLoader.getInstance().displayImage("https://graph.facebook.com/"+facebookIdSilver+"/picture", imgUserSilver, DaGame.defaultOptions);
			}else{
				imgUserSilver.setImageResource(DeiduitUtil.getAvatarResource(avatarSilver));
			}
			
			usernameBronze.setText(resultGenerale.get(2).get("username"));
			puntiBronze.setText(resultGenerale.get(2).get("puntiClassifica"));
			String facebookIdBronze = resultGenerale.get(2).get("facebookId");
			String connessoBronze = resultGenerale.get(2).get("connesso");
			int avatarBronze = Integer.parseInt(resultGenerale.get(2).get("avatar"));
			if(facebookIdBronze != null && !facebookIdBronze.equals("null") && !facebookIdBronze.equals("") &&
					connessoBronze.equals("1")){
				ImageLoader.getInstance().displayImage("https://graph.facebook.com/"+facebookIdBronze+"/picture", imgUserBronze, DaGame.defaultOptions);
			}else{
				imgUserBronze.setImageResource(DeiduitUtil.getAvatarResource(avatarBronze));
			}
			
			// Rows after the podium go into the adapter, which onPreExecute emptied, so the list
			// shows ranks four onward.
			for (int generalePosition = 3; generalePosition < resultGenerale.size(); generalePosition++)
				adapter.add(resultGenerale.get(generalePosition));

			adapter.notifyDataSetChanged();

			loadingMore = false;
		}
		// The loading footer is removed whether or not rows arrived.
		classificaGenerale.removeFooterView(loadMoreViewGenerale);
	}
	/**
	 * Same steps as displayDati, but the scores come from punteggioTotale, the field in rows
	 * returned by getClassificaSfide.
	 */
	private void displayDatiSfide(ArrayList<HashMap<String, String>> resultGenerale){
		layGold.setVisibility(View.VISIBLE);
		laySilver.setVisibility(View.VISIBLE);
		layBronze.setVisibility(View.VISIBLE);

		if(resultGenerale.size()==0){
			stopLoading = true;
		}else{
			usernameGold.setText(resultGenerale.get(0).get("username"));
			puntiGold.setText(resultGenerale.get(0).get("punteggioTotale"));
			String facebookIdGold = resultGenerale.get(0).get("facebookId");
			String connessoGold = resultGenerale.get(0).get("connesso");
			int avatarGold = Integer.parseInt(resultGenerale.get(0).get("avatar"));
			if(facebookIdGold != null && !facebookIdGold.equals("null") && !facebookIdGold.equals("") &&
					connessoGold.equals("1")){
				ImageLoader.getInstance().displayImage("https://graph.facebook.com/"+facebookIdGold+"/picture", imgUserGold, DaGame.defaultOptions);
			}else{
				imgUserGold.setImageResource(DeiduitUtil.getAvatarResource(avatarGold));
			}

			usernameSilver.setText(resultGenerale.get(1).get("username"));
			puntiSilver.setText(resultGenerale.get(1).get("punteggioTotale"));
			String facebookIdSilver = resultGenerale.get(1).get("facebookId");
			String connessoSilver = resultGenerale.get(1).get("connesso");
			int avatarSilver = Integer.parseInt(resultGenerale.get(1).get("avatar"));
			if(facebookIdSilver != null && !facebookIdSilver.equals("null") && !facebookIdSilver.equals("") &&
					connessoSilver.equals("1")){
				ImageLoader.getInstance().displayImage("https://graph.facebook.com/"+facebookIdSilver+"/picture", imgUserSilver, DaGame.defaultOptions);
			}else{
				imgUserSilver.setImageResource(DeiduitUtil.getAvatarResource(avatarSilver));
			}

			usernameBronze.setText(resultGenerale.get(2).get("username"));
			puntiBronze.setText(resultGenerale.get(2).get("punteggioTotale"));
			String facebookIdBronze = resultGenerale.get(2).get("facebookId");
			String connessoBronze = resultGenerale.get(2).get("connesso");
			int avatarBronze = Integer.parseInt(resultGenerale.get(2).get("avatar"));
			if(facebookIdBronze != null && !facebookIdBronze.equals("null") && !facebookIdBronze.equals("") &&
					connessoBronze.equals("1")){
				ImageLoader.getInstance().displayImage("https://graph.facebook.com/"+facebookIdBronze+"/picture", imgUserBronze, DaGame.defaultOptions);
			}else{
				imgUserBronze.setImageResource(DeiduitUtil.getAvatarResource(avatarBronze));
			}

			for (int generalePosition = 3; generalePosition < resultGenerale.size(); generalePosition++)
				adapter.add(resultGenerale.get(generalePosition));

			adapter.notifyDataSetChanged();

			loadingMore = false;
		}
		classificaGenerale.removeFooterView(loadMoreViewGenerale);
	}
	
	 
	 
	 /**
	  * Loads the ranking from getclassifica and shows it with displayDati; started by the Sfide
	  * tab.
	  */
	 private class LoadMoreListViewGenerale extends AsyncTask<String, String, String> {
		 private ArrayList<HashMap<String, String>> result;
	        
	        @Override
	        protected void onPreExecute() {
	        	// Runs on the UI thread before the fetch, so the list is empty while the request
	        	// is in flight.
	        	adapter.clear();
	        	loadingMore = true;
	        }
	 
	        protected String doInBackground(String... args) {
	        	ClassificaController classificaController = new ClassificaController();
	        	// Every load restarts from the first row and requests one page of limit rows.
	        	start=0;
		    	try {
					// Any of the four caught exceptions leaves result null, which onPostExecute
					// reports as a connection error; other exceptions are not caught here.
					result = classificaController.getclassifica(DaGame.userid, ClassificaController.CATEGORIA_ALL,start, limit);
				} catch (UnsupportedEncodingException e) {
					loadingMore = false;
				} catch (ClientProtocolException e) {
					loadingMore = false;
				} catch (SocketTimeoutException e) {
					loadingMore = false;
				} catch (ConnectTimeoutException e) {
					loadingMore = false;
				}
	 
	            // The return value is ignored; onPostExecute reads the field set above.
	            return "OK";
	        }
	 
	        @Override
	        protected void onPostExecute(String unused) {
	        	// result stays null when the request failed; a load that a later tab switch replaced shows nothing
	        	if (caricamento != this) {
	        		return;
	        	}
	        	if (result != null) {
	        		displayDati(result);
	        	} else if (!isFinishing()) {
	        		DeiduitUtil.showAlertErrore(ClassificaActivity.this, getString(R.string.connessioneErrore));
	        	}
	        }
	    }
	 
	 /**
	  * Loads the ranking from getClassificaSfide and shows it with displayDatiSfide; started by
	  * onCreate and by the Generale tab.
	  */
	 private class LoadMoreListViewSfide extends AsyncTask<String, String, String> {
	        private ArrayList<HashMap<String, String>> resultSfide;

	        @Override
	        protected void onPreExecute() {
	        	// Clears the shared adapter; only the load started last (caricamento) fills it again.
	        	adapter.clear();
	        	loadingMore = true;
	        }

	        protected String doInBackground(String... args) {
	        	ClassificaController classificaController = new ClassificaController();
	        	start=0;
		    	try {
					// A caught failure leaves resultSfide null for onPostExecute to report.
					resultSfide = classificaController.getClassificaSfide(DaGame.userid, ClassificaController.CATEGORIA_ALL,start, limit);
				} catch (UnsupportedEncodingException e) {
					loadingMore = false;
				} catch (ClientProtocolException e) {
					loadingMore = false;
				} catch (SocketTimeoutException e) {
					loadingMore = false;
				} catch (ConnectTimeoutException e) {
					loadingMore = false;
				}

	            return "OK";
	        }

	        @Override
	        protected void onPostExecute(String unused) {
	        	// resultSfide stays null when the request failed; a load that a later tab switch replaced shows nothing
	        	if (caricamento != this) {
	        		return;
	        	}
	        	if (resultSfide != null) {
	        		displayDatiSfide(resultSfide);
	        	} else if (!isFinishing()) {
	        		DeiduitUtil.showAlertErrore(ClassificaActivity.this, getString(R.string.connessioneErrore));
	        	}
	        }
	    }
}
