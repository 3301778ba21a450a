/*
 * Renders the conversation list: each row shows the other party's picture, name, last message
 * text, a read/unread text colour and the send time. Row maps are keyed by ChatController TAG_
 * constants. The picture comes from the Facebook Graph picture URL through ImageLoader when a
 * Facebook id is present, and from the built-in avatar resources otherwise. The send timestamp is
 * shown as hour:minute for today and as day-month-year for other days.
 */
package com.nornero.deiduit.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.nornero.deiduit.controllers.ChatController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.DeiduitUtil;
import com.nornero.deiduit.utils.RoundImage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Adapter per personalizzare la lista delle conversazioni
 */
public class ChatListAdapter extends ArrayAdapter<HashMap<String, String>>{
	private Context context;
	private ArrayList<HashMap<String, String>> listaConversazioni;
	
	/**
	 * Costruttore. Inizializza il context e l'array delle conversazioni
	 * @param context context
	 * @param listaConversazioni conversazioni
	 */
	public ChatListAdapter(Activity context, ArrayList<HashMap<String, String>> listaConversazioni) {
		super(context, R.layout.row_item_chat, listaConversazioni);
		
		this.context = context;
		this.listaConversazioni = listaConversazioni;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.row_item_chat, null, true);
		
		HashMap<String, String> dati = listaConversazioni.get(position);
		
		ImageView imgAvatar = (ImageView) rowView.findViewById(R.id.imgRowChatAvatar);
		String fbid = dati.get(ChatController.TAG_FBIDDESTINATARIO);
		try {
			// A null, empty or literal "null" id falls back to the local avatar; parse failures
			// happen inside the try, so they are printed and leave the image as inflated.
			if(fbid != null && !fbid.equals("null") && !fbid.equals("")) {
				ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + fbid + "/picture", imgAvatar, DaGame.defaultOptions);
			} else imgAvatar.setImageResource(DeiduitUtil.getAvatarResource(Integer.parseInt(dati.get(ChatController.TAG_AVATAR))));
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		TextView interlocutore = (TextView) rowView.findViewById(R.id.lblChatInterlocutore);
		interlocutore.setText(dati.get(ChatController.TAG_INTERLOCUTORE));
		
		TextView testoMessaggio = (TextView) rowView.findViewById(R.id.lblRowTesto);
		// unescapeJava turns escape sequences in the stored text, such as \n or \t, back into the
		// characters they stand for.
		testoMessaggio.setText(StringEscapeUtils.unescapeJava(dati.get(ChatController.TAG_TESTO)));
		testoMessaggio.setGravity(Gravity.START);
		
		// Only the value "1" (case ignored) counts as read and gets black text; any other value
		// gets the highlight colour.
		if(dati.get(ChatController.TAG_LETTO).equalsIgnoreCase("1")) testoMessaggio.setTextColor(Color.BLACK);
		else testoMessaggio.setTextColor(0xFF3F51B5);
		
		TextView dataInvio = (TextView) rowView.findViewById(R.id.lblRowDataInvio);
		// Formatta la data di invio
		String dataOrarioInvio = dati.get(ChatController.TAG_DATAINVIO);
		// Assumes a timestamp laid out as YYYY-MM-DD hh:mm at fixed positions: year at 0-3, month
		// at 5-6, day at 8-9, time at 11-15. A shorter string throws
		// StringIndexOutOfBoundsException.
		String anno = dataOrarioInvio.substring(0, 4);
		String mese = dataOrarioInvio.substring(5, 7);
		String giorno = dataOrarioInvio.substring(8, 10);
		String dataFormattata = giorno.concat("-").concat(mese).concat("-").concat(anno);
		Date today = new Date();
		// Today's date is formatted in the same yyyy-MM-dd shape as the first ten characters of
		// the timestamp so the two compare as text, using the device's default time zone.
		String dataOggi = new SimpleDateFormat("yyyy-MM-dd").format(today);
		
		// A message from today shows only its hh:mm part; any other day shows the reordered
		// DD-MM-YYYY date.
		dataInvio.setText(dataOggi.equalsIgnoreCase(dataOrarioInvio.substring(0, 10)) ? dataOrarioInvio.substring(11, 16) : dataFormattata);
		
		return rowView;
    };
	
	
	/**
	 * Classe inner per caricare l'immagine
	 */
	public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

	    private String url;
	    private ImageView imageView;

	    public ImageLoadTask(String url, ImageView imageView) {
	        this.url = url;
	        this.imageView = imageView;
	    }

	    /**
	     * Fetches and decodes the image at url off the UI thread. Failures print the stack trace
	     * and return null, and the finally block disconnects.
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
	     * Runs on the UI thread: the plain bitmap is set first, then replaced by a RoundImage
	     * drawable of the same bitmap.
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
