/*
 * Lists blocked users from a list of UtenteDTO objects, showing each username and a thumbnail.
 * getView first sets the bundled avatar for the user's avatar number, then, when a usable Facebook
 * id is present, asks the shared Universal Image Loader instance to load the profile picture into
 * the same view. The nested ImageLoadTask is a separate AsyncTask that downloads one bitmap over
 * HTTP and sets it as a RoundImage drawable; getView does not start it.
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
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.UtenteDTO;
import com.nornero.deiduit.utils.DeiduitUtil;
import com.nornero.deiduit.utils.RoundImage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class UtentiBloccatiListAdapter extends ArrayAdapter<UtenteDTO> {

	private Context context;
	private List<UtenteDTO> datiAvversari;

	public UtentiBloccatiListAdapter(Activity context, List<UtenteDTO> datiAvversari) {

		super(context, R.layout.row_avversario_bloccato, datiAvversari);

		this.context = context;
		this.datiAvversari = datiAvversari;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The recycled view argument is ignored, so each call inflates a new row.
		View rowView = inflater.inflate(R.layout.row_avversario_bloccato, null, true);

		// Recupero elementi layout
		TextView username = (TextView) rowView.findViewById(R.id.lblUsernameAvversario);
		ImageView thumb = (ImageView) rowView.findViewById(R.id.thumbnail);
		
		// Recupero dati utente
		UtenteDTO utente = datiAvversari.get(position);
		
		username.setText(utente.getUsername());
		// Setting the avatar before the id check gives the thumbnail an image while displayImage
		// works, unless the display options apply their own placeholder.
		thumb.setImageResource(DeiduitUtil.getAvatarResource(utente.getAvatar()));
		
		String fbid_avversario = utente.getFacebookid();

		// Controlla se ha impostato la foto profilo di facebook
		try {
			// The literal text "null" and the empty string count as no id; that branch sets the
			// same avatar again.
			if (fbid_avversario != null && !fbid_avversario.equals("null") && !fbid_avversario.equals("")) {
				
				String fb_url = "https://graph.facebook.com/"+fbid_avversario+"/picture";
				ImageLoader.getInstance().displayImage(fb_url, thumb, DaGame.defaultOptions);
				
			} else {
				
				thumb.setImageResource(DeiduitUtil.getAvatarResource(utente.getAvatar()));
			}
		} catch (Exception e) {

			// Any exception from the image loader or avatar lookup is only printed, so the row is
			// still returned with its username and whatever image was set.
			e.printStackTrace();
		}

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
	            // decodeStream finishes before the finally block disconnects; if any step throws,
	            // the trace is printed and null is returned.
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
	        // Runs on the UI thread with the result of doInBackground, which is null when the
	        // download failed.
	        super.onPostExecute(result);
	        imageView.setImageBitmap(result);
	        RoundImage roundedImage = new RoundImage(result);
	        imageView.setImageDrawable(roundedImage);
	    }
	}
}
