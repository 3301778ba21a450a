/*
 * Fills each row_item_classifica row from a standings map: a Facebook picture or a fixed default
 * avatar, then the position, username and score. The row of the logged-in user, found through
 * DaGame.userid, gets an opaque 0xFF0B2D00 background. Every other row keeps the layout's
 * background. getView does not use the nested ImageLoadTask.
 */
package com.nornero.deiduit.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornero.deiduit.R;
import com.nornero.deiduit.controllers.SfidaController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.DeiduitUtil;
import com.nornero.deiduit.utils.RoundImage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class InfoTorneiListAdapter extends ArrayAdapter<HashMap<String, String>> {
    private Context context;
    /**
     * Kept by reference and also passed to the superclass, so position indexes the same entries
     * that the list view counts.
     */
    private ArrayList<HashMap<String, String>> classifica;

    public InfoTorneiListAdapter(Activity context, ArrayList<HashMap<String, String>> classifica) {
        super(context, R.layout.row_item_classifica, classifica);
        this.context = context;
        this.classifica = classifica;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_item_classifica, null, true);

        ImageView imgRowICThumbnail = (ImageView) rowView.findViewById(R.id.imgRowICThumbnail);

        HashMap<String, String> c = classifica.get(position);

        String fbid = c.get(SfidaController.TAG_FACEBOOKID);
        // An id that is null, the literal string null or empty falls back to avatar resource 1. No
        // per-user avatar number is read here.
        if (fbid != null && !fbid.equals("null") && !fbid.equals("")) {
            ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + fbid + "/picture", imgRowICThumbnail, DaGame.defaultOptions);
        } else {
            imgRowICThumbnail.setImageResource(DeiduitUtil.getAvatarResource(1));
        }

        TextView lblPosizione = (TextView) rowView.findViewById(R.id.lblRowPosizione);
        lblPosizione.setText(c.get(SfidaController.TAG_POSIZIONE));

        TextView rowUsername = (TextView) rowView.findViewById(R.id.lblRowICUsername);
        rowUsername.setText(c.get(SfidaController.TAG_USERNAME));

        // Compares the row's id string with DaGame.userid converted by String.valueOf, so the map
        // must store the id in the same plain decimal form. A missing id throws
        // NullPointerException.
        if (c.get(SfidaController.TAG_IDUTENTE).equals(String.valueOf(DaGame.userid))) {
            rowView.setBackgroundColor(0xFF0B2D00);
        }
        rowView.invalidate();

        TextView rowPunteggio = (TextView) rowView.findViewById(R.id.lblRowICPunteggio);
        rowPunteggio.setText(c.get(SfidaController.TAG_PUNTEGGIO));

        return rowView;
    }

    /**
     * Downloads url on a worker thread. It returns null on any exception, and on the main thread
     * it sets the bitmap and then a RoundImage drawable built from it.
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
                // decodeStream gives null for data it cannot decode, so onPostExecute can receive
                // null even without an exception.
                return BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // The finally block runs after decodeStream has read the stream, so the connection
                // is closed only once decoding is done.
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
}
