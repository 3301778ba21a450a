/*
 * Shows a list of rows fetched for the signed-in user and, when a row is tapped, opens
 * InfoTorneiActivity for it. A user without a positive DaGame.userid is logged out of Facebook and
 * sent to the splash screen. Otherwise onCreate wires an empty adapter and starts
 * LoadMoreListView, which fetches rows with SfidaController.getListaTornei off the UI thread and
 * hands them to displayDati. A tap stores the row's "idtorneo" in DaGame.idTorneo, which
 * ChiudiTorneo reads before it opens the detail screen. Drawer, help and back navigation each
 * start another activity and finish this one, and screens share state through static DaGame
 * fields.
 */
package com.nornero.deiduit.activities;

import android.app.ProgressDialog;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nornero.deiduit.R;
import com.nornero.deiduit.adapters.TorneiListAdapter;
import com.nornero.deiduit.controllers.SfidaController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.AsyncGoProfilo;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class TorneiActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener
{
    private FragmentDrawer drawerFragment;
    private Toolbar mToolbar;
    private ListView listaTornei;
    private View loadMoreView;
    private TorneiListAdapter adapter;
    /**
     * loadingMore is set true when either task starts and false once rows arrive or a fetch
     * throws. stopLoading becomes true after a fetch returns null or no rows.
     */
    private boolean loadingMore = false, stopLoading = false;
    /**
     * Counts every row displayDati has added to the adapter so far.
     */
    private int start = 0;
    private TextView titolo;
    /**
     * Receives the results that onActivityResult forwards; it is created only on the signed-in
     * path of onCreate.
     */
    private CallbackManager sCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_torneo);

        // A userid of zero or less means there is no session. The SDK is initialized before
        // LoginManager is used to log out, and finish keeps this screen out of the back stack.
        if (DaGame.userid <= 0)
        {
            FacebookSdk.sdkInitialize(getApplicationContext());

            LoginManager.getInstance().logOut();

            startActivity(new Intent(this, SplashScreenActivity.class));

            finish();
        }
        else
        {
            //Setting gui
            listaTornei = (ListView) findViewById(R.id.lis) ;

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            // Inflated with no parent so it can serve as a list footer; displayDati removes it
            // once a fetch yields nothing.
            loadMoreView = inflater.inflate(R.layout.row_load_more, null, false);

            ArrayList<HashMap<String, String>> tornei = new ArrayList<HashMap<String, String>>();

            adapter = new TorneiListAdapter(this, tornei);

            listaTornei.setAdapter(adapter);

            loadingMore = false;

            // The task's onPostExecute runs later on the UI thread, so the listener and toolbar
            // setup below are complete before any rows are shown.
            new LoadMoreListView().execute();

            addListeners();

            mToolbar = (Toolbar) findViewById(R.id.toolbar);

            setSupportActionBar(mToolbar);

            getSupportActionBar().setDisplayShowHomeEnabled(true);

            drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);

            drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);

            drawerFragment.setDrawerListener(this);

            // The action bar title is left empty because the visible title is drawn in the
            // toolbar_title TextView set just below.
            getSupportActionBar().setTitle("");

            titolo = (TextView) findViewById(R.id.toolbar_title);

            titolo.setText(getString(R.string.nav_item_tornei));

            sCallbackManager = CallbackManager.Factory.create();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes activity results on to the Facebook callback manager created in onCreate.
        sCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.imgHomeHelp:

                // Records this class in DaGame.classeHelp before HelpActivity is opened and this
                // screen is finished.
                DaGame.classeHelp = TorneiActivity.class;

                startActivity(new Intent(this, HelpActivity.class));

                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

                finish();

                break;
        }

        // The superclass is still consulted after the help case, and its result is what the menu
        // framework receives.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDrawerItemSelected(View view, int position)
    {
        displayView(position);
    }

    /**
     * Maps drawer positions to screens; every case except 9 finishes this activity after starting
     * the target. Position 3, and any position not listed, does nothing here, and case 9 hands off
     * to AsyncGoProfilo without finishing.
     */
    private void displayView(int position)
    {
        switch (position)
        {
            case 0:

                startActivity(new Intent(this, MainActivity.class));

                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

                finish();

                break;

            case 1:

                // The alert shows only when all three hold. For example, giocate 101 against a
                // sogliaSfideGratis of 100, with sfideComprate 0 and viteinfinite 0, shows the
                // alert; a single bought challenge or any nonzero viteinfinite lets the user
                // through.
                if ((DaGame.giocate > DaGame.sogliaSfideGratis) && (DaGame.sfideComprate <= 0) && (DaGame.viteinfinite == 0))
                {
                    DeiduitUtil.showAlertOver100Sfide(this);
                }
                else
                {
                    // Set before AvversariActivity starts so that screen finds "avversari" in
                    // DaGame.backCategoria.
                    DaGame.backCategoria = "avversari";

                    startActivity(new Intent(this, AvversariActivity.class));

                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

                    finish();
                }

                break;

            case 2:

                startActivity(new Intent(this, SfideActivity.class));

                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

                finish();

                break;

            case 4:

                startActivity(new Intent(this, ClassificaActivity.class));

                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

                finish();

                break;

            case 5:

                startActivity(new Intent(this, ObiettiviActivity.class));

                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

                finish();

                break;

            case 6:

                startActivity(new Intent(this, ChatActivity.class));

                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

                finish();

                break;

            case 7:

                startActivity(new Intent(this, RicercaUtentiChatActivity.class));

                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

                finish();

                break;

            case 8:

                startActivity(new Intent(this, NegozioActivity.class));

                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

                finish();

                break;

            case 9:

                new AsyncGoProfilo(this).execute();

                break;
        }
    }

    public void onBackPressed()
    {
        // The back key always starts MainActivity instead of popping the back stack.
        back();
    }

    private void back()
    {
        startActivity(new Intent(this, MainActivity.class));

        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

        finish();
    }

    public void addListeners()
    {
        listaTornei.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Each list item is one of the HashMaps from getListaTornei. A missing or
                // non-numeric "idtorneo" makes parseLong throw on the UI thread.
                DaGame.idTorneo = Long.parseLong(((HashMap<String, String>) parent.getItemAtPosition(position)).get("idtorneo"));

                new ChiudiTorneo().execute();
            }
        });
    }

    /**
     * Calls chiudiTorneo for the id stored in DaGame.idTorneo, then opens InfoTorneiActivity.
     */
    private class ChiudiTorneo extends AsyncTask<String, String, String>
    {
        private int result;

        @Override
        protected void onPreExecute()
        {
            loadingMore = true;
        }

        @Override
        protected String doInBackground(String... args)
        {
            SfidaController controller = new SfidaController();

            try
            {
                result = controller.chiudiTorneo(DaGame.idTorneo);
            }
            catch (Exception e)
            {
                // Any exception is swallowed here, so onPostExecute still moves on to
                // InfoTorneiActivity.
                loadingMore = false;
            }

            return "OK";
        }

        @Override
        protected void onPostExecute(String result)
        {
            startActivity(new Intent(TorneiActivity.this, InfoTorneiActivity.class));

            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

            finish();
        }
    }

    /**
     * Shows a progress dialog, fetches every row for DaGame.userid and passes them to displayDati
     * on the UI thread.
     */
    private class LoadMoreListView extends AsyncTask<String, String, String>
    {
        private ArrayList<HashMap<String, String>> result;
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute()
        {
            loadingMore = true;

            pDialog = new ProgressDialog(TorneiActivity.this);

            pDialog.setMessage(Html.fromHtml(getString(R.string.rowCaricamentoDati)));

            pDialog.setIndeterminate(false);

            // Dismissing the dialog with back does not cancel the task; onPostExecute still runs
            // and dismisses it again.
            pDialog.setCancelable(true);

            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args)
        {
            //Instanzio il controller per la gestione del caricamento della lista tornei
            SfidaController controller = new SfidaController();

            //Qua carico effettivamente tutti i tornei
            try
            {
                // Only the four exception types below are caught, and after any of them the result
                // field stays null.
                result = controller.getListaTornei(DaGame.userid);
            }
            catch (UnsupportedEncodingException | ClientProtocolException er)
            {
                loadingMore = false;
            }
            catch (SocketTimeoutException | ConnectTimeoutException er)
            {
                loadingMore = false;
            }

            return "OK";
        }

        @Override
        protected void onPostExecute(String result)
        {
            pDialog.dismiss();

            // A null result means the fetch failed, so an error alert is shown unless the activity
            // is already finishing. displayDati still runs and treats null as the end of the data.
            if (this.result == null && !isFinishing())
            {
                DeiduitUtil.showAlertErrore(TorneiActivity.this, getString(R.string.connessioneErrore));
            }

            displayDati(this.result);

            // Clears the field after use so the task instance does not keep the fetched list.
            this.result = null;
        }
    }

    /**
     * Null or empty input removes the footer and sets stopLoading. Otherwise every row is appended
     * and start is advanced: starting from 0, three rows leave start at 3 and the adapter with
     * three more items.
     */
    private void displayDati(ArrayList<HashMap<String, String>> results)
    {
        if (results == null || results.size() == 0)
        {
            listaTornei.removeFooterView(loadMoreView);

            stopLoading = true;
        }
        else
        {
            for(int i = 0; i < results.size(); i++)
            {
                start++;

                adapter.add(results.get(i));
            }

            // Notifies the adapter once, after the whole batch has been appended.
            adapter.notifyDataSetChanged();

            loadingMore = false;
        }
    }
}
