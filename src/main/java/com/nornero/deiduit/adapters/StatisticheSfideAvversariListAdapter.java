/*
 * Fills one row of per-opponent statistics from a string map keyed by StatisticheController tags:
 * the opponent's name, the played, won, drawn and lost counts, and a picture. The counts go into
 * their text views as received, then the picture is chosen: a Facebook profile picture loaded
 * through Universal Image Loader when a usable id is present, otherwise a bundled avatar looked up
 * by number.
 */
package com.nornero.deiduit.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornero.deiduit.R;
import com.nornero.deiduit.controllers.StatisticheController;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.DeiduitUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class StatisticheSfideAvversariListAdapter extends ArrayAdapter<HashMap<String, String>> {

	private Context context;
	private ArrayList<HashMap<String, String>> statisticheSfideAvversari;

	public StatisticheSfideAvversariListAdapter(Activity context,
			ArrayList<HashMap<String, String>> statisticheSfideAvversari) {

		super(context, R.layout.row_item_statistiche_sfideavversari, statisticheSfideAvversari);
		this.context = context;
		this.statisticheSfideAvversari = statisticheSfideAvversari;
	}

	public View getView(int position, View view, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Each call inflates a fresh row; the recycled view argument is not reused.
		View rowView = inflater.inflate(R.layout.row_item_statistiche_sfideavversari, null, true);

		HashMap<String, String> statsAvversari = statisticheSfideAvversari.get(position);
		// Counts are read as raw strings and shown unchanged, so no arithmetic links played to the
		// other three.
		String vittorie = statsAvversari.get(StatisticheController.TAG_VITTORIE);
		String sconfitte = statsAvversari.get(StatisticheController.TAG_SCONFITTE);
		String pareggi = statsAvversari.get(StatisticheController.TAG_PAREGGI);
		String giocate = statsAvversari.get(StatisticheController.TAG_GIOCATE);

		TextView avversario = (TextView) rowView.findViewById(R.id.avversario);
		avversario.setText(statsAvversari.get(StatisticheController.TAG_AVVERSARIO));
		
		TextView lblGiocate = (TextView) rowView.findViewById(R.id.giocate);
		lblGiocate.setText(giocate);

		TextView lblVittorie = (TextView) rowView.findViewById(R.id.vittorie);
		lblVittorie.setText(vittorie);

		TextView lblPareggi = (TextView) rowView.findViewById(R.id.pareggi);
		lblPareggi.setText(pareggi);

		TextView lblSconfitte = (TextView) rowView.findViewById(R.id.sconfitte);
		lblSconfitte.setText(sconfitte);
		
		
		// Scarica immagine avverario
		String fbid_avversario = statsAvversari.get(StatisticheController.TAG_FBIDAVVERSARIO);
		// Parsed even when a Facebook id is present, and with no try block here a missing or
		// non-numeric value throws NumberFormatException from getView.
		int avatar_avversario = Integer.parseInt(statsAvversari.get(StatisticheController.TAG_AVATARAVVERSARIO));
		
		ImageView image = (ImageView) rowView.findViewById(R.id.imageView);

		// Controlla se ha impostato la foto profilo di facebook
		if (fbid_avversario != null && !fbid_avversario.equals("null") && !fbid_avversario.equals("") ) 
		{
			// Reached only when the id is non-null, non-empty and not the literal text "null"; the
			// id is placed directly into the Graph API picture address.
			String fb_url = "https://graph.facebook.com/"+fbid_avversario+"/picture";
			ImageLoader.getInstance().displayImage(fb_url, image, DaGame.defaultOptions);
		} else {
			image.setImageResource(DeiduitUtil.getAvatarResource(avatar_avversario));
		}
			
		return rowView;
	}

}
