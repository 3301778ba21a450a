/*
 * Builds each row of challenges still to be played from string maps keyed by SfidaController tags,
 * showing the opponent's picture, name, category and remaining time. getView loads pictures
 * through the shared ImageLoader. The nested ImageLoadTask downloads a bitmap on a background
 * thread and shows it rounded.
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

public class SfideDaGiocareListAdapter extends ArrayAdapter<HashMap<String, String>>{
	
	private Context context;
	private ArrayList<HashMap<String, String>> datiSfide;
	
	public SfideDaGiocareListAdapter(Activity context, ArrayList<HashMap<String, String>> sfide) {
		super(context, R.layout.row_sfida_da_giocare, sfide);
		this.context = context;
		this.datiSfide = sfide;
	}
	
	/**
	 * Inflates a new row on every call. The avatar number is parsed before the try, so a missing
	 * or non-numeric value throws NumberFormatException out of this method.
	 */
	public View getView(int position, View convertView, ViewGroup parent){
		
		LayoutInflater rowInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = rowInflater.inflate(R.layout.row_sfida_da_giocare, null, true);
		
		ImageView imgThumbnail = (ImageView)rowView.findViewById(R.id.imgRowSfidaDaGiocareThumbnail);
		
		HashMap<String, String> sfida = datiSfide.get(position);
		
		int avAvversario = Integer.parseInt(sfida.get(SfidaController.TAG_AVATAR_AVVERSARIO));
		String fbId = sfida.get(SfidaController.TAG_FBID_AVVERSARIO);
		
		try {
			// A null, empty or literal "null" id means no Facebook picture, so the bundled avatar
			// for the stored number is shown; otherwise the remote picture is loaded. Failures are
			// only logged and leave the thumbnail unset.
			if(fbId == null || fbId.equals("null") || fbId.equals("")) {
				imgThumbnail.setImageResource(DeiduitUtil.getAvatarResource(avAvversario));
			} else {
				ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + fbId + "/picture", imgThumbnail, DaGame.defaultOptions);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		TextView lblUsername = (TextView)rowView.findViewById(R.id.lblUsername);
		lblUsername.setText(sfida.get(SfidaController.TAG_USERNAME_AVVERSARIO));
		
		TextView lblCategoria = (TextView)rowView.findViewById(R.id.lblCategoria);
		lblCategoria.setText(sfida.get(SfidaController.TAG_CATEGORIA));
		
		TextView lblTempoRimasto = (TextView)rowView.findViewById(R.id.lblTempoRimasto);
		// The remaining time is appended as received, followed by " h": a value of 5 shows the
		// label then "5 h".
		lblTempoRimasto.setText(context.getString(R.string.sfideTempoRimasto)+sfida.get(SfidaController.TAG_TEMPO_RIMASTO_SFIDA)+" h");
		
		return rowView;
	}
	
	/**
	 * Downloads a bitmap off the main thread and shows it rounded in the ImageView passed at
	 * construction.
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

            // Any exception returns null; finally still disconnects whenever a connection was
            // opened.
            Bitmap bitmap = null;
			HttpURLConnection connection = null;
			try {
				URL urlConnection = new URL(url);
				connection = (HttpURLConnection)urlConnection.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				bitmap = BitmapFactory.decodeStream(input);
			} catch(Exception e) {
				e.printStackTrace(); 
				return null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			
            return bitmap;

        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);    
            // Runs on the main thread, so the view can be set here; the plain bitmap is then
            // replaced by a RoundImage drawable wrapping it.
            imageView.setImageBitmap(result);
			RoundImage roundedImage = new RoundImage(result); 
    		imageView.setImageDrawable(roundedImage); 
        }
    }
}
