/*
 * Binds each message map of a conversation to a row_item_conversazione row. The message text is
 * unescaped, and the timestamp is cut down to a time or to a date plus a time. Rows whose type is
 * RIC show an avatar and put the time in lblRowDataInvio. All other rows hide the avatar, use
 * white text and put the time in lblRowDataInvioRic. getView calls neither the nested
 * ImageLoadTask nor the static getImageId.
 */
package com.nornero.deiduit.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornero.deiduit.R;
import com.nornero.deiduit.controllers.ConversazioneController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.DeiduitUtil;
import com.nornero.deiduit.utils.RoundImage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;

public class ConversazioneListAdapter extends ArrayAdapter<HashMap<String, String>> {
    private Context context;
    /**
     * Kept by reference and also passed to the superclass, so getView reads the same entries that
     * the adapter counts.
     */
    private ArrayList<HashMap<String, String>> conversazione;

    public ConversazioneListAdapter(Activity context, ArrayList<HashMap<String, String>> conversazione) {
        super(context, R.layout.row_item_conversazione, conversazione);
        this.context = context;
        this.conversazione = conversazione;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_item_conversazione, null, true);

        HashMap<String, String> c = conversazione.get(position);

        ImageView imgRowChatAvatar = (ImageView) rowView.findViewById(R.id.imgRowChatAvatar);

        TextView lblRowDataInvio = (TextView) rowView.findViewById(R.id.lblRowDataInvio);
        TextView lblRowDataInvioRic = (TextView) rowView.findViewById(R.id.lblRowDataInvioRic);

        String dataInvio = c.get(ConversazioneController.TAG_DATAINVIO);
        // Requires at least 16 characters laid out as yyyy-MM-dd HH:mm; a shorter or null value
        // throws here. The date part is reordered, so yyyy-MM-dd becomes dd-MM-yyyy.
        String dataRow = dataInvio.substring(8, 10).concat("-").concat(dataInvio.substring(5, 7)).concat("-").concat(dataInvio.substring(0, 4));

        Date currentdate = new Date();
        SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd");
        // Today's date in the device's default time zone, in the same yyyy-MM-dd form as the first
        // ten characters of dataInvio, so the two can be compared as plain strings.
        String strDate = postFormater.format(currentdate);

        TextView lblRowTesto = (TextView) rowView.findViewById(R.id.lblRowTesto);
        // unescapeJava turns stored escape sequences back into real characters; for example, a
        // backslash followed by n becomes a line break.
        lblRowTesto.setText(StringEscapeUtils.unescapeJava(c.get(ConversazioneController.TAG_TESTO)));

        // A null type throws here. The match ignores case, so ric also counts.
        if (c.get(ConversazioneController.TAG_TIPO).equalsIgnoreCase("RIC")) {
            rowView.setBackgroundResource(R.drawable.shape_conversazione_ric);
            String fbid = c.get(ConversazioneController.TAG_FBIDMITTENTE);
            try {
                // An id that is null, the literal string null or empty falls back to the numbered
                // avatar.
                if (fbid != null && !fbid.equals("null") && !fbid.equals("")) {
                    ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + fbid + "/picture", imgRowChatAvatar, DaGame.defaultOptions);
                } else {
                    imgRowChatAvatar.setImageResource(DeiduitUtil.getAvatarResource(Integer.parseInt(c.get(ConversazioneController.TAG_AVATAR))));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            lblRowTesto.setGravity(Gravity.START);
            lblRowDataInvioRic.setVisibility(View.GONE);
            // For a message sent today, only characters 11 to 15 (HH:mm) are shown. Otherwise the
            // row shows the reordered date, three spaces, then the time.
            if (strDate.equalsIgnoreCase(dataInvio.substring(0, 10))) {
                lblRowDataInvio.setText(dataInvio.substring(11, 16));
            } else {
                lblRowDataInvio.setText(dataRow.concat("   ".concat(dataInvio.substring(11, 16))));
            }
        } else {
            rowView.setBackgroundResource(R.drawable.shape_conversazione_inv);
            lblRowTesto.setGravity(Gravity.START);
            lblRowTesto.setTextColor(Color.WHITE);
            imgRowChatAvatar.setVisibility(View.GONE);
            lblRowDataInvio.setVisibility(View.GONE);
            if (strDate.equalsIgnoreCase(dataInvio.substring(0, 10))) {
                lblRowDataInvioRic.setText(dataInvio.substring(11, 16));
            } else {
                lblRowDataInvioRic.setText(dataRow.concat("   ".concat(dataInvio.substring(11, 16))));
            }
            lblRowDataInvioRic.setTextColor(Color.WHITE);
        }

        return rowView;
    }


    /**
     * Fetches url on a background thread and shows the result in imageView as a RoundImage
     * drawable. Any failure yields a null bitmap.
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

            // Replaces the plain bitmap set just above with the RoundImage drawable built from it.
            RoundImage roundedImage = new RoundImage(bitmap);

            imageView.setImageDrawable(roundedImage);
        }

    }

    /**
     * getIdentifier looks up a drawable by name at run time and returns 0 when this package has no
     * drawable with that name.
     */
    public static int getImageId(Context context, String imageName) {
        return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
    }
}
