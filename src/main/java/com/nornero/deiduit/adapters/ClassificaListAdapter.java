/*
 * Renders leaderboard rows with picture, position, username and score, keyed by
 * ClassificaController TAG_ constants. The Facebook profile picture is used only when the row has
 * a Facebook id and its connected flag is "1"; otherwise the built-in avatar resource is shown.
 * The current user's row, matched against DaGame.userid, gets a distinct background, and
 * DaGame.classificaPunti chooses which score field is displayed.
 */
package com.nornero.deiduit.adapters;

import android.app.Activity;
import android.content.Context;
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
import com.nornero.deiduit.controllers.ClassificaController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.DeiduitUtil;
import com.nornero.deiduit.utils.RoundImage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter per personalizzare la lista della classifica
 */
public class ClassificaListAdapter extends ArrayAdapter<HashMap<String, String>>{
	private Context context;
	private ArrayList<HashMap<String, String>> classifica;
	
	/**
	 * Costruttore. Inizializza il context e l'array dei punteggi
	 * @param context context
	 * @param classifica punteggi
	 */
	public ClassificaListAdapter(Activity context, ArrayList<HashMap<String, String>> classifica) {
		super(context, R.layout.row_item_classifica, classifica);
		
		this.context = context;
		this.classifica = classifica;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.row_item_classifica, null, true);
		
		ImageView thumbnail = (ImageView) rowView.findViewById(R.id.imgRowICThumbnail);
		HashMap<String, String> datiClassifica = classifica.get(position);
		// Parsed before the picture choice and outside any try, so a missing or non-numeric avatar
		// value throws from getView even for rows that will show a Facebook picture.
		final int resourceAvatar = Integer.parseInt(datiClassifica.get(ClassificaController.TAG_AVATAR));
		final String fbid = datiClassifica.get(ClassificaController.TAG_FACEBOOKID);
		final String isConnesso = datiClassifica.get(ClassificaController.TAG_CONNESSO);
		
		// Because of short-circuit evaluation, isConnesso is read only once the id checks pass; if
		// it is null at that point, equals throws.
		if(fbid != null && !fbid.equals("null") && !fbid.equals("") && isConnesso.equals("1")) { 
			ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + fbid + "/picture", thumbnail, DaGame.defaultOptions);
		} else thumbnail.setImageResource(DeiduitUtil.getAvatarResource(resourceAvatar));
		
		TextView posizione = (TextView) rowView.findViewById(R.id.lblRowPosizione);
		posizione.setText(datiClassifica.get(ClassificaController.TAG_POSIZIONE));
		
		TextView username = (TextView) rowView.findViewById(R.id.lblRowICUsername);
		username.setText(datiClassifica.get(ClassificaController.TAG_USERNAME));
		
		// The user id is compared as text, so "42" matches only when DaGame.userid renders as
		// exactly 42.
		if(datiClassifica.get(ClassificaController.TAG_USERID).equals(String.valueOf(DaGame.userid))) {
			rowView.setBackgroundColor(/*#FF0B2D00*/0xFF0B2D00);
		}
		// Requests a redraw of the row after the possible background change.
		rowView.invalidate();
		
		TextView punteggio = (TextView) rowView.findViewById(R.id.lblRowICPunteggio);
		// The flag picks between two score columns of the same row map; if the selected key is
		// absent, setText receives null and the label shows empty text.
		if(!DaGame.classificaPunti) punteggio.setText(datiClassifica.get(ClassificaController.TAG_PUNTEGGIO));
		else punteggio.setText(datiClassifica.get(ClassificaController.TAG_PUNTITOTALI));

		return rowView;
		
	}
	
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
	     * Downloads the image at url on a worker thread. Any exception yields null after printing,
	     * and the finally block closes the connection.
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
	     * On the UI thread the bitmap is set, then swapped for a RoundImage drawable built from
	     * it.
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
