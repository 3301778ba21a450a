/*
 * Builds each row of a list of friends found for chat from string maps keyed by ChatController
 * tags, showing an avatar, the username, a play button and a chat button. The play button is
 * active only when the row's rivincita value is 1, and it runs three checks in turn: the DaGame
 * play allowance, then the free-challenge limit, and only then a match start that stores the
 * opponent in DaGame and opens CategorieActivity. The chat button stores the friend in DaGame and
 * opens ConversazioneActivity. Both forward paths finish the current activity, and no Intent
 * carries extras, so the next screen gets its data only from DaGame static fields.
 */
package com.nornero.deiduit.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornero.deiduit.R;
import com.nornero.deiduit.activities.CategorieActivity;
import com.nornero.deiduit.activities.ConversazioneActivity;
import com.nornero.deiduit.activities.NegozioActivity;
import com.nornero.deiduit.controllers.ChatController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.DeiduitUtil;
import com.nornero.deiduit.utils.RoundImage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class RicercaAmiciChatListAdapter extends ArrayAdapter<HashMap<String, String>>{

	/**
	 * Holds the Activity given to the constructor; click handlers cast it back to Activity for
	 * transitions, finish and dialog sizing.
	 */
	private Context context;
	private ArrayList<HashMap<String, String>> listaAmici;
	
	public RicercaAmiciChatListAdapter(Activity context, ArrayList<HashMap<String, String>> amici) {
		super(context, R.layout.row_item_chat, amici);
		this.context = context;
		this.listaAmici = amici;
	}
	
	/**
	 * Inflates a new row on every call and does not reuse convertView, so each row's tags and
	 * listeners are bound fresh.
	 */
	public View getView(final int position, View convertView, ViewGroup parent){
		
		LayoutInflater rowInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = rowInflater.inflate(R.layout.row_item_ricercautentichat, null, true);
		
		final HashMap<String, String> amico = listaAmici.get(position);
		
		ImageView avatar = (ImageView)rowView.findViewById(R.id.imgRowChatAvatar);
		// A missing or non-numeric avatar or rivincita entry throws NumberFormatException out of
		// getView; the avatar is final so the chat handler can copy it into DaGame.
		final int resourceAvatar = Integer.parseInt(amico.get(ChatController.TAG_AVATAR));
		int rivincita = Integer.parseInt(amico.get(ChatController.TAG_RIVINCITA));
		String connesso = amico.get(ChatController.TAG_CONNESSO);
		
		// A connesso value of "1" loads the remote profile picture for the row's Facebook id
		// through the shared ImageLoader; any other value shows the bundled avatar for the stored
		// number. A null connesso throws inside the try and is only logged, leaving the image
		// unset.
		try {
			if(connesso.equals("1")) {
				ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + amico.get(ChatController.TAG_FACEBOOKID) + "/picture", avatar, DaGame.defaultOptions);
			} else {
				avatar.setImageResource(DeiduitUtil.getAvatarResource(resourceAvatar));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		TextView lblUsername = (TextView)rowView.findViewById(R.id.lblChatUsername);
		lblUsername.setText(amico.get(ChatController.TAG_USERNAME));
		
		LinearLayout lblRowgioca = (LinearLayout)rowView.findViewById(R.id.lblRowgioca);
		lblRowgioca.setTag(position);
		
		// Rows whose rivincita is not 1 hide the play button with GONE, so it takes no space.
		if(rivincita == 1){
			lblRowgioca.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					
					if(!DaGame.possoGiocare()){
						// compra più sfide
						SimpleDateFormat formatter = new SimpleDateFormat("HH.mm");
						String orario ="";
						// The message shows when the next challenge is available; with no stored
						// time it shows one hour from now, so at 14.20 it shows 15.20.
						if(DaGame.nextSfida != null){
							orario = formatter.format(DaGame.nextSfida);
						}else{
							Calendar cal = Calendar.getInstance();
							cal.add(Calendar.MINUTE, 60);
							orario = formatter.format(cal.getTime());
						}
						final Dialog dialogVite = new Dialog(context);
						dialogVite.requestWindowFeature(Window.FEATURE_NO_TITLE);     
						dialogVite.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						dialogVite.setContentView(R.layout.alert_compravite);
						
						TextView lblTitolo = (TextView)dialogVite.findViewById(R.id.titolo); 
						lblTitolo.setText(context.getString(R.string.alertAttenzione));
						
						TextView lblMessaggio = (TextView)dialogVite.findViewById(R.id.messaggio); 
						lblMessaggio.setText(context.getString(R.string.homeLblViteFinite)+" "+orario);
						
						dialogVite.setCancelable(false);
						
					    TextView lblyes = (TextView)dialogVite.findViewById(R.id.dialogButtonSi);
						lblyes.setText(context.getString(R.string.compraVite));
						// With no transformation method the button text is shown exactly as in the
						// string resource.
						lblyes.setTransformationMethod(null);
						lblyes.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Set before the shop is started, so it knows which screen to
								// return to.
								DaGame.backNegozio = "RicercaUtentiChatActivity";
								context.startActivity(new Intent(context, NegozioActivity.class));
								((Activity)context).overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
								dialogVite.dismiss();
							}
						});
						
					    TextView lblno = (TextView)dialogVite.findViewById(R.id.dialogButtonNo);
					    lblno.setText(context.getString(R.string.attendi));
					    lblno.setTransformationMethod(null);
					    lblno.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dialogVite.dismiss();
							}
						});
						
						dialogVite.show();
						DeiduitUtil.setFullScreen(dialogVite, ((Activity)context), 90, 50);
						
					}else if(DaGame.giocate > DaGame.sogliaSfideGratis && DaGame.sfideComprate <= 0 && DaGame.viteinfinite == 0){
						// compra più sfide
						DaGame.backNegozio = "RicercaUtentiChatActivity";
						// Reached when more games than the free threshold have been played, no
						// bought challenges remain and unlimited lives are off.
						DeiduitUtil.showAlertOver100Sfide((Activity)context);
					}else{
						// Uses the literal "id" and "username" keys of the captured row map; a
						// missing or non-numeric id throws NumberFormatException.
						DaGame.idAvversario = Long.parseLong(amico.get("id"));
						DaGame.usernameAvversario = amico.get("username");
						DaGame.backCategoria = "ricercaUtenti";
						DaGame.sfidaSingola = false;
						
						context.startActivity(new Intent(context, CategorieActivity.class));
						((Activity)context).overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
						((Activity)context).finish();
					}
				}
			});
		}else{
			lblRowgioca.setVisibility(View.GONE);
		}
		
		LinearLayout chat = (LinearLayout)rowView.findViewById(R.id.lblChat);
		chat.setTag(position);
        chat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// Looks the row up again by its tag position; this is the same entry as the
            	// captured amico, which supplies the interlocutor name.
            	int posAmico = (Integer)view.getTag();
            	HashMap<String, String> amicoSelezionato = listaAmici.get(posAmico);
            	
            	DaGame.avatarAvversario = resourceAvatar;
            	DaGame.idAvversario = Long.parseLong(amicoSelezionato.get("id"));
            	DaGame.idAmico = Long.parseLong(amicoSelezionato.get("id"));
            	DaGame.interlocutore = amico.get("username");
            	DaGame.backConversazione = "ricercaUtenti";
            	
            	context.startActivity(new Intent(context, ConversazioneActivity.class));
            	((Activity)context).overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            	((Activity)context).finish();
            }
        });
		
		return rowView;
	}
	
	/**
	 * Downloads a bitmap from a URL off the main thread and shows it rounded in the given
	 * ImageView.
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

            // Any exception, from a bad URL or a network error, returns null; finally still
            // disconnects whenever a connection was opened.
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
            // Runs on the main thread; the plain bitmap is set first and then replaced by a
            // RoundImage drawable wrapping it.
            imageView.setImageBitmap(result);
			RoundImage roundedImage = new RoundImage(result); 
    		imageView.setImageDrawable(roundedImage); 
        }
    }

}
