/*
 * Shows the master-tier explanation texts, asks MasterController off the UI thread for the user's
 * master bonus value, and styles a badge from that value. Each edit of the search field runs a
 * ChatController user search whose rows replace the list contents through displayDati. A user
 * whose userid is 0 or less is logged out of Facebook and sent to the splash screen instead. Both
 * background tasks report failures by posting showAlertErrore to the UI thread, and pressing back
 * opens MainActivity with a slide animation.
 */
package com.nornero.deiduit.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.nornero.deiduit.R;
import com.nornero.deiduit.adapters.MasterAdapter;
import com.nornero.deiduit.controllers.ChatController;
import com.nornero.deiduit.controllers.MasterController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MasterActivity extends AppCompatActivity
{
    private TextView lblInfo1;
    private TextView lblPlatinum;
    private TextView lblGold;
    private TextView lblSilver;
    private TextView lblDescPlatinum;
    private TextView lblDescGold;
    private TextView lblDescSilver;
    private TextView lblUtenteMaster;
    private ListView listaAmici;
    private EditText ricercaUtenti;
    private CallbackManager sCallbackManager;

    //GESTIONE LISTA AMICI
    private MasterAdapter adapter;
    /**
     * Footer row inflated in onCreate; displayDati removes it from the list when a search returns
     * no rows.
     */
    private View loadMoreView;
    /**
     * Set true when a search task starts, and false again when rows are displayed or the query
     * throws.
     */
    private boolean loadingMore = false;
    /**
     * Becomes true once a search returns an empty list.
     */
    private boolean stopLoading = false;
    /**
     * Incremented once per row that displayDati adds, so it keeps growing across successive
     * searches.
     */
    private int start = 0;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_master);

        // Without a valid user id none of the views below are looked up, so the activity only logs
        // out, opens the splash screen and finishes.
        if (DaGame.userid <= 0)
        {
            //UTENTE NON AUTENTICATO
            LoginManager.getInstance().logOut();

            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
        }
        else
        {
            lblInfo1        = (TextView)findViewById(R.id.lblInfo1);
            lblPlatinum     = (TextView)findViewById(R.id.lblPlatinum);
            lblGold         = (TextView)findViewById(R.id.lblGold);
            lblSilver       = (TextView)findViewById(R.id.lblSilver);
            lblDescPlatinum = (TextView)findViewById(R.id.lblDescPlatinum);
            lblDescGold     = (TextView)findViewById(R.id.lblDescGold);
            lblDescSilver   = (TextView)findViewById(R.id.lblDescSilver);

            lblInfo1.setText(Html.fromHtml(getString(R.string.descMaster1)));
            lblPlatinum.setText(Html.fromHtml(getString(R.string.platinum)));
            lblGold.setText(Html.fromHtml(getString(R.string.gold)));
            lblSilver.setText(Html.fromHtml(getString(R.string.silver)));
            lblDescPlatinum.setText(Html.fromHtml(getString(R.string.descPlatinum)));
            // Converting the Spanned to a String drops its HTML styling, so the gold and silver
            // descriptions show as plain text after two leading spaces.
            lblDescGold.setText("  ".concat(Html.fromHtml(getString(R.string.descGold)).toString()));
            lblDescSilver.setText("  ".concat(Html.fromHtml(getString(R.string.descSilver)).toString()));

            lblUtenteMaster = (TextView)findViewById(R.id.lblUtenteMaster);

            listaAmici = (ListView)findViewById(R.id.lisAmici);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loadMoreView = inflater.inflate(R.layout.row_load_more, null, false);

            // The list starts empty and is filled only by search results.
            ArrayList<HashMap<String, String>> classifica = new ArrayList<>();
            adapter = new MasterAdapter(this, classifica);
            listaAmici.setAdapter(adapter);
            loadingMore = false;

            ricercaUtenti = (EditText)findViewById(R.id.txtRicercaUtenti);
            ricercaUtenti.setHint(Html.fromHtml(getString(R.string.lblRicercaMaster)));
            ricercaUtenti.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit, including clearing the field, starts its own search task; an
                    // empty field produces an empty result, which clears the list.
                    new LoadMoreListView().execute();
                }
            });

            // Create a new Facebook Callback Manager
            this.sCallbackManager = CallbackManager.Factory.create();

            // The bonus lookup runs once per creation, in parallel with any searches.
            new GetBonusMaster().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is also handed to the Facebook callback manager.
        this.sCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        back();
    }

    /**
     * Only starts MainActivity; it neither calls finish() nor the superclass handler, so this
     * activity stays on the back stack.
     */
    private void back()
    {
        startActivity(new Intent(this, MainActivity.class));
        this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Clears the adapter first, so each call replaces the previous rows rather than appending. For
     * example, with three rows start grows by 3 and loadingMore resets; with none, the footer is
     * removed, stopLoading is set and the list stays empty.
     */
    private void displayDati(ArrayList<HashMap<String, String>> dati)
    {
        adapter.clear();

        if (dati.size()==0)
        {
            listaAmici.removeFooterView(loadMoreView);
            stopLoading = true;
        }
        else
        {
            for (int i = 0; i < dati.size(); i++)
            {
                start++;
                adapter.add(dati.get(i));
            }

            adapter.notifyDataSetChanged();
            loadingMore = false;
        }
    }

    class GetBonusMaster extends AsyncTask<String, String, String>
    {
        /**
         * The controller's int result is read by onPostExecute through the result field, not
         * through the task's String return value.
         */
        private MasterController controller = new MasterController();
        private int result;
        private boolean problemi;

        public GetBonusMaster() { }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            problemi = false;
        }

        @Override
        protected String doInBackground(String... args) {
            try
            {
                result = controller.getBonusMaster();
            }
            catch (Exception e)
            {
                // doInBackground runs off the UI thread, so the dialog is posted with
                // runOnUiThread; problemi then keeps onPostExecute from touching the badge.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlertErrore(Html.fromHtml(getString(R.string.connessioneErrore)).toString());
                    }
                });

                problemi = true;
            }

            return "OK";
        }

        @Override
        protected void onPostExecute(String result1) {
            if (!problemi)
            {
                // A value of 2 or less hides the badge. Above that, DeiduitUtil.isBetween picks
                // silver for the 3 to 6 range and gold for 7 to 9, and any value matching neither
                // check gets platinum.
                if (result>2)
                {
                    if (DeiduitUtil.isBetween(result, 3, 6))
                    {
                        lblUtenteMaster.setText(Html.fromHtml(getString(R.string.masterSilver)));
                        // Colours are ARGB ints with full alpha in the top byte.
                        lblUtenteMaster.setBackgroundColor(0xffc0c0c0);
                    }
                    else
                    if (DeiduitUtil.isBetween(result,7,9))
                    {
                        lblUtenteMaster.setText(Html.fromHtml(getString(R.string.masterGold)));
                        lblUtenteMaster.setBackgroundColor(0xffaf9751);
                    }
                    else
                    {
                        lblUtenteMaster.setText(Html.fromHtml(getString(R.string.masterPlatinum)));
                        lblUtenteMaster.setBackgroundColor(0xffe5e4e2);
                    }
                }
                else lblUtenteMaster.setVisibility(View.INVISIBLE);
            }
        }
    }

    private class LoadMoreListView extends AsyncTask<String, String, String>
    {
        private ArrayList<HashMap<String, String>> result = new ArrayList<>();
        private String ricercaUtentiTxt;

        @Override
        protected void onPreExecute() {
            loadingMore = true;
            // The query text is read here, on the UI thread, because doInBackground must not touch
            // views.
            ricercaUtentiTxt = ricercaUtenti.getText().toString();
        }

        @Override
        protected String doInBackground(String... args) {
            ChatController controller = new ChatController();
            try
            {
                // An empty query skips the network, leaving result as the empty list, so
                // displayDati clears the rows and removes the footer.
                if (ricercaUtentiTxt.length()>0) result = controller.getRicercaUtenti(DaGame.userid, ricercaUtentiTxt, DaGame.username);
            }
            catch (Exception e)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlertErrore(Html.fromHtml(getString(R.string.connessioneErrore)).toString());
                    }
                });

                // When the query throws, result keeps its initial empty list, so onPostExecute
                // still runs and clears the displayed rows.
                loadingMore = false;
            }

            return "OK";
        }
        @Override
        protected void onPostExecute(String result1) {
            displayDati(result);

            // Each task instance runs once, so the list is dropped after being shown.
            result = null;
        }
    }

    /**
     * Builds a titleless custom dialog on a transparent background that holds the given message
     * and a single OK button that dismisses it.
     */
    public void showAlertErrore(String messaggioErr)
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_errore);

        // set values for custom dialog components - text and button
        ((TextView)dialog.findViewById(R.id.titolo)).setText(getString(R.string.alertAttenzione));
        ((TextView)dialog.findViewById(R.id.messaggio)).setText(messaggioErr);
        // Not cancelable, so back and outside touches do not close it by themselves; the key
        // listener below handles back explicitly.
        dialog.setCancelable(false);

        TextView scelta = (TextView)dialog.findViewById(R.id.dialogButtonOK);

        scelta.setText("OK");
        scelta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The listener returns true for every key, so all keys are consumed while the
                // dialog is open, and only back dismisses it.
                if( keyCode == KeyEvent.KEYCODE_BACK )
                    dialog.dismiss();

                return true;
            }
        });

        dialog.show();
        DeiduitUtil.setFullScreen(dialog, this, 90, 50);
    }
}
