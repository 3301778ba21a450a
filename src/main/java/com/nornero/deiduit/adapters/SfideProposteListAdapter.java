/*
 * Builds one list row per proposed challenge from a string map keyed by SfidaController tags,
 * showing the opponent's picture, username, category and remaining hours. getView reads the map at
 * the given position, shows either a Facebook profile picture through the shared Universal Image
 * Loader instance or a bundled avatar, then fills three labels. The nested ImageLoadTask is a
 * separate AsyncTask that downloads one bitmap over HTTP and sets it as a RoundImage drawable;
 * getView does not start it.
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

public class SfideProposteListAdapter extends ArrayAdapter<HashMap<String, String>> {

	private Context context;
	private ArrayList<HashMap<String, String>> datiSfide;

	public SfideProposteListAdapter(Activity context,
			ArrayList<HashMap<String, String>> datiSfide) {

		super(context, R.layout.row_sfida_chiusa, datiSfide);
		this.context = context;
		this.datiSfide = datiSfide;
	}

	public View getView(int position, View view, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The recycled view argument is ignored, so every call inflates a new row; with a null
		// root the attach flag has no effect and the row comes back unattached.
		View rowView = inflater.inflate(R.layout.row_sfida_proposta, null, true);
		ImageView image = (ImageView) rowView.findViewById(R.id.imgRowSfidaPropostaThumbnail);

		HashMap<String, String> dati = datiSfide.get(position);
		// Parsed before the try block, so a missing or non-numeric avatar value throws
		// NumberFormatException out of getView.
		int avatar_avversario = Integer.parseInt(dati
				.get(SfidaController.TAG_AVATAR_AVVERSARIO));
		String fbid_avversario = dati.get(SfidaController.TAG_FBID_AVVERSARIO);

		// Controlla se ha impostato la foto profilo di facebook
		try {
			// The literal text "null" and the empty string count as no Facebook id, so only a real
			// id takes the remote branch.
			if (fbid_avversario != null&& !fbid_avversario.equals("null") && !fbid_avversario.equals("")) {
				String fb_url = "https://graph.facebook.com/"+fbid_avversario+"/picture";
				ImageLoader.getInstance().displayImage(fb_url, image, DaGame.defaultOptions);
			} else {
				image.setImageResource(DeiduitUtil.getAvatarResource(avatar_avversario));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		TextView username = (TextView) rowView.findViewById(R.id.lblUsernameAvversario);
		username.setText(dati.get(SfidaController.TAG_USERNAME_AVVERSARIO));

		TextView categoria = (TextView) rowView.findViewById(R.id.lblCategoria);
		categoria.setText(dati.get(SfidaController.TAG_CATEGORIA));

		TextView tempo_rimasto = (TextView) rowView.findViewById(R.id.lblTempoRimasto);
		// String.concat throws on null, so the map must hold the remaining-time entry; a value of
		// "5" shows the label text followed by "5 h".
		tempo_rimasto.setText(context.getString(R.string.sfideTempoRimasto)
				.concat(dati.get(SfidaController.TAG_TEMPO_RIMASTO_SFIDA)).concat(" h"));

		return rowView;
	}
	
	/*
	 * Scarica le immagini dal web e le converte in immagini circolari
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
	            connection = (HttpURLConnection) urlConnection
	                    .openConnection();
	            connection.setDoInput(true);
	            connection.connect();
	            InputStream input = connection.getInputStream();
	            // The stream is fully decoded before the finally block disconnects; on any
	            // exception the trace is printed and null is returned instead.
	            return BitmapFactory.decodeStream(input);
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            if (connection != null) {
	                connection.disconnect();
	            }
	        }
	        return null;

	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	        super.onPostExecute(result);
	        imageView.setImageBitmap(result);
	        RoundImage roundedImage = new RoundImage(result);
	        imageView.setImageDrawable(roundedImage);
	    }
	}
	
}
