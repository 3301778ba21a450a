/*
 * Lists opponents with their username and picture, and opens a chat with one of them. Each row map
 * supplies "avatar", "facebookid", "username" and "id". A row shows the Facebook profile picture
 * when a Facebook id is present and the built-in avatar otherwise. Tapping the chat icon copies
 * that opponent's data into static DaGame fields, then starts ConversazioneActivity and finishes
 * the current activity, so the next screen reads the opponent from DaGame.
 */
package com.nornero.deiduit.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornero.deiduit.R;
import com.nornero.deiduit.activities.ConversazioneActivity;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.DeiduitUtil;
import com.nornero.deiduit.utils.RoundImage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter per personalizzare la lista degli utenti gioco
 */
public class AvversariListAdapter extends ArrayAdapter<HashMap<String, String>> {
	
	private Context context;
	private ArrayList<HashMap<String, String>> datiAvversari;
	
	/**
	 * Costruttore. Inizializza gli attributi
	 * @param context context
	 * @param datiAvversari dati avversari
	 */
	public AvversariListAdapter(Activity context, ArrayList<HashMap<String, String>> datiAvversari) {
		super(context, R.layout.row_avversario, datiAvversari);
		// Inizializza gli attributi
		this.context = context;
        this.datiAvversari = datiAvversari;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_avversario, null, true);
        TextView lblUsername = (TextView)  rowView.findViewById(R.id.lblUsernameAvversario);
        ImageView avatar = (ImageView) rowView.findViewById(R.id.thumbnail);
        
        final HashMap<String, String> datiAvversario = datiAvversari.get(position);
        // Parsed outside the try block below, so a missing or non-numeric "avatar" value throws
        // out of getView.
        final int resourceAvatar = Integer.parseInt(datiAvversario.get("avatar"));
        String fbid = datiAvversario.get("facebookid");
        try {
        	// The literal text "null" is treated like an empty id. A missing key makes fbid null,
        	// so equals throws, and the catch leaves the image view as it was inflated.
        	if(!fbid.equals("null") && !fbid.equals("")) {
        		ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + fbid + "/picture", avatar, DaGame.defaultOptions);
        	} else avatar.setImageResource(DeiduitUtil.getAvatarResource(resourceAvatar));
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        lblUsername.setText(datiAvversario.get("username"));
        ImageView lblChat = (ImageView) rowView.findViewById(R.id.lblChat);

		lblChat.setTag(position);
        lblChat.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
		        final int posAvversario = (Integer) v.getTag();
				HashMap<String, String> dati = datiAvversari.get(posAvversario);
				// These static fields are written before the activity starts so the conversation
				// screen finds them set; idAvversario and idAmico both receive the same "id"
				// value.
				DaGame.avatarAvversario = resourceAvatar;
				DaGame.idAvversario = Long.parseLong(dati.get("id"));
				DaGame.idAmico = Long.parseLong(dati.get("id"));
				DaGame.interlocutore = datiAvversario.get("username");
				DaGame.backConversazione = "avversari";
				
				// The current activity is finished after the transition is set, so it is not
				// resumed when the conversation screen closes.
				context.startActivity(new Intent(context, ConversazioneActivity.class));
				((Activity) context).overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				((Activity) context).finish();
	        }
        });
      
        return rowView;
	};
	
	/**
	 * Classe inner per caricare un'immagine da URL
	 */
	public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

	    private String url;
	    private ImageView imageView;

	    public ImageLoadTask(String url, ImageView imageView) {
	        this.url = url;
	        this.imageView = imageView;
	    }

	    /**
	     * Downloads the image at url and decodes it. Any exception is printed and yields null, and
	     * the finally block closes the connection in every case.
	     */
	    @Override
	    protected Bitmap doInBackground(Void... params) {
	        HttpURLConnection connection = null;
	        try {
	            URL urlConnection = new URL(url);
	            connection = (HttpURLConnection) urlConnection.openConnection();
	            connection.setDoInput(true);
	            connection.connect();
	            return BitmapFactory.decodeStream(connection.getInputStream());
	        } catch (Exception e) {
	            e.printStackTrace();
	            return null;
	        } finally {
	            if (connection != null) {
	                connection.disconnect();
	            }
	        }
	    }

	    /**
	     * Runs on the UI thread: sets the raw bitmap, then replaces it with a RoundImage drawable
	     * built from the same bitmap.
	     */
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        super.onPostExecute(bitmap);
	        imageView.setImageBitmap(bitmap);
	        
	        //Rounded Bitmap
	        Drawable drawable = new RoundImage(bitmap);
	        imageView.setImageDrawable(drawable);
	    }
	}
}
