/*
 * Shows the signed-in user's goals in a list that LoadMoreListView fills in the background,
 * alongside a navigation drawer and three header tabs that lead to related statistics screens.
 * onCreate first checks DaGame.userid: if it is not positive, it logs out of Facebook and returns
 * to the splash screen; otherwise it builds an empty adapter, starts the fetch, wires the
 * listeners and sets up the drawer. The fetched rows go through displayDati, which appends them to
 * the adapter. Most navigation starts the target screen with the same slide animation and then
 * finishes this one, so the back stack does not grow.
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
import com.nornero.deiduit.adapters.ObiettiviListAdapter;
import com.nornero.deiduit.controllers.ObiettiviController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.AsyncGoProfilo;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class ObiettiviActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener {

    private Toolbar mToolbar;
    private FragmentDrawer drawerFragment;
    private TextView titolo;
    private CallbackManager sCallbackManager;
    private LinearLayout lblStatPersonali;
    private LinearLayout lblStatAvversari;
    private LinearLayout lblObiettivi;
    private ListView obiettivi;
    private View loadMoreView;
    private ObiettiviListAdapter adapter;
    private ArrayList<HashMap<String, String>> itemObiettivi;
    /**
     * Counts the rows appended so far; displayDati adds one for each row it receives, and onCreate
     * resets it to zero.
     */
    private int start = 0;
    /**
     * True while a fetch is in flight: onPreExecute sets it, and it is cleared when rows arrive or
     * when one of the caught network exceptions occurs.
     */
    private boolean loadingMore = false;
    /**
     * Set once a fetch returns an empty list.
     */
    private boolean stopLoading = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_obiettivi);
        // A non-positive user id means no usable session, so the rest of onCreate is skipped and
        // the user goes back through the splash screen; none of the views, the adapter or
        // sCallbackManager are set up on that path.
        if(DaGame.userid <= 0){
            FacebookSdk.sdkInitialize(getApplicationContext());
            LoginManager.getInstance().logOut();
            startActivity(new Intent(ObiettiviActivity.this, SplashScreenActivity.class));
            finish();
        }
        else {

            obiettivi = (ListView) findViewById(R.id.lisObiettivi);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the footer view stands alone; displayDati passes it to
            // removeFooterView when a fetch comes back empty.
            loadMoreView = inflater.inflate(R.layout.row_load_more, null, false);
            itemObiettivi = new ArrayList<>();
            adapter = new ObiettiviListAdapter(this, itemObiettivi);
            obiettivi.setAdapter(adapter);

            // The counters are reset just before the first fetch, so start counts only rows from
            // this screen instance.
            start = 0;
            loadingMore = false;
            new LoadMoreListView().execute();

            // Runs after setContentView because it looks up the header tabs with findViewById.
            addListeners(); //Listener liste

            //INIZIALIZZAZIONE NAV DRAWER
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
            drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
            drawerFragment.setDrawerListener(this);
            // The action bar title is blanked and the text goes into the custom toolbar_title view
            // instead.
            getSupportActionBar().setTitle("");
            titolo = (TextView) findViewById(R.id.toolbar_title);
            titolo.setText(getString(R.string.statLblBtnObiettivi));
            //FINE NAV DRAWER


            //FACEBOOK
            sCallbackManager = CallbackManager.Factory.create();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so that callbacks registered with this Facebook CallbackManager
        // receive it.
        sCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu. This adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.imgHomeHelp) {
            // Records this class in the shared DaGame field before opening the help screen.
            DaGame.classeHelp = com.nornero.deiduit.activities.ObiettiviActivity.class;
            Intent helpI = new Intent(ObiettiviActivity.this,HelpActivity.class);
            startActivity(helpI);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
        }

        // Every item, the help one included, still goes through the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        displayView(position);
    }

    private void displayView(int position) {
        // The drawer position picks the destination: 0 home, 1 opponents (gated), 2 challenges, 3
        // tournaments, 4 ranking, 6 chat, 7 chat user search, 8 shop, 9 profile; any other value
        // does nothing.
        switch(position){
            case 0:
                startActivity(new Intent(ObiettiviActivity.this,MainActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 1:
                // The alert is shown only when all three hold. For example, with sogliaSfideGratis
                // 10, giocate 11, sfideComprate 0 and viteinfinite 0, the alert appears; if any
                // one purchase count or viteinfinite is set, the screen opens instead.
                if(DaGame.giocate>DaGame.sogliaSfideGratis && DaGame.sfideComprate <= 0 && DaGame.viteinfinite == 0){
                    DeiduitUtil.showAlertOver100Sfide(this);
                }
                else {
                    // Stored in shared state before AvversariActivity starts.
                    DaGame.backCategoria = "avversari";
                    startActivity(new Intent(ObiettiviActivity.this, AvversariActivity.class));
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    finish();
                }
                break;
            case 2:
                startActivity(new Intent(ObiettiviActivity.this,SfideActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 3:
                startActivity(new Intent(ObiettiviActivity.this,TorneiActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 4:
                startActivity(new Intent(ObiettiviActivity.this,ClassificaActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 5:
                // Position 5 leaves this screen open unchanged.
                break;
            case 6:
                startActivity(new Intent(ObiettiviActivity.this,ChatActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 7:
                startActivity(new Intent(ObiettiviActivity.this,RicercaUtentiChatActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 8:
                startActivity(new Intent(ObiettiviActivity.this,NegozioActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 9:
                // The profile is reached through AsyncGoProfilo, and this activity is not finished
                // here.
                new AsyncGoProfilo(ObiettiviActivity.this).execute();
                break;
        }
    }
    public void addListeners(){
        lblStatPersonali = (LinearLayout) findViewById(R.id.lblStatPersonali);
        lblStatAvversari = (LinearLayout) findViewById(R.id.lblStatAvversari);
        lblObiettivi = (LinearLayout) findViewById(R.id.lblObiettivi);

        lblObiettivi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a fresh copy of this screen and finishes the current one, so the list
                // reloads from start 0.
                startActivity(new Intent(ObiettiviActivity.this,ObiettiviActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }
        });

        lblStatPersonali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation happens only when showAlert returns 1; for any other value the user
                // stays here.
                int ritorno = DeiduitUtil.showAlert(ObiettiviActivity.this,ObiettiviActivity.this);
                if(ritorno == 1){
                    startActivity(new Intent(ObiettiviActivity.this,StatisticheActivity.class));
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    finish();
                }
            }
        });

        lblStatAvversari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int ritorno = DeiduitUtil.showAlert(ObiettiviActivity.this,ObiettiviActivity.this);
                if(ritorno == 1){
                    startActivity(new Intent(ObiettiviActivity.this,StatisticheSfideAvversariActivity.class));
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
     * Back always leads to MainActivity rather than to the previous screen, since earlier screens
     * were finished on the way here.
     */
    private void back(){
        startActivity(new Intent(ObiettiviActivity.this,MainActivity.class));
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        finish();
    }

    @Override
    protected void onDestroy() {
        itemObiettivi = null;
        super.onDestroy();
    }

    /**
     * Loads the goal rows off the UI thread: doInBackground stores them in the result field, and
     * onPostExecute decides between showing them and showing a connection error.
     */
    private class LoadMoreListView extends AsyncTask<String, String, String> {

        ObiettiviController controller;
        ArrayList<HashMap<String, String>> result;

        @Override
        protected void onPreExecute() {
            loadingMore = true;
        }
        @Override
        protected String doInBackground(String... arg0) {
            controller = new ObiettiviController();
            try {
                // The request uses the it_IT locale when DaGame.deviceLanguage is "it" and en_EN
                // for anything else, so a device set to "fr" also gets en_EN.
                String lang = "it_IT";
                if(!DaGame.deviceLanguage.equals("it")) lang = "en_EN";
                result = controller.getObiettiviUtente(DaGame.userid, lang);
            } catch (UnsupportedEncodingException e) {
                loadingMore = false;
            } catch (ClientProtocolException e) {
                loadingMore = false;
            } catch (SocketTimeoutException e) {
                loadingMore = false;
            } catch (ConnectTimeoutException e) {
                loadingMore = false;
            }
            // The return value is the same in every case, so onPostExecute judges success by
            // this.result, not by this string.
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            // nothing to show but the connection error when the request failed
            if (this.result != null) {
                displayDati(this.result);
            } else if (!isFinishing()) {
                DeiduitUtil.showAlertErrore(ObiettiviActivity.this, getString(R.string.connessioneErrore));
            }
        }
    }

    private void displayDati(ArrayList<HashMap<String, String>> data){
        // An empty list removes the footer and sets stopLoading, leaving loadingMore as it was.
        if (data.size() == 0) {
            obiettivi.removeFooterView(loadMoreView);
            stopLoading = true;
        } else {
            // Each row increments start as it is added, so three rows arriving when start is 0
            // leave start at 3; the adapter is told to refresh only once, after the loop.
            for (int i = 0; i < data.size(); i++) {
                start = start + 1;
                adapter.add(data.get(i));
            }
            adapter.notifyDataSetChanged();
            loadingMore = false;
        }
    }
}
