/*
 * Runs the profile screen, whose three pages in a ViewFlipper show account details, avatars and
 * blocked users, with a navigation drawer and a logout dialog. onCreate sends the user to the
 * splash screen when no user id is set; otherwise it fills the form from the "info" intent extra
 * and then calls addListener, which wires every tap. The tabs and buttons start AsyncTask
 * subclasses that call ProfiloController or HomeController off the main thread, record failures in
 * a problemi flag, and show the result or an alert in onPostExecute. Shared state moves through
 * static DaGame fields and through idAltroUtente, which holds the user chosen for unblocking.
 */
package com.nornero.deiduit.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nornero.deiduit.R;
import com.nornero.deiduit.adapters.AvatarListAdapter;
import com.nornero.deiduit.adapters.UtentiBloccatiListAdapter;
import com.nornero.deiduit.controllers.HomeController;
import com.nornero.deiduit.controllers.ProfiloController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.InfoUtenteDTO;
import com.nornero.deiduit.model.UtenteDTO;
import com.nornero.deiduit.utils.DatiSessione;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Schermata di gestione delle informazioni personali, dell'avatar, dei blocchi
 * attivi.
 */

public class ProfiloActivity extends AppCompatActivity implements
        FragmentDrawer.FragmentDrawerListener {
    // Oggetti da layout
    private ViewFlipper viewFlipper;
    /**
     * The three tab selectors; tapping one switches the flipper to child 0, 1 or 2 and updates the
     * toolbar title.
     */
    private LinearLayout lblProfilo;
    private LinearLayout lblAvatar;
    private LinearLayout lblBlocco;
    private LinearLayout layViewPassword;
    private ImageView eye;
    /**
     * Footer row appended to the avatar list while avatars load; displayDati and the avatar task
     * remove it after a fetch, whatever the outcome.
     */
    private View loadMoreViewGenerale;

    private TextView exitButton;
    private TextView updateInfo;
    private TextView disabilitaRivincita;
    private ListView lisAvatar;
    private EditText username;
    private EditText email;
    private EditText newPassword;
    private TextView titolo;
    /**
     * Account data passed in by the calling screen; onCreate reads its username and email once to
     * prefill the form.
     */
    private InfoUtenteDTO infoUtente;
    private ArrayList<HashMap<String, String>> itemAvatar;
    private AvatarListAdapter adapter;
    /**
     * Its item click listener opens the unblock menu, and AttemptGetElencoBloccati replaces its
     * adapter after each successful fetch.
     */
    private ListView listUtentiBloccati = null;
    private List<UtenteDTO> utentiBloccati;
    /**
     * Id of the blocked user last tapped in listUtentiBloccati; AttemptSbloccaUtente reads it, so
     * it must be set before the confirmation's "yes" is pressed.
     */
    private long idAltroUtente = 0;

    // Ausiliari
    private boolean loadingMore = false;
    /**
     * Index of the flipper page on screen; the tab listeners compare against it so that tapping
     * the current tab neither reloads nor re-animates.
     */
    private int displayedChild;
    /**
     * Set to true by displayDati when an avatar fetch returns no rows.
     */
    private boolean stopLoading = false;
    /**
     * Toggled by the eye button; when true, the next tap masks the new password field, and when
     * false, the next tap makes it visible.
     */
    public boolean showPwd = true;

    private Toolbar mToolbar;
    private FragmentDrawer drawerFragment;

    /**
     * Receives Facebook login results that onActivityResult forwards to it.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // inizializzo Facebook per l'utilizzo
        super.onCreate(savedInstanceState);
        // The SDK is initialised before any Facebook class, including the CallbackManager below,
        // is used.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        // stampo KEY HASH
        try {
            // For each certificate that signed the app, logs the Base64 of its SHA digest under
            // the tag "KeyHash:"; a missing package or digest algorithm only prints a stack trace,
            // and creation continues.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.nornero.deiduit", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        callbackManager = CallbackManager.Factory.create();

        // The layout has to be set before any findViewById call below, or every lookup would
        // return null.
        setContentView(R.layout.activity_profilo);
        // Prevenzione crash
        if (DaGame.userid <= 0) {
            // Without a user id the screen cannot work, so the Facebook session is closed and the
            // app goes back to the splash screen; none of the views or listeners below are set up
            // in this case.
            FacebookSdk.sdkInitialize(getApplicationContext());
            LoginManager.getInstance().logOut();
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
        } else {

            viewFlipper = (ViewFlipper) findViewById(R.id.flipperProfilo);
            layViewPassword = (LinearLayout) findViewById(R.id.layViewPassword);
            eye = (ImageView) findViewById(R.id.eye);
            lblProfilo = (LinearLayout) findViewById(R.id.lblProfilo);
            lblAvatar = (LinearLayout) findViewById(R.id.lblAvatar);
            lblBlocco = (LinearLayout) findViewById(R.id.lblBlocchi);

            lisAvatar = (ListView) findViewById(R.id.lisAvatar);
            itemAvatar = new ArrayList<HashMap<String, String>>();

            // The adapter is bound to the list created just above, and displayDati adds avatar
            // rows through this adapter.
            adapter = new AvatarListAdapter(ProfiloActivity.this, itemAvatar);

            // Inflate footer
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loadMoreViewGenerale = inflater.inflate(R.layout.row_load_more, null,
                    false);

            // The footer is added before setAdapter, which older Android versions require for
            // footer views.
            lisAvatar.addFooterView(loadMoreViewGenerale);
            lisAvatar.setAdapter(adapter);

            itemAvatar = new ArrayList<HashMap<String, String>>();
            loadingMore = false;
            listUtentiBloccati = (ListView) findViewById(R.id.listProfUtentiBloccati);
            titolo = (TextView) findViewById(R.id.toolbar_title);
            titolo.setText(Html.fromHtml(getString(R.string.profLblInfo)));
            viewFlipper.setInAnimation(this, R.anim.in_from_left);
            viewFlipper.setOutAnimation(this, R.anim.out_to_right);
            // Taken from the flipper so that the first tap on the page already showing is ignored.
            displayedChild = viewFlipper.getDisplayedChild();

            // Imposto la maschera della form
            username = (EditText) findViewById(R.id.txtProfUsername);
            username.setHint(Html.fromHtml(getString(R.string.regLblUsername)));
            // Imposto a 15 il numero massimo di caratteri dello username
            InputFilter[] FilterArray = new InputFilter[1];
            // A single LengthFilter replaces any filters set in the layout and caps the username
            // at 15 characters; extra typed or pasted characters are dropped.
            FilterArray[0] = new InputFilter.LengthFilter(15);
            username.setFilters(FilterArray);
            email = (EditText) findViewById(R.id.txtProfEmail);
            email.setHint(Html.fromHtml(getString(R.string.profLblMail)));
            updateInfo = (TextView) findViewById(R.id.btnProfUpdateInfo);
            updateInfo.setText(getString(R.string.profLblBtnAggiornaInfo));
            updateInfo.setTransformationMethod(null);
            disabilitaRivincita = (TextView) findViewById(R.id.disabilitaRivincita);
            // The button offers the opposite of the current setting: with rivincita equal to 1 it
            // shows the "disable" text, otherwise the "enable" text.
            if (DaGame.rivincita == 1) {
                disabilitaRivincita
                        .setText(getString(R.string.profDisabilitaRivincita));
            } else {
                disabilitaRivincita.setText(getString(R.string.profAbilitaRivincita));
            }
            disabilitaRivincita.setTransformationMethod(null);

            // ricevo Informazioni del giocatore da Intent.
            Intent intent = getIntent();

            // The caller has to supply an InfoUtenteDTO under "info"; its username is read right
            // away, with no null check on the extra.
            infoUtente = (InfoUtenteDTO) intent.getSerializableExtra("info");

            username.setText(infoUtente.getUsername());
            // A null or empty email leaves the field empty, so the hint stays visible.
            if (infoUtente.getEmail() != null) {
                if (!infoUtente.getEmail().equals("")) {
                    email.setText(infoUtente.getEmail());
                }
            }

            exitButton = (TextView) findViewById(R.id.btnLogout);
            exitButton.setHint(Html.fromHtml(getString(R.string.profLblLogout)));
            exitButton.setTransformationMethod(null);
            newPassword = (EditText) findViewById(R.id.txtProfUpdatePassword);
            newPassword.setHint(Html.fromHtml(getString(R.string.profLblNuovaPassword)));
            // Called only after every field it uses has been assigned, since its listeners,
            // including the one on listUtentiBloccati, capture these views.
            addListener();

            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // set up the drawer
            drawerFragment = (FragmentDrawer) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_navigation_drawer);
            // Links the drawer fragment to the DrawerLayout and the toolbar; onDrawerItemSelected
            // then receives the chosen position through the listener set on the next line.
            drawerFragment.setUp(R.id.fragment_navigation_drawer,
                    (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
            drawerFragment.setDrawerListener(this);
            // The action bar title is cleared because the screen title is shown in the custom
            // toolbar_title TextView that the tabs update.
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item is handled here; every item, help included, is still passed on to the
        // superclass.
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.imgHomeHelp) {
            // Records this class so the help screen knows where it was opened from; this screen
            // then finishes.
            DaGame.classeHelp = ProfiloActivity.class;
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
     * Maps drawer positions 0 to 8 to screens and finishes this one after each start; any other
     * position does nothing.
     */
    private void displayView(int position) {
        switch (position) {
            case 0:
                // Home
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
                finish();
                break;
            case 1:
                // Opponent search is limited once the free threshold is passed. For example, with
                // giocate 101, sogliaSfideGratis 100, sfideComprate 0 and viteinfinite 0, the
                // over-limit alert appears and this screen stays open; a purchased challenge or
                // unlimited lives lets the screen open.
                if (DaGame.giocate > DaGame.sogliaSfideGratis) {
                    if (DaGame.sfideComprate <= 0 && DaGame.viteinfinite == 0) {
                        DeiduitUtil.showAlertOver100Sfide(this);

                    } else {
                        DaGame.backCategoria = "avversari";
                        startActivity(new Intent(this, AvversariActivity.class));
                        overridePendingTransition(R.anim.in_from_left,
                                R.anim.out_to_right);
                        finish();
                    }
                } else {
                    DaGame.backCategoria = "avversari";
                    startActivity(new Intent(this, AvversariActivity.class));
                    overridePendingTransition(R.anim.in_from_left,
                            R.anim.out_to_right);
                    finish();
                }

                break;
            case 2:
                // Sfide
                startActivity(new Intent(this, SfideActivity.class));
                overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
                finish();
                break;
            case 3:
                // Tornei
                startActivity(new Intent(this, TorneiActivity.class));
                overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
                finish();
                break;
            case 4:
                // Classifica
                startActivity(new Intent(this, ClassificaActivity.class));
                overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
                finish();
                break;
            case 5:
                // Obiettivi
                startActivity(new Intent(this, ObiettiviActivity.class));
                overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
                finish();
                break;
            case 6:
                // Conversazioni
                startActivity(new Intent(this, ChatActivity.class));
                overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
                finish();
                break;
            case 7:
                // Inizia conversazione
                startActivity(new Intent(this,
                        RicercaUtentiChatActivity.class));
                overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
                finish();
                break;
            case 8:
                // Negozio
                startActivity(new Intent(this, NegozioActivity.class));
                overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
                finish();
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always leads to the home screen rather than to the previous activity on the stack.
        back();
    }

    /**
     * Gestisce il pulsante "Indietro" tornando alla schermata principale
     */
    private void back() {
        // Starts MainActivity with the left-to-right animation and then finishes, so this profile
        // screen leaves the stack.
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        finish();

    }

    /**
     * Aggiunge i listener
     */
    private void addListener() {

        layViewPassword.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Each input-type change resets the cursor, so the selection is moved back to the
                // end of the text after the switch.
                if (showPwd) {
                    newPassword.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    newPassword.setSelection(newPassword.getText().length());
                    showPwd = false;
                    eye.setImageResource(R.drawable.eye_disattiva);
                } else {
                    newPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    newPassword.setSelection(newPassword.getText().length());
                    showPwd = true;
                    eye.setImageResource(R.drawable.eye);
                }

            }
        });

        // Logout asks for confirmation first; exit builds the dialog and does the sign-out only if
        // the user answers yes.
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                exit(getString(R.string.alertAttenzione),
                        getString(R.string.homeLblUscire), R.layout.alert_scelta);
            }
        });

        // Listener dei selettori delle varie schede

        lblProfilo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Guard against reselecting the current page: the flipper is switched only when
                // another page is on screen.
                if (displayedChild != 0) {
                    titolo.setText(Html.fromHtml(getString(R.string.profLblInfo)));
                    viewFlipper.setDisplayedChild(0);
                    displayedChild = 0;
                }
            }
        });

        lblAvatar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The avatar list is fetched again every time this tab is entered from another
                // one, because the task clears the adapter first.
                if (displayedChild != 1) {
                    titolo.setText(Html.fromHtml(getString(R.string.profLblAvatar)));
                    viewFlipper.setDisplayedChild(1);
                    displayedChild = 1;
                    AttemptGetElencoAvatar task = new AttemptGetElencoAvatar();
                    task.execute();
                }
            }
        });

        lblBlocco.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The blocked-user list is reloaded each time this tab is entered, so unblocks
                // made elsewhere show up.
                if (displayedChild != 2) {
                    titolo.setText(Html.fromHtml(getString(R.string.profElencoBloccati)));
                    viewFlipper.setDisplayedChild(2);
                    displayedChild = 2;
                    // task per recuperare elenco utenti da sbloccare
                    new AttemptGetElencoBloccati().execute();
                }
            }
        });

        updateInfo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new task is created for each tap, since an AsyncTask instance can run only
                // once; validation happens in its onPreExecute.
                AttemptAggiornaInfoUtente updateClicked = new AttemptAggiornaInfoUtente();
                updateClicked.execute();

            }
        });

        disabilitaRivincita.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setto valore opposto a quello presente.
                int valore = DaGame.rivincita == 1 ? 0 : 1;
                // The new value is only sent to the server here, and the label is refreshed when
                // the task ends.
                new AggiornaRivincita(valore).execute();
            }

        });

        // One-entry menu shown when a blocked user is tapped; its only choice, index 0, leads to
        // the unblock confirmation.
        String[] context_menu = new String[1];
        context_menu[0] = Html.fromHtml(getString(R.string.convOpzioneMenu5)).toString();

        ArrayAdapter<String> res_adapt = new ArrayAdapter<String>(
                ProfiloActivity.this, R.layout.menu_oggetto, context_menu);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                ProfiloActivity.this, R.style.PauseDialog);

        // Handles the menu choice; for index 0 it builds a yes/no dialog whose "yes" starts
        // AttemptSbloccaUtente for idAltroUtente.
        DialogInterface.OnClickListener res_listen = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0:

                        // Allertare se voglio sbloccare
                        final Dialog dialog1 = new Dialog(ProfiloActivity.this);
                        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog1.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT));
                        dialog1.setContentView(R.layout.alert_scelta);
                        TextView te = (TextView) dialog1.findViewById(R.id.titolo);
                        te.setText(getString(R.string.alertAttenzione));
                        TextView tem = (TextView) dialog1
                                .findViewById(R.id.messaggio);
                        tem.setText(getString(R.string.convLblVuoiSbloccare));
                        // Not cancelable, so the dialog closes only through one of its two
                        // buttons.
                        dialog1.setCancelable(false);
                        TextView tey = (TextView) dialog1
                                .findViewById(R.id.dialogButtonSi);
                        tey.setText(Html.fromHtml(getString(R.string.alertBtnSi)));
                        tey.setTransformationMethod(null);
                        TextView ten = (TextView) dialog1
                                .findViewById(R.id.dialogButtonNo);
                        ten.setText(Html.fromHtml(getString(R.string.alertBtnNo)));
                        ten.setTransformationMethod(null);

                        tey.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The unblock task reads idAltroUtente when it runs, so the user
                                // chosen in the list is the one unblocked.
                                new AttemptSbloccaUtente().execute();
                                dialog1.dismiss();

                            }
                        });
                        ten.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                dialog1.dismiss();
                            }
                        });
                        dialog1.show();
                        DeiduitUtil.setFullScreen(dialog1, ProfiloActivity.this, 90,
                                50);
                        break;
                }
            }
        };

        builder.setAdapter(res_adapt, res_listen);
        // The menu dialog is built once and shown again on each list tap, rather than being
        // recreated every time.
        final AlertDialog dialog = builder.create();

        listUtentiBloccati.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // The dialog is shown before idAltroUtente is set, but the id is only read later,
                // after the user confirms.
                dialog.show();
                idAltroUtente = ((UtenteDTO) listUtentiBloccati
                        .getItemAtPosition(arg2)).getId();

            }
        });

    }

    /**
     * Riceve i dati ritornati da facebook login
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding to the CallbackManager lets the Facebook SDK deliver login results started
        // from this activity.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Istanzia un dialog con scritte personalizzabili (titolo, messaggio,
     * layout). Serve come alert di uscita (logout)
     */

    private void exit(String titolo, String messaggio, int layout) {
        // The dialog takes its title, message and layout from the arguments; the layout must
        // contain the titolo, messaggio, dialogButtonSi and dialogButtonNo views, or the lookups
        // below fail.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(layout);

        final TextView textTitolo = (TextView) dialog.findViewById(R.id.titolo);
        textTitolo.setText(Html.fromHtml(titolo));

        final TextView textMessaggio = (TextView) dialog.findViewById(R.id.messaggio);
        textMessaggio.setText(Html.fromHtml(messaggio));

        dialog.setCancelable(false);
        final TextView textSi = (TextView) dialog.findViewById(R.id.dialogButtonSi);
        textSi.setText(Html.fromHtml(getString(R.string.alertBtnSi)));
        textSi.setTransformationMethod(null);

        final TextView textNo = (TextView) dialog.findViewById(R.id.dialogButtonNo);
        textNo.setText(Html.fromHtml(getString(R.string.alertBtnNo)));
        textNo.setTransformationMethod(null);

        textSi.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {

                // Confirming logout removes the stored id, username, password and Facebook id from
                // the private preferences, so the next start does not sign the user in again.
                SharedPreferences prefs = getSharedPreferences(DatiSessione.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(DatiSessione.KEY_ID);
                editor.remove(DatiSessione.KEY_USERNAME);
                editor.remove(DatiSessione.KEY_PASSWORD);
                editor.remove(DatiSessione.KEY_FACEBOOKID);
                // apply writes the removals in the background without blocking the click handler.
                editor.apply();
                LoginManager.getInstance().logOut();
                startActivity(new Intent(ProfiloActivity.this, LoginActivity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                // Finishing removes this screen, so back from the login screen cannot return to a
                // signed-out profile.
                finish();

                dialog.dismiss();
            }
        });

        textNo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        dialog.show();

        DeiduitUtil.setFullScreen(dialog, ProfiloActivity.this, 90, 50);

    }

    /**
     * Aggiunge i dati nella tabella dell'avatar
     */
    private void displayDati(ArrayList<HashMap<String, String>> array) {
        // An empty batch marks the end of the data through stopLoading; a non-empty one is
        // appended row by row and the list is refreshed once at the end.
        if (array.size() == 0) {
            stopLoading = true;

        } else {
            for (int i = 0; i < array.size(); i++) {
                adapter.add(array.get(i));
            }
            adapter.notifyDataSetChanged();
            loadingMore = false;
        }

        // The loading footer is removed in both branches once the fetch has been handled.
        lisAvatar.removeFooterView(loadMoreViewGenerale);

    }

    /**
     * Task per aggiornare le impostazioni
     */
    class AggiornaRivincita extends AsyncTask<String, String, String> {
        /**
         * Sends the new rematch setting for DaGame.userid and then updates the button label;
         * valore is fixed when the task is built.
         */
        private ProgressDialog pDialog;
        private ProfiloController controller;
        private int valore;
        private Boolean result = false;
        private boolean problemi;

        public AggiornaRivincita(int valore) {
            this.valore = valore;
            controller = new ProfiloController();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            problemi = false;
            pDialog = new ProgressDialog(ProfiloActivity.this);
            pDialog.setMessage(Html.fromHtml(getString(R.string.operazioneInCorso)));
            pDialog.setIndeterminate(false);
            // The progress dialog can be cancelled with back, but that does not stop the network
            // call.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(final String... args) {
            try {
                // Only protocol and timeout exceptions are turned into problemi; result keeps
                // false if the call does not return.
                result = controller.aggiornaRivincita(DaGame.userid, valore);

            } catch (org.apache.http.client.ClientProtocolException e) {
                problemi = true;
            } catch (SocketTimeoutException | ConnectTimeoutException e1) {
                problemi = true;
            }
            // The returned string is not used; onPostExecute relies only on the task's fields.
            return "OK";
        }

        protected void onPostExecute(final String file_url) {
            pDialog.dismiss();
            // On a network or protocol failure, as on a false result, the label keeps its old
            // text and an error alert appears.
            if (!problemi) {
                // On success the label is rebuilt from DaGame.rivincita as it stands after the
                // call; this task itself never writes that field.
                if (!result) {
                    showAlertErrore(getString(R.string.connessioneErrore));
                } else {
                    if (DaGame.rivincita == 1) {
                        disabilitaRivincita
                                .setText(getString(R.string.profDisabilitaRivincita));
                    } else {
                        disabilitaRivincita
                                .setText(getString(R.string.profAbilitaRivincita));
                    }
                }
            } else {
                showAlertErrore(getString(R.string.connessioneErrore));
            }
        }

    }

    /**
     * Shows a one-button error dialog with a fixed title and the given message; it is not
     * cancelable, so only OK or back closes it.
     */
    public void showAlertErrore(String msg) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_errore);

        final TextView textTitolo = (TextView) dialog.findViewById(R.id.titolo);
        textTitolo.setText(getString(R.string.alertAttenzione));

        final TextView textMessaggio = (TextView) dialog.findViewById(R.id.messaggio);
        textMessaggio.setText(msg);

        dialog.setCancelable(false);
        final TextView textOk = (TextView) dialog.findViewById(R.id.dialogButtonOK);
        textOk.setText(getString(R.string.alertBtnOk));
        textOk.setTransformationMethod(null);

        textOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the dialog, and because the listener returns true for every key, no
                // key event reaches the activity while it is open.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return true;
            }
        });

        dialog.show();

        DeiduitUtil.setFullScreen(dialog, ProfiloActivity.this, 90, 50);
    }

    /**
     * Same dialog as showAlertErrore but with the alert_ok layout; it is used for successful
     * updates.
     */
    public void showAlertOk(String msg) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_ok);

        final TextView textTitolo = (TextView) dialog.findViewById(R.id.titolo);
        textTitolo.setText(getString(R.string.alertAttenzione));

        final TextView textMessaggio = (TextView) dialog.findViewById(R.id.messaggio);
        textMessaggio.setText(msg);

        dialog.setCancelable(false);
        final TextView textOk = (TextView) dialog.findViewById(R.id.dialogButtonOK);
        textOk.setText(getString(R.string.alertBtnOk));
        textOk.setTransformationMethod(null);

        textOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // chiude il dialog con pressione di "INDIETRO"
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return true;
            }
        });

        dialog.show();

        DeiduitUtil.setFullScreen(dialog, ProfiloActivity.this, 90, 50);
    }

    /**
     * Task recuperare l'elenco di avatar
     */
    class AttemptGetElencoAvatar extends AsyncTask<String, String, String> {
        /**
         * Loads the full avatar list and passes it to displayDati; it is started each time the
         * avatar tab is entered.
         */
        private ProfiloController controller;
        private boolean problemi;
        private ArrayList<HashMap<String, String>> result;

        public AttemptGetElencoAvatar() {
            controller = new ProfiloController();
        }

        @Override
        protected void onPreExecute() {
            // The adapter is cleared on the main thread before the fetch, so repeated visits do
            // not duplicate rows.
            adapter.clear();
            problemi = false;
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                result = controller.getElencoAvatar();

            } catch (UnsupportedEncodingException | org.apache.http.client.ClientProtocolException e) {
                problemi = true;
            } catch (SocketTimeoutException | ConnectTimeoutException e1) {
                problemi = true;
            }
            return "OK";
        }

        protected void onPostExecute(final String file_url) {
            // On failure the list stays empty, because onPreExecute already cleared it, the
            // loading footer is removed and an error alert appears.
            if (!problemi) {

                // result is set only when no exception was caught, so it is read only on this
                // branch.
                displayDati(result);
            } else {
                lisAvatar.removeFooterView(loadMoreViewGenerale);
                showAlertErrore(getString(R.string.connessioneErrore));
            }
        }
    }

    /**
     * Task per recuperare l'elenco degli utenti bloccati
     */
    class AttemptGetElencoBloccati extends AsyncTask<String, String, String> {
        /**
         * Fetches the users blocked by DaGame.userid into the activity field utentiBloccati and
         * shows them in a new adapter.
         */
        private ProfiloController controller;
        private boolean problemi;

        public AttemptGetElencoBloccati() {
            controller = new ProfiloController();
        }

        @Override
        protected void onPreExecute() {
            problemi = false;
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                // passo l'id del giocatore che ha lanciato richiesta di
                // recupero
                utentiBloccati = controller.getUtentiBloccati(DaGame.userid);

            } catch (UnsupportedEncodingException | org.apache.http.client.ClientProtocolException e) {
                problemi = true;
            } catch (SocketTimeoutException | ConnectTimeoutException e1) {
                problemi = true;
            }
            return "OK";
        }

        protected void onPostExecute(final String file_url) {
            if (!problemi) {
                // A new adapter replaces the old one each time, so the list shows exactly the
                // latest server response.
                UtentiBloccatiListAdapter bloccatiAdapter = new UtentiBloccatiListAdapter(
                        ProfiloActivity.this, utentiBloccati);
                listUtentiBloccati.setAdapter(bloccatiAdapter);
            } else {
                showAlertErrore(getString(R.string.connessioneErrore));
            }
        }
    }

    /**
     * Task per aggiornare le informazioni dell'utente
     */
    class AttemptAggiornaInfoUtente extends AsyncTask<String, String, String> {
        /**
         * Validates the form on the main thread, sends the update in the background and maps the
         * server's result code to an alert.
         */
        private ProfiloController controller;
        private ProgressDialog pDialog;
        private InfoUtenteDTO result;
        private InfoUtenteDTO dto;
        private boolean problemi;

        public AttemptAggiornaInfoUtente() {
            dto = new InfoUtenteDTO();
            result = null;
            controller = new ProfiloController();
        }

        @Override
        protected void onPreExecute() {
            problemi = false;
            super.onPreExecute();
            // CONTROLLO VALIDITA INFORMAZIONI

            String u = username.getText().toString();
            String e = email.getText().toString();
            String p = newPassword.getText().toString();
            // The check result is computed for every user but is applied only below, for accounts
            // without a Facebook id.
            String check = controller.checkInfoUtente(u, e, p);

            // Utente non Facebook: si applica l'esito della validazione
            if (DaGame.facebookId == null || DaGame.facebookId.equals("")) {

                // Only "000" builds the DTO and shows progress; "001", "002" and "004" cancel the
                // task and show the matching alert.
                switch (check) {
                    case "000":

                        pDialog = new ProgressDialog(ProfiloActivity.this);
                        pDialog.setMessage(Html
                                .fromHtml(getString(R.string.profInfoInCorso)));
                        pDialog.setIndeterminate(false);
                        pDialog.setCancelable(true);
                        pDialog.show();

                        dto.setId(DaGame.userid);
                        dto.setEmail(email.getText().toString());
                        // The sex field is always sent as "M", whatever the user.
                        dto.setSesso("M");
                        dto.setUsername(username.getText().toString());
                        dto.setPassword(newPassword.getText().toString());
                        break;
                    case "001":
                        // Cancelling inside onPreExecute keeps doInBackground from starting and
                        // onPostExecute from running, so the pDialog, never created on this path,
                        // is never dismissed.
                        cancel(true);
                        showAlertErrore(getString(R.string.profValorizzareCampi));
                        break;
                    case "002":
                        cancel(true);
                        showAlertErrore(getString(R.string.regMailNonValida));
                        break;
                    case "004":
                        cancel(true);
                        showAlertErrore(getString(R.string.regPasswordCorta));
                        break;
                }
            } // Else Facebook, nessuna validazione
            else {
                // Facebook accounts skip validation: the fields are sent as they are, even when
                // empty.
                pDialog = new ProgressDialog(ProfiloActivity.this);
                pDialog.setMessage(Html
                        .fromHtml(getString(R.string.profInfoInCorso)));
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(true);
                pDialog.show();

                dto.setId(DaGame.userid);
                dto.setEmail(email.getText().toString());
                dto.setSesso("M");
                dto.setUsername(username.getText().toString());
                dto.setPassword(newPassword.getText().toString());
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            // provo a richiedere l'aggiornamento al server

            try {
                // The update is sent for DaGame.userid together with a DTO that carries the same
                // id.
                result = controller.updateInfoUtente(DaGame.userid, dto);

            } catch (UnsupportedEncodingException
                    | org.apache.http.client.ClientProtocolException e) {
                problemi = true;
            } catch (SocketTimeoutException | ConnectTimeoutException e1) {
                problemi = true;

            }
            return "OK";
        }

        protected void onPostExecute(final String file_url) {

            pDialog.dismiss();
            if (!problemi) {

                // On "000" the new username becomes the session username. "004", "002" and "005"
                // map to the username-taken, email-taken and invalid-characters alerts; any other
                // code shows nothing.
                if (result.getCodice().equals("000")) {

                    DaGame.username = result.getUsername();
                    showAlertOk(getString(R.string.profiloAggiornamentoSuccesso));

                } else if (result.getCodice().equals("004")) {
                    showAlertErrore(getString(R.string.registrazioneUtentePresente));
                } else if (result.getCodice().equals("002")) {

                    showAlertErrore(getString(R.string.registrazioneMailPresente));
                } else if (result.getCodice().equals("005")) {

                    showAlertErrore(getString(R.string.regCaratteriNonValidi));
                }

            } else {
                showAlertErrore(getString(R.string.connessioneErrore));
            }

        }
    }

    /**
     * Task per sbloccare un utente
     */
    class AttemptSbloccaUtente extends AsyncTask<String, String, String> {
        /**
         * Asks HomeController to remove the block from DaGame.userid on idAltroUtente; on success
         * it reloads the blocked-user list.
         */
        private boolean unblocked;
        private HomeController controller;
        private boolean problemi;

        public AttemptSbloccaUtente() {
            controller = new HomeController();
        }

        @Override
        protected void onPreExecute() {
            problemi = false;
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                // idAltroUtente is read here on the background thread, as set by the last tap on
                // the list.
                unblocked = controller.eliminaBlocco(DaGame.userid, idAltroUtente);
            } catch (UnsupportedEncodingException | org.apache.http.client.ClientProtocolException e) {
                problemi = true;
            } catch (SocketTimeoutException | ConnectTimeoutException e1) {
                problemi = true;
            }
            return "OK";
        }

        protected void onPostExecute(String file_url) {
            if (!problemi) {
                if (unblocked) {
                    // A fresh fetch, not a local removal, updates the list, so it matches the
                    // server after the unblock.
                    AttemptGetElencoBloccati task = new AttemptGetElencoBloccati();
                    task.execute();
                } else {

                    // When the server refuses the unblock, a separate error dialog is built here;
                    // unlike showAlertErrore, it sets no key listener for back.
                    final Dialog dialog = new Dialog(ProfiloActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.alert_errore);

                    final TextView textTitolo = (TextView) dialog
                            .findViewById(R.id.titolo);
                    textTitolo.setText(getString(R.string.alertAttenzione));

                    final TextView textMessaggio = (TextView) dialog
                            .findViewById(R.id.messaggio);
                    textMessaggio
                            .setText(getString(R.string.convLblImpossibileSbloccare));

                    dialog.setCancelable(false);
                    final TextView textOk = (TextView) dialog
                            .findViewById(R.id.dialogButtonOK);
                    textOk.setText(getString(R.string.alertBtnOk));
                    textOk.setTransformationMethod(null);

                    textOk.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                        }
                    });

                    dialog.show();

                    DeiduitUtil.setFullScreen(dialog, ProfiloActivity.this, 90, 50);
                }
            } else {
                // Network or protocol failures use the shared connection-error alert, and the list
                // is left unchanged.
                showAlertErrore(getString(R.string.connessioneErrore));
            }
        }
    }

}
