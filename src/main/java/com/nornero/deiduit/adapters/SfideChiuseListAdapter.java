/*
 * Builds each row of closed challenges from string maps keyed by SfidaController tags: opponent
 * picture, outcome icon, opponent name, category and both scores. The rematch icon is active only
 * when the row's rivincita value is 1. Its click checks the DaGame play allowance, then the
 * free-challenge limit, and only when both pass does it store the opponent in DaGame and open
 * CategorieActivity. DaGame static fields are the only channel to the next screen, since the
 * Intents carry no extras.
 */
package com.nornero.deiduit.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornero.deiduit.R;
import com.nornero.deiduit.activities.CategorieActivity;
import com.nornero.deiduit.activities.NegozioActivity;
import com.nornero.deiduit.controllers.SfidaController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class SfideChiuseListAdapter extends ArrayAdapter<HashMap<String, String>>{

	/**
	 * Holds the Activity from the constructor; handlers cast it back for transitions, finish and
	 * dialog sizing.
	 */
	private Context context;
	private ArrayList<HashMap<String, String>> datiSfide;
	
	public SfideChiuseListAdapter(Activity context, ArrayList<HashMap<String, String>> sfide) {
		super(context, R.layout.row_sfida_chiusa, sfide);
		this.context = context;
		this.datiSfide = sfide;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent){
		
		LayoutInflater rowInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = rowInflater.inflate(R.layout.row_sfida_chiusa, null, true);
		
		ImageView avatar = (ImageView)rowView.findViewById(R.id.imgAvatar);
		ImageView esito = (ImageView)rowView.findViewById(R.id.imgRisultato);
		ImageView rivincita = (ImageView)rowView.findViewById(R.id.imgRivincita);
		// The position tag lets the rematch handler fetch this row's map again when clicked.
		rivincita.setTag(position);
		
		HashMap<String, String> sfida = datiSfide.get(position);
		
		// Parsed outside the try, so a missing or non-numeric avatar throws NumberFormatException
		// out of getView.
		int avAvversario = Integer.parseInt(sfida.get(SfidaController.TAG_AVATAR_AVVERSARIO));
		String fbId = sfida.get(SfidaController.TAG_FBID_AVVERSARIO);
		
		try {
			// A null, empty or literal "null" Facebook id falls back to the bundled avatar for the
			// stored number; otherwise the remote picture is loaded. Exceptions are only logged.
			if(fbId == null || fbId.equals("null") || fbId.equals("")) {
				avatar.setImageResource(DeiduitUtil.getAvatarResource(avAvversario));
			} else {
				ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + fbId + "/picture", avatar, DaGame.defaultOptions);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		String usernameAvv = sfida.get(SfidaController.TAG_USERNAME_AVVERSARIO);
		String vincitore = sfida.get(SfidaController.TAG_VINCITORE);
				
		// Checked in order: "0" is a draw, a winner equal to the opponent's username is a loss,
		// the text "null" is a cancelled challenge, and anything else counts as a win. A missing
		// winner entry throws NullPointerException here.
		if(vincitore.equals("0")) {
			esito.setImageResource(R.drawable.pareggio);
		} else if(vincitore.equals(usernameAvv)) {
			esito.setImageResource(R.drawable.perse);
		} else if(vincitore.equals("null")) {
			esito.setImageResource(R.drawable.annullata);
		} else {
			esito.setImageResource(R.drawable.vittoria);
		}
		
		TextView lblUsernameAvv = (TextView)rowView.findViewById(R.id.lblUsernameAvversario);
		lblUsernameAvv.setText(sfida.get(SfidaController.TAG_USERNAME_AVVERSARIO));
		
		TextView lblCategoria = (TextView)rowView.findViewById(R.id.lblCategoria);
		lblCategoria.setText(sfida.get(SfidaController.TAG_CATEGORIA));
		
		TextView lblPunteggioUtente = (TextView)rowView.findViewById(R.id.lblPunteggioUtente);
		// A score of "-1" is shown as "---"; the entry must be present because equalsIgnoreCase is
		// called on it.
		if(sfida.get(SfidaController.TAG_PUNTEGGIO_UTENTE).equalsIgnoreCase("-1")){
			lblPunteggioUtente.setText("---");
		}else{
			lblPunteggioUtente.setText(sfida.get(SfidaController.TAG_PUNTEGGIO_UTENTE));
		}
		
		TextView lblPunteggioAvv = (TextView)rowView.findViewById(R.id.lblPunteggioAvversario);
		if(sfida.get(SfidaController.TAG_PUNTEGGIO_AVVERSARIO).equalsIgnoreCase("-1")){
			lblPunteggioAvv.setText("---");
		}else{
			lblPunteggioAvv.setText(sfida.get(SfidaController.TAG_PUNTEGGIO_AVVERSARIO));
		}
		
		if(Integer.parseInt(sfida.get(SfidaController.TAG_RIVINCITA)) == 1){
			
			rivincita.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					
					if(!DaGame.possoGiocare()){
						// compra più sfide
						SimpleDateFormat formatter = new SimpleDateFormat("HH.mm");
						String orario ="";
						// With no stored next time the message shows one hour from now, so 09.45
						// becomes 10.45.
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
						
						// Not cancelable, so the dialog closes only through one of its two
						// buttons.
						dialogVite.setCancelable(false);
						
					    TextView lblyes = (TextView)dialogVite.findViewById(R.id.dialogButtonSi);
						lblyes.setText(context.getString(R.string.compraVite));
						lblyes.setTransformationMethod(null);
						lblyes.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Return target for the shop screen, set before it is started.
								DaGame.backNegozio = "SfideActivity";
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
						DaGame.backNegozio = "SfideActivity";
						// Reached when played games exceed the free threshold, no challenges are
						// bought and unlimited lives are off.
						DeiduitUtil.showAlertOver100Sfide((Activity)context);
					}else{
						// This local sfida shadows the outer one and is the entry at the clicked
						// icon's tag position.
						int posSfida = (Integer)view.getTag();
						HashMap<String, String> sfida = datiSfide.get(posSfida);
						
						DaGame.idAvversario = Long.parseLong(sfida.get(SfidaController.TAG_ID_AVVERSARIO));
						DaGame.usernameAvversario = sfida.get(SfidaController.TAG_USERNAME_AVVERSARIO);
						// These DaGame fields are all that carries the opponent forward, since the
						// current activity finishes right after.
						DaGame.backCategoria = "sfide";
						DaGame.sfidaSingola = false;
						
						context.startActivity(new Intent(context, CategorieActivity.class));
						((Activity)context).overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
						((Activity)context).finish();
					}
				}
			});
		}else{
			// INVISIBLE keeps the icon's space in the layout, unlike GONE.
			rivincita.setVisibility(View.INVISIBLE);;
		}
		
		return rowView;
	}

}
