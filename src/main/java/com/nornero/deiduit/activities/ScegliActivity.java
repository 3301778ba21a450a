/*
 * Lets a logged-in user pick one of three game modes: an opponent game, a single challenge, or a
 * tournament. Each label's click handler makes the same two checks, in this order. First,
 * DaGame.possoGiocare() must allow play. Second, the free-game limit must not be passed without
 * bought challenges or infinite lives. When both checks pass, the handler sets the shared DaGame
 * fields the next screen reads and opens it. When possoGiocare() is false, it shows a dialog with
 * the time of the next challenge and a choice to buy lives or wait. With no user id, the screen
 * logs out and returns to the splash screen without wiring any label.
 */
package com.nornero.deiduit.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nornero.deiduit.R;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ScegliActivity extends Activity {

    private TextView lblTorneo;
    private TextView lblSingola;
    private TextView lblAvversario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scegli);

        // A user id of zero or less counts as not logged in. The SDK is initialised before the
        // logout call because LoginManager uses it. The labels are never looked up or wired on
        // this path.
        if (DaGame.userid <= 0 ) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            LoginManager.getInstance().logOut();
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
        }
        else {

            lblAvversario = (TextView) findViewById(R.id.lblAvversario);
            // Clearing the transformation method removes any text transform, such as forced
            // capitals from a button style, so the label shows its string as written.
            lblAvversario.setTransformationMethod(null);

            lblSingola = (TextView) findViewById(R.id.lblSingola);
            lblSingola.setTransformationMethod(null);

            lblTorneo = (TextView) findViewById(R.id.lblTorneo);
            lblTorneo.setTransformationMethod(null);

            addListenerOnButton();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void addListenerOnButton() {

        lblAvversario.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                // When play is not allowed, this handler skips the next screen entirely and goes
                // to the next-challenge dialog in the else branch.
                if (DaGame.possoGiocare()) {
                    // All three conditions must hold to block the game. For example, with a
                    // threshold of 20 and giocate 21, one bought challenge or a nonzero
                    // viteinfinite still lets the game start.
                    if (DaGame.giocate > DaGame.sogliaSfideGratis && DaGame.sfideComprate <= 0 && DaGame.viteinfinite == 0) {
                        // backNegozio takes this screen's name here, as it does in the buy button
                        // below, before the alert is shown.
                        DaGame.backNegozio = "ScegliActivity";
                        DeiduitUtil.showAlertOver100Sfide(ScegliActivity.this);
                    } else {
                        // The opponent fields are shared statics, so they are reset to -1 and
                        // "---" here; otherwise an opponent from an earlier game would carry over.
                        DaGame.sfidaSingola = false;
                        DaGame.idAvversario = -1;
                        DaGame.usernameAvversario = "---";
                        // backCategoria tells the categories screen which mode it came from. The
                        // single-challenge label sets "sfidaSingola" instead.
                        DaGame.backCategoria = "home";
                        startActivity(new Intent(ScegliActivity.this, CategorieActivity.class));
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                        // This screen is closed rather than left beneath the categories screen.
                        finish();
                    }
                }
                else {

                    final String dataOraProssimaSfida;

                    // "HH.mm" gives a 24-hour time with a dot, such as 18.05.
                    final SimpleDateFormat sdfOra = new SimpleDateFormat("HH.mm");

                    // A known next-challenge time is shown as is. With none, the time is now plus
                    // 60 minutes, so 17.30 is shown as 18.30.
                    if (DaGame.nextSfida != null) {
                        dataOraProssimaSfida = sdfOra.format(DaGame.nextSfida);
                    }
                    else {
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.MINUTE, 60);
                        dataOraProssimaSfida = sdfOra.format(c.getTime());
                    }

                    final Dialog dialog = new Dialog(ScegliActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // A transparent window background lets only the custom layout's own shape
                    // show.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                    dialog.setContentView(R.layout.alert_compravite);

                    TextView titolo =(TextView)dialog.findViewById(R.id.titolo);
                    titolo.setText(getString(R.string.alertAttenzione));
                    TextView text = (TextView)dialog.findViewById(R.id.messaggio);
                    // The message is the lives-finished string, a space, then the formatted time.
                    text.setText(getString(R.string.homeLblViteFinite).concat(" ").concat(dataOraProssimaSfida));

                    // Not cancelable, so Back and touches outside do nothing; only the two buttons
                    // close the dialog.
                    dialog.setCancelable(false);
                    TextView buttonSi = (TextView) dialog.findViewById(R.id.dialogButtonSi);
                    buttonSi.setText(getString(R.string.compraVite));
                    buttonSi.setTransformationMethod(null);

                    // The shop opens on top of this screen, which is not finished, so it stays
                    // below the shop; the dialog is dismissed after the launch.
                    buttonSi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            DaGame.backNegozio = "ScegliActivity";
                            startActivity(new Intent(ScegliActivity.this, NegozioActivity.class));
                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                            dialog.dismiss();

                        }
                    });

                    TextView buttonNo = (TextView) dialog.findViewById(R.id.dialogButtonNo);
                    buttonNo.setText(getString(R.string.attendi));
                    buttonNo.setTransformationMethod(null);

                    // Wait only closes the dialog and leaves the user on this screen.
                    buttonNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    DeiduitUtil.setFullScreen(dialog, ScegliActivity.this, 90, 50);
                }
            }
        });

        // A single challenge sets sfidaSingola true and opens the list of single challenges. It
        // does not reset idAvversario or usernameAvversario.
        lblSingola.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (DaGame.possoGiocare()) {
                    if (DaGame.giocate > DaGame.sogliaSfideGratis && DaGame.sfideComprate <= 0 && DaGame.viteinfinite == 0) {
                        DaGame.backNegozio = "ScegliActivity";
                        DeiduitUtil.showAlertOver100Sfide(ScegliActivity.this);
                    } else {
                        // backCategoria is set to "sfidaSingola" both here and in
                        // SfidaSingolaActivity when an item is tapped.
                        DaGame.sfidaSingola = true;
                        DaGame.backCategoria = "sfidaSingola";
                        startActivity(new Intent(ScegliActivity.this, SfidaSingolaActivity.class));
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                        finish();
                    }
                }
                else {

                    // Same next-challenge dialog and buttons as in the opponent handler.
                    final String dataOraProssimaSfida;

                    final SimpleDateFormat sdfOra = new SimpleDateFormat("HH.mm");

                    if (DaGame.nextSfida != null) {
                        dataOraProssimaSfida = sdfOra.format(DaGame.nextSfida);
                    }
                    else {
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.MINUTE, 60);
                        dataOraProssimaSfida = sdfOra.format(c.getTime());
                    }

                    final Dialog dialog = new Dialog(ScegliActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                    dialog.setContentView(R.layout.alert_compravite);

                    TextView titolo =(TextView)dialog.findViewById(R.id.titolo);
                    titolo.setText(getString(R.string.alertAttenzione));
                    TextView text = (TextView)dialog.findViewById(R.id.messaggio);
                    text.setText(getString(R.string.homeLblViteFinite).concat(" ").concat(dataOraProssimaSfida));

                    dialog.setCancelable(false);
                    TextView buttonSi = (TextView) dialog.findViewById(R.id.dialogButtonSi);
                    buttonSi.setText(getString(R.string.compraVite));
                    buttonSi.setTransformationMethod(null);

                    buttonSi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            DaGame.backNegozio = "ScegliActivity";
                            startActivity(new Intent(ScegliActivity.this, NegozioActivity.class));
                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                            dialog.dismiss();

                        }
                    });

                    TextView buttonNo = (TextView) dialog.findViewById(R.id.dialogButtonNo);
                    buttonNo.setText(getString(R.string.attendi));
                    buttonNo.setTransformationMethod(null);

                    buttonNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    DeiduitUtil.setFullScreen(dialog, ScegliActivity.this, 90, 50);
                }
            }
        });

        // A tournament resets the same shared fields as the opponent label but opens the
        // tournament categories screen.
        lblTorneo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (DaGame.possoGiocare()) {
                    if (DaGame.giocate > DaGame.sogliaSfideGratis && DaGame.sfideComprate <= 0 && DaGame.viteinfinite == 0) {
                        DaGame.backNegozio = "ScegliActivity";
                        DeiduitUtil.showAlertOver100Sfide(ScegliActivity.this);
                    } else {
                        DaGame.sfidaSingola = false;
                        DaGame.idAvversario = -1;
                        DaGame.usernameAvversario = "---";
                        DaGame.backCategoria = "home";

                        startActivity(new Intent(ScegliActivity.this, CategorieTorneoActivity.class));

                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                        finish();
                    }
                }
                else {
                    // Same next-challenge dialog and buttons as in the opponent handler.
                    final String dataOraProssimaSfida;

                    final SimpleDateFormat sdfOra = new SimpleDateFormat("HH.mm");

                    if (DaGame.nextSfida != null) {
                        dataOraProssimaSfida = sdfOra.format(DaGame.nextSfida);
                    }
                    else {
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.MINUTE, 60);
                        dataOraProssimaSfida = sdfOra.format(c.getTime());
                    }

                    final Dialog dialog = new Dialog(ScegliActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                    dialog.setContentView(R.layout.alert_compravite);

                    TextView titolo =(TextView)dialog.findViewById(R.id.titolo);
                    titolo.setText(getString(R.string.alertAttenzione));
                    TextView text = (TextView)dialog.findViewById(R.id.messaggio);
                    text.setText(getString(R.string.homeLblViteFinite).concat(" ").concat(dataOraProssimaSfida));

                    dialog.setCancelable(false);
                    TextView buttonSi = (TextView) dialog.findViewById(R.id.dialogButtonSi);
                    buttonSi.setText(getString(R.string.compraVite));
                    buttonSi.setTransformationMethod(null);

                    buttonSi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            DaGame.backNegozio = "ScegliActivity";
                            startActivity(new Intent(ScegliActivity.this, NegozioActivity.class));
                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                            dialog.dismiss();

                        }
                    });

                    TextView buttonNo = (TextView) dialog.findViewById(R.id.dialogButtonNo);
                    buttonNo.setText(getString(R.string.attendi));
                    buttonNo.setTransformationMethod(null);

                    buttonNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    DeiduitUtil.setFullScreen(dialog, ScegliActivity.this, 90, 50);
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // Back opens the main screen explicitly and closes this one instead of relying on the back
        // stack.
        back();
    }

    private void back() {
        startActivity(new Intent(ScegliActivity.this, MainActivity.class));
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
