/*
 * Shows the signed-in user's chat conversations and routes to the app's other screens. onCreate
 * first checks the shared DaGame.userid: without a positive id it logs out of Facebook and returns
 * to the splash screen. Otherwise it binds an empty ChatListAdapter, starts LoadMoreListView,
 * wires the click listeners and sets up the toolbar and navigation drawer. LoadMoreListView
 * fetches the list off the UI thread and hands it to displayDati, which appends the rows to the
 * adapter. Most navigations start the target activity with the same slide animation and finish
 * this one, passing context through static DaGame fields rather than intent extras.
 */
package com.nornero.deiduit.activities;

import android.app.ProgressDialog;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nornero.deiduit.R;
import com.nornero.deiduit.adapters.ChatListAdapter;
import com.nornero.deiduit.controllers.ChatController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.AsyncGoProfilo;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class ChatActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener
{
    /**
     * True from the moment a fetch starts until its rows are added or the call fails with one of
     * the caught exceptions.
     */
    private boolean loadingMore = false;
	/**
	 * Set once a fetch returns an empty list.
	 */
	private boolean stopLoading = false;
	/**
	 * Running count of rows added to the adapter, raised by one per row in displayDati.
	 */
	private int start = 0;
    private ListView listaConversazioni;
    private ChatListAdapter adapter;
    /**
     * Footer row inflated in onCreate; displayDati removes it from the list when a fetch returns
     * no rows.
     */
    private View loadMoreView;
    private FragmentDrawer drawerFragment;
    private Toolbar mToolbar;
    /**
     * Created only on the logged-in path of onCreate; onActivityResult forwards results to it for
     * the Facebook SDK.
     */
    private CallbackManager sCallbackManager;

    private TextView titolo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // A non-positive user id means no session. The Facebook SDK is initialised so LoginManager
        // can be used, the Facebook login is cleared and the user is sent to the splash screen,
        // and nothing below is set up in that case.
        if(DaGame.userid<=0) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            LoginManager.getInstance().logOut();
            startActivity(new Intent(ChatActivity.this, SplashScreenActivity.class));
            finish();
        }
        else {
            listaConversazioni = (ListView) findViewById(R.id.lisChat);

            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loadMoreView = mInflater.inflate(R.layout.row_load_more, null, false);

            ArrayList<HashMap<String, String>> conversazioni = new ArrayList<>();
            // The adapter starts empty; rows arrive later through displayDati.
            adapter = new ChatListAdapter(ChatActivity.this, conversazioni);

            listaConversazioni.setAdapter(adapter);

            loadingMore = false;
            // The fetch runs on a background thread, and the list fills only when the task's
            // onPostExecute runs back on the UI thread.
            new LoadMoreListView().execute();

            addListeners();

            //****** DrawerFragment
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            // The toolbar must be the support action bar before getSupportActionBar() is called
            // below, or that call would return null.
            setSupportActionBar(mToolbar);

            getSupportActionBar().setDisplayShowHomeEnabled(true);

            drawerFragment = (FragmentDrawer)
                    getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
            // Links the drawer fragment to the DrawerLayout and toolbar, and registers this
            // activity so drawer taps reach onDrawerItemSelected.
            drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
            drawerFragment.setDrawerListener(this);

            // The built-in title is cleared so only the custom toolbar_title TextView shows the
            // screen name.
            getSupportActionBar().setTitle("");
            titolo = (TextView) findViewById(R.id.toolbar_title);
            titolo.setText(getString(R.string.chatLblChat));

            /*** FB LOGIN  ***/
            sCallbackManager = CallbackManager.Factory.create();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The help item records this class in DaGame.classeHelp and then leaves for HelpActivity;
        // the method still returns the superclass result.
        if (id == R.id.imgHomeHelp) {
            DaGame.classeHelp = ChatActivity.class;
            startActivity(new Intent(ChatActivity.this, HelpActivity.class));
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
     * Maps drawer positions to screens. Position 6 and any position above 9 fall to default and do
     * nothing, and position 9 runs AsyncGoProfilo without finishing this activity.
     */
    private void displayView(int position) {
        switch (position) {
            case 0:
                startActivity(new Intent(ChatActivity.this, MainActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 1:
                // Opponents are gated. With, say, giocate 101 above a sogliaSfideGratis of 100, no
                // purchased challenges and viteinfinite 0, the alert shows and the user stays
                // here. Purchased challenges above zero, a non-zero viteinfinite or giocate at or
                // below the threshold each let the user through.
                if (DaGame.giocate > DaGame.sogliaSfideGratis
                    && DaGame.sfideComprate <= 0
                    && DaGame.viteinfinite == 0)
                {
                    DeiduitUtil.showAlertOver100Sfide(ChatActivity.this);
                }
                else {
                    // Records in shared state where the opponents screen was opened from.
                    DaGame.backCategoria = "avversari";
                    startActivity(new Intent(ChatActivity.this, AvversariActivity.class));
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    finish();
                }
                break;
            case 2:
                startActivity(new Intent(ChatActivity.this, SfideActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 3:
                startActivity(new Intent(ChatActivity.this, TorneiActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 4:
                startActivity(new Intent(ChatActivity.this, ClassificaActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 5:
                startActivity(new Intent(ChatActivity.this, ObiettiviActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 7:
                startActivity(new Intent(ChatActivity.this, RicercaUtentiChatActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 8:
                startActivity(new Intent(ChatActivity.this, NegozioActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            case 9:
                new AsyncGoProfilo(ChatActivity.this).execute();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Back always goes to MainActivity rather than to the previous activity, since each navigation
     * finishes the screen it leaves.
     */
    private void back() {
        startActivity(new Intent(ChatActivity.this, MainActivity.class));
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        finish();
    }

    public void addListeners()
    {
       listaConversazioni.setOnItemClickListener(new AdapterView.OnItemClickListener()
	   {
	       public void onItemClick(AdapterView<?> listaCon, View vistaSelezionata, int posizione, long id)
	       {
	    	   // selezione item lista
               HashMap<String, String> datoSelezionato = (HashMap<String, String>) listaCon.getItemAtPosition(posizione);
               // The row's idInterlocutore is parsed into both the opponent and friend ids; a
               // missing or non-numeric value makes Long.parseLong throw NumberFormatException.
               DaGame.idAvversario = Long.parseLong(datoSelezionato.get("idInterlocutore"));
               DaGame.idAmico = Long.parseLong(datoSelezionato.get("idInterlocutore"));
               // Records "chat" as the origin in shared state before leaving.
               DaGame.backConversazione = "chat";
               startActivity(new Intent(ChatActivity.this, ConversazioneActivity.class));
               overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
               finish();
	       }
	   });

        TextView ricercaUtenti = (TextView) findViewById(R.id.lblRicercautenti);
        // Clearing the transformation method drops any all-caps or similar transformation set by
        // the style, so the label shows its text as written.
        ricercaUtenti.setTransformationMethod(null);
        ricercaUtenti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DaGame.backRicercaUtenti = "chat";
                startActivity(new Intent(ChatActivity.this, RicercaUtentiChatActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }
        });
    }
    
    // Caricamento lista conversazioni
    private class LoadMoreListView extends AsyncTask<String, String, String>
    {
        /**
         * Holds the fetched rows. onPostExecute reads it as this.result because its parameter of
         * the same name shadows it. The field is null after a caught exception and is reset to
         * null after display.
         */
        ArrayList<HashMap<String, String>> result;

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute()
        {
            // Set before the dialog opens so the flag is already true while the fetch runs.
            loadingMore = true;

            pDialog = new ProgressDialog(ChatActivity.this);
            pDialog.setMessage(Html.fromHtml(getString(R.string.rowCaricamentoDati)));
            pDialog.setIndeterminate(false);
            // Cancelable, so back dismisses the dialog, but the task keeps running and still
            // reaches onPostExecute.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            ChatController cc = new ChatController();
            try {
            // Only the four listed exceptions are caught. On any of them result stays null and
            // onPostExecute shows the connection error. The return value is always "OK" and says
            // nothing about the outcome.
            result = cc.getListaConversazioni(DaGame.userid);
            } catch (UnsupportedEncodingException e){
                loadingMore=false;
            } catch (ClientProtocolException e){
                loadingMore=false;
            } catch (SocketTimeoutException e) {
                loadingMore=false;
            } catch (ConnectTimeoutException e) {
                loadingMore=false;
            }
            return "OK";
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Dismissed before either outcome so the dialog never stays over the list or the error
            // alert.
            pDialog.dismiss();
            if (this.result != null) {
                displayDati(this.result);
            } else {
                DeiduitUtil.showAlertErrore(ChatActivity.this, getString(R.string.connessioneErrore));
            }
            this.result = null;
        }
    }

    /**
     * Appends a fetched page to the adapter. An empty list removes the footer and sets
     * stopLoading. Otherwise each row is added and counted in start, so three rows move start from
     * 0 to 3. A single notifyDataSetChanged then refreshes the list and loadingMore is cleared.
     */
    private void displayDati(ArrayList<HashMap<String, String>> dati)
    {
        if(dati.size()==0){
            listaConversazioni.removeFooterView(loadMoreView);
            stopLoading = true;
        }
        else {
            for(int p=0;p<dati.size();p++){
                start++;
                adapter.add(dati.get(p));
            }
            adapter.notifyDataSetChanged();
            loadingMore = false;
        }
    }
}
