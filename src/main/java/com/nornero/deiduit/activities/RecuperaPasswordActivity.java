/*
 * Lets a user ask for a new password by username and email. Tapping invia runs
 * AttemptRecuperaPassword, which checks the email field, shows a progress dialog, calls
 * LoginController.recuperaPassword off the UI thread and maps the returned code to a message.
 * creaDialogRecuperaPassword then shows that message in a custom dialog; when the success layout
 * is used, its button copies the new password to the clipboard. The fields mex, alertLayout and
 * nuovaPassword carry the outcome from the task to the dialog.
 */
package com.nornero.deiduit.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nornero.deiduit.R;
import com.nornero.deiduit.controllers.LoginController;
import com.nornero.deiduit.model.UpdatePasswordResultDTO;
import com.nornero.deiduit.utils.DeiduitUtil;

public class RecuperaPasswordActivity  extends Activity {

    private EditText usernameRecupero;
    private EditText emailRecupero;
    private TextView invia;
    /**
     * Holds the HTML message for the next dialog, set in onPostExecute.
     */
    private String mex = "";
    /**
     * The layout resource for the next dialog; alert_ok marks success and switches the button to
     * copy mode.
     */
    private int alertLayout;
    /**
     * Holds the password returned with code "000" so the dialog button can copy it.
     */
    private String nuovaPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recuperopassword);

        usernameRecupero = (EditText) findViewById(R.id.username);
        emailRecupero = (EditText) findViewById(R.id.mail);
        invia = (TextView) findViewById(R.id.invia);

        addListenerOnButton();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }
    public void addListenerOnButton() {
        invia.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A new task is created for each tap, because an AsyncTask can run only once; its
                // field initializers read both inputs at that moment.
                new AttemptRecuperaPassword().execute();
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Neither finish nor super.onBackPressed is called, so this activity stays in the back
        // stack beneath LoginActivity.
        startActivity(new Intent(RecuperaPasswordActivity.this,LoginActivity.class));
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /*AlertDialog*/
    private void creaDialogRecuperaPassword(final Context contesto, String titolo, String messaggio, final int layoutId){
        final Dialog dialog;
        dialog = new Dialog(contesto);
        // The window has no title bar and a transparent background, so only the content of
        // layoutId shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(layoutId);
        TextView textViewTitolo = (TextView) dialog.findViewById(R.id.titolo);
        textViewTitolo.setText(titolo);
        TextView textViewMessaggio = (TextView) dialog.findViewById(R.id.messaggio);
        // The message is parsed as HTML so that the "<br> " added on success becomes a line break.
        textViewMessaggio.setText(Html.fromHtml(messaggio));
        // With cancelable off, the back key reaches the key listener below, which dismisses the
        // dialog itself.
        dialog.setCancelable(false);
        TextView dialogButtonSi = (TextView)dialog.findViewById(R.id.dialogButtonOK);
        if(layoutId == R.layout.alert_ok){
            // Clearing the transformation method (such as all-caps styling) makes the copy label
            // show as written.
            dialogButtonSi.setTransformationMethod(null);
            dialogButtonSi.setText(getString(R.string.recuperaPasswordCopia));
        }else {
            dialogButtonSi.setText(getString(R.string.alertBtnOk));
        }
        dialogButtonSi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the success layout the button copies nuovaPassword as plain text to the
                // primary clip and shows a toast before closing; on other layouts it only closes.
                if(layoutId == R.layout.alert_ok){
                    /*COPIA SU CLIPBOARD*/
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", nuovaPassword);
                    clipboard.setPrimaryClip(clip);
                    /*FINE COPIA SU CLIPBOARD*/
                    Toast toastMess = Toast.makeText(RecuperaPasswordActivity.this, Html.fromHtml(getString(R.string.recuperaPasswordCopia)), Toast.LENGTH_LONG);
                    toastMess.show();
                }
                dialog.dismiss();
            }
        });
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                // Returning true consumes every key event, so only back has any effect while the
                // dialog is open.
                return true;
            }
        });
        dialog.show();
        // Called after show(), so it resizes a dialog whose window is already displayed.
        DeiduitUtil.setFullScreen(dialog,RecuperaPasswordActivity.this,90,50);
    }
    /*FINE AlertDialog*/

    class AttemptRecuperaPassword extends AsyncTask<String, String, String> {
        private boolean problemi;
        private ProgressDialog pDialog;
        private UpdatePasswordResultDTO result = null;
        /**
         * These initializers run when the task is constructed on the UI thread, so the background
         * step never touches the EditText views.
         */
        private String usernameRec = usernameRecupero.getText().toString();
        private String emailRec = emailRecupero.getText().toString();
        private LoginController controller = new LoginController();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the email is required; an empty username still goes to the server.
            if(emailRec.length() == 0){
                final Dialog dialog;
                dialog = new Dialog(RecuperaPasswordActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(R.layout.alert_errore);
                TextView textViewTitolo = (TextView) dialog.findViewById(R.id.titolo);
                textViewTitolo.setText(getString(R.string.alertAttenzione));
                TextView textViewMessaggio = (TextView) dialog.findViewById(R.id.messaggio);
                textViewMessaggio.setText(getString(R.string.campiMancanti));
                dialog.setCancelable(false);
                TextView dialogButtonSi = (TextView)dialog.findViewById(R.id.dialogButtonOK);
                dialogButtonSi.setText(getString(R.string.alertBtnOk));
                dialogButtonSi.setTransformationMethod(null);
                dialogButtonSi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setOnKeyListener(new Dialog.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                        }
                        return true;
                    }
                });
                dialog.show();
                DeiduitUtil.setFullScreen(dialog,RecuperaPasswordActivity.this,90,50);
                // Cancelling here means onPostExecute is not invoked, so the progress dialog that
                // onPostExecute dismisses is never created on this path.
                this.cancel(true);
            }else {
                pDialog = new ProgressDialog(RecuperaPasswordActivity.this);
                pDialog.setMessage(Html.fromHtml(getString(R.string.verificaPassword)));
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(true);
                pDialog.show();
                problemi = false;
            }
        }
        @Override
        protected String doInBackground(String... args) {
            try {
                result = controller.recuperaPassword(usernameRec, emailRec);
            } catch (Exception e) {
                // Any exception marks the attempt as failed, and onPostExecute then shows the
                // connection error instead of reading result.
                problemi = true;
            }
            return "OK";
        }
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            if (!problemi) {
                // The server code picks the message and layout: "001" means wrong username or
                // email, "000" returns the new password in getMsgLogin, and "-999" is reported as
                // a connection problem.
                switch (this.result.getCodiceLogin()){
                    case "001": //Username o mail errati
                        mex = getString(R.string.mexUsernameMailErrati);
                        alertLayout = R.layout.alert_errore;
                        break;
                    case "000": //Password recuperata, copia su clipboard
                        nuovaPassword = this.result.getMsgLogin();
                        // The password is appended after an HTML line break, so it appears on its
                        // own line under the fixed message.
                        mex = getString(R.string.mexNuovaPassword).concat("<br> ").concat(this.result.getMsgLogin());
                        alertLayout = R.layout.alert_ok;
                        break;
                    case "-999": //Problemi di connessione
                        mex = getString(R.string.connessioneErrore);
                        alertLayout = R.layout.alert_errore;
                        break;
                }

            }else{
                mex = getString(R.string.connessioneErrore);
                alertLayout = R.layout.alert_errore;
            }

            // The dialog is built from whatever mex and alertLayout hold after the switch or the
            // failure branch.
            creaDialogRecuperaPassword(RecuperaPasswordActivity.this,getString(R.string.alertAttenzione),mex, alertLayout);
        }
    }
}
