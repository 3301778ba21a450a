/*
 * Lists the single challenges open to the logged-in user and starts one when a row is tapped.
 * onCreate shows a loading footer and starts LoadMoreListView. That task fetches rows through
 * SfidaController off the main thread, and displayDati then fills the adapter or shows an error
 * dialog. The loadingMore and stopLoading flags are shared by the scroll listener, the task and
 * displayDati, and they keep a second fetch from starting. A tap reads the row's "minino" value
 * into DaGame and derives the win and loss points before opening the categories screen.
 */
package com.nornero.deiduit.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nornero.deiduit.R;
import com.nornero.deiduit.adapters.SfidaSingolaListAdapter;
import com.nornero.deiduit.controllers.SfidaController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class SfidaSingolaActivity extends Activity {

    private ListView list;
    private View loadMoreView;
    private SfidaSingolaListAdapter adapter;
    /**
     * loadingMore is true while a fetch runs. stopLoading becomes true after the first fetch ends,
     * whether it succeeded or failed, and from then on scrolling never starts another.
     */
    private boolean loadingMore = false;
    private boolean stopLoading = false;

    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sfidasingola);

        // A user id of zero or less logs out and returns to the splash screen; the list and
        // listeners are never set up.
        if (DaGame.userid <= 0 ) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            LoginManager.getInstance().logOut();
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
        }
        else {

            TextView lblTitolo = (TextView) findViewById(R.id.lblTitolo);
            lblTitolo.setText(Html.fromHtml(getString(R.string.sfidaSingolaLblTitolo)));

            TextView istruzioni = (TextView) findViewById(R.id.istruzioni);
            istruzioni.setText(getString(R.string.sfidaSingolaLblIstruzioni));

            list = (ListView)findViewById(R.id.list);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loadMoreView = inflater.inflate(R.layout.row_load_more, null, false);

            // The footer is added before setAdapter because older Android versions accept a footer
            // only before an adapter is set.
            list.addFooterView(loadMoreView);

            ArrayList<HashMap<String, String>> values = new ArrayList<>();
            adapter = new SfidaSingolaListAdapter(SfidaSingolaActivity.this, values);
            list.setAdapter(adapter);

            list.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last visible row is the last row; with only the footer, 0 + 1
                    // == 1. execute() runs onPreExecute at once on the main thread, so the fetch
                    // started below has already set loadingMore and no second task starts on the
                    // first layout.
                    if (((firstVisibleItem + visibleItemCount) == totalItemCount) && !loadingMore && !stopLoading) {
                        new LoadMoreListView().execute();
                    }
                }
            });

            loadingMore = false;
            new LoadMoreListView().execute();

            addListeners();

            //Quanti punti guadagno in caso di vincita
            DaGame.puntiVit = 0;

        }
    }

    public void addListeners() {

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View itemClicked, int position, long ind) {

                // The row value under the key "minino" is parsed as a long. A missing key gives
                // null, and parseLong then throws NumberFormatException.
                DaGame.minimo = Long.parseLong((String)((HashMap) arg0.getItemAtPosition(position)).get("minino"));
                // Integer division rounds down. minimo 1000 gives 3000/500 = 6 points, and minimo
                // 100 gives 300/500 = 0.
                DaGame.puntiVit = (DaGame.minimo*3)/500; //0,6% dei punti che sono in palio
                // Loss points are 30 minus the win points, so minimo 1000 gives 24.
                DaGame.puntiSconf = 30 - DaGame.puntiVit;

                DaGame.backCategoria = "sfidaSingola";
                startActivity(new Intent(SfidaSingolaActivity.this, CategorieActivity.class));

                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }
        });
    }

    private void back() {
        // Back returns to the mode choice screen.
        startActivity(new Intent(SfidaSingolaActivity.this, ScegliActivity.class));
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class LoadMoreListView extends AsyncTask<String, String, String> {

        /**
         * Holds the fetched rows. It stays null if the fetch throws one of the caught exceptions,
         * and displayDati treats that like an empty list.
         */
        private ArrayList<HashMap<String, String>> result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingMore = true;
        }

        @Override
        protected String doInBackground(String... arg0) {

            long utente = DaGame.userid;
            SfidaController sc = new SfidaController();

            try {
                result = sc.getSfidaSingola(utente);
            } catch (UnsupportedEncodingException | ClientProtocolException e) {
                // A caught failure only clears loadingMore; "OK" is still returned, so
                // onPostExecute runs either way.
                loadingMore = false;
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                loadingMore = false;
            }

            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            // Once the user has left or the screen is gone, there is no window for the error dialog.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // this.result is the row list field, not the String parameter, which is always "OK".
            displayDati(this.result);
        }
    }

    private void displayDati(ArrayList<HashMap<String, String>> values) {

        // An empty list from the server shows the same connection error as a failed fetch, and it
        // also stops any further load.
        if (values == null || values.size() == 0) {
            stopLoading = true;
            list.removeFooterView(loadMoreView);

            showAlertErrore( getString(R.string.connessioneErrore) );

        }
        else {

            for (int i = 0; i < values.size(); i++) {
                adapter.add(values.get(i));
            }

            // After success, stopLoading is also set, so the list is filled by one fetch only.
            list.removeFooterView(loadMoreView);
            loadingMore = false;
            stopLoading = true;
            adapter.notifyDataSetChanged();
        }
    }

    public void showAlertErrore(String messaggio) {

        final Dialog dialog = new Dialog(SfidaSingolaActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.setContentView(R.layout.alert_errore);

        TextView titolo =(TextView)dialog.findViewById(R.id.titolo);
        titolo.setText(getString(R.string.alertAttenzione));
        TextView text = (TextView)dialog.findViewById(R.id.messaggio);
        text.setText(messaggio);

        // Not cancelable by a touch outside; only OK or the Back key, through the key listener
        // below, close it.
        dialog.setCancelable(false);

        TextView ok = (TextView) dialog.findViewById(R.id.dialogButtonOK);
        ok.setText(getString(R.string.alertBtnOk));
        ok.setTransformationMethod(null);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                // Back closes the dialog. Returning true consumes every key, so no other key acts
                // while the dialog is open.
                if  (keyCode  == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return true;
            }
        });

        dialog.show();
        DeiduitUtil.setFullScreen(dialog, SfidaSingolaActivity.this, 90, 50);
    }
}
