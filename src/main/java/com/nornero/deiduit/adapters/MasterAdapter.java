/*
 * Shows friend maps as row_item_master rows with an avatar and a username. A tap on a row opens a
 * yes/no dialog, and yes runs GetBonusSlave with that row's id. GetBonusSlave shows a progress
 * dialog and calls MasterController.getBonusSlave off the main thread. It then reports through
 * showAlertOk or showAlertErrore. All three dialogs share the same setup: no title, a transparent
 * window, not cancelable, and DeiduitUtil.setFullScreen called after show on the context cast to
 * Activity.
 */
package com.nornero.deiduit.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornero.deiduit.R;
import com.nornero.deiduit.controllers.ChatController;
import com.nornero.deiduit.controllers.MasterController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.DeiduitUtil;
import com.nornero.deiduit.utils.RoundImage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class MasterAdapter extends ArrayAdapter<HashMap<String, String>> {
    private Context context;
    /**
     * Kept by reference and also passed to the superclass, so getView reads the entries that the
     * adapter counts.
     */
    private ArrayList<HashMap<String, String>> listaAmici;

    public MasterAdapter(Activity context, ArrayList<HashMap<String, String>> listaAmici) {
        super(context, R.layout.row_item_master, listaAmici);
        this.context = context;
        this.listaAmici = listaAmici;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.row_item_master, null, true);

        final HashMap<String, String> c = listaAmici.get(position);

        // Parsed on every getView call and captured as final by the click listener, so each row's
        // dialog sends its own id. A missing or non-numeric id throws here.
        final long idMaster = Long.parseLong(c.get("id"));

        ImageView imgRowChatAvatar = (ImageView) rowView.findViewById(R.id.imgRowChatAvatar);
        // This parse sits outside the try below, so a missing or non-numeric avatar throws from
        // getView instead of falling back.
        int avatar = Integer.parseInt(c.get(ChatController.TAG_AVATAR));
        String fbid = c.get(ChatController.TAG_FACEBOOKID);
        try {
            // An id that is null, the literal string null or empty uses the numbered avatar
            // resource instead of the Facebook picture.
            if (fbid != null && !fbid.equals("null") && !fbid.equals("")) {
                ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + fbid + "/picture", imgRowChatAvatar, DaGame.defaultOptions);
            } else {
                imgRowChatAvatar.setImageResource(DeiduitUtil.getAvatarResource(avatar));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView lblChatUsername = (TextView) rowView.findViewById(R.id.lblChatUsername);
        lblChatUsername.setText(c.get(ChatController.TAG_USERNAME));

        // The listener is set on the whole row, so a tap anywhere on it opens the confirmation
        // dialog.
        rowView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // custom dialog
                final Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(R.layout.alert_scelta);
                TextView alertTitolo = (TextView) dialog.findViewById(R.id.titolo);
                alertTitolo.setText(context.getString(R.string.alertAttenzione));
                TextView alertMessaggio = (TextView) dialog.findViewById(R.id.messaggio);
                alertMessaggio.setText(context.getString(R.string.confermaMaster));
                // Not cancelable, so the confirmation closes only through its yes or no button.
                dialog.setCancelable(false);
                TextView dialogButtonSi = (TextView) dialog.findViewById(R.id.dialogButtonSi);
                dialogButtonSi.setText(getContext().getString(R.string.alertBtnSi));
                // A null transformation method shows the button text exactly as set, with no
                // transformation such as all caps.
                dialogButtonSi.setTransformationMethod(null);
                TextView dialogButtonNo = (TextView) dialog.findViewById(R.id.dialogButtonNo);
                dialogButtonNo.setText(getContext().getString(R.string.alertBtnNo));
                dialogButtonNo.setTransformationMethod(null);
                // if button is clicked, close the custom dialog
                dialogButtonSi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts the task before dismissing this dialog. The task's progress
                        // dialog and result alert come from the adapter's context, so closing this
                        // dialog does not affect them.
                        new GetBonusSlave(idMaster).execute();
                        dialog.dismiss();
                    }
                });
                dialogButtonNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
                // Called after show(), the same order used by all three dialogs in this class. The
                // cast depends on the Activity given to the constructor.
                DeiduitUtil.setFullScreen(dialog, (Activity) context, 90, 50);
            }
        });

        return rowView;
    }

    /**
     * Builds an alert_errore dialog with one OK button and the given message. It must run on the
     * main thread, which holds for the calls from GetBonusSlave.onPostExecute.
     */
    public void showAlertErrore(String messaggio) {
        // custom dialog
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_errore);
        TextView alertTitolo = (TextView) dialog.findViewById(R.id.titolo);
        alertTitolo.setText(context.getString(R.string.alertAttenzione));
        TextView alertMessaggio = (TextView) dialog.findViewById(R.id.messaggio);
        alertMessaggio.setText(messaggio);
        dialog.setCancelable(false);
        TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setText(context.getString(R.string.alertBtnOk));
        dialogButton.setTransformationMethod(null);
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnKeyListener(
                new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                        }
                        return true;
                    }
                }
        );

        dialog.show();
        DeiduitUtil.setFullScreen(dialog, (Activity) context, 90, 50);
    }

    /**
     * Same as showAlertErrore except that it inflates the alert_ok layout.
     */
    public void showAlertOk(String messaggio) {
        // custom dialog
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_ok);
        TextView alertTitolo = (TextView) dialog.findViewById(R.id.titolo);
        alertTitolo.setText(context.getString(R.string.alertAttenzione));
        TextView alertMessaggio = (TextView) dialog.findViewById(R.id.messaggio);
        alertMessaggio.setText(messaggio);
        dialog.setCancelable(false);
        TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setText(context.getString(R.string.alertBtnOk));
        dialogButton.setTransformationMethod(null);
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnKeyListener(
                new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                        }
                        return true;
                    }
                }
        );

        dialog.show();
        DeiduitUtil.setFullScreen(dialog, (Activity) context, 90, 50);
    }

    /**
     * Downloads url on a worker thread, returns null on any exception, and then shows a RoundImage
     * drawable built from the bitmap.
     */
    public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private String url;
        private ImageView imageView;

        public ImageLoadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                URL urlConnection = new URL(url);
                connection = (HttpURLConnection) urlConnection.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            imageView.setImageBitmap(bitmap);

            RoundImage roundedImage = new RoundImage(bitmap);

            imageView.setImageDrawable(roundedImage);
        }

    }

    /**
     * Runs one bonus request for idMaster. The outcome goes from the worker thread to
     * onPostExecute through the problemi and result fields, not through the return value.
     */
    class GetBonusSlave extends AsyncTask<String, String, String> {
        private ProgressDialog pDialog;
        /**
         * A new controller is created for each task instance, so no controller state is shared
         * between requests.
         */
        private MasterController controller = new MasterController();
        /**
         * Set when getBonusSlave throws. In that case result keeps its default false.
         */
        private boolean problemi;
        private boolean result;
        private long idMaster;

        public GetBonusSlave(long idMaster) {
            this.idMaster = idMaster;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset at the start of each run, so the flag reflects only this request.
            problemi = false;
            pDialog = new ProgressDialog(MasterAdapter.this.getContext());
            pDialog.setMessage(MasterAdapter.this.getContext().getString(R.string.roundCaricamentoDati));
            pDialog.setIndeterminate(false);
            // Back can hide the progress dialog, but the request keeps running, and onPostExecute
            // still calls dismiss and shows an alert.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Runs on a worker thread. Any exception, including a failed network call inside
                // the controller, only sets problemi.
                result = controller.getBonusSlave(idMaster);
            } catch (Exception e) {
                problemi = true;
            }
            // onPostExecute does not read the returned string.
            return "OK";
        }

        /**
         * The parameter named result hides the boolean field, so this.result is used to read the
         * controller's answer. true shows msgMoneteMaster; false and an exception both show
         * masterGiaScelto.
         */
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            if (!problemi) {
                if (this.result) {
                    showAlertOk(MasterAdapter.this.context.getString(R.string.msgMoneteMaster));
                } else {
                    showAlertErrore(MasterAdapter.this.context.getString(R.string.masterGiaScelto));
                }
            } else {
                showAlertErrore(MasterAdapter.this.context.getString(R.string.masterGiaScelto));
            }
        }

    }
}
