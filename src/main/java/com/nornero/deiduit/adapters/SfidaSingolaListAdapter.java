/*
 * Builds one row of the single-challenge options, showing the interval value and the points won or
 * lost for it.
 */
package com.nornero.deiduit.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nornero.deiduit.R;
import com.nornero.deiduit.model.DaGame;

import java.util.ArrayList;
import java.util.HashMap;

public class SfidaSingolaListAdapter extends ArrayAdapter<HashMap<String, String>> {

	private Context context;
	private ArrayList<HashMap<String, String>> datiSfida;
	
	public SfidaSingolaListAdapter(Activity context, ArrayList<HashMap<String, String>> sfida) {
		super(context, R.layout.row_sfidasingola, sfida);
		this.context = context;
		this.datiSfida = sfida;
	}
	
	/**
	 * Besides building the row, each call writes the computed points into the shared DaGame
	 * fields, so they hold the values of the row rendered last.
	 */
	public View getView(int position, View convertView, ViewGroup parent){
		
		LayoutInflater rowInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = rowInflater.inflate(R.layout.row_sfidasingola, null, true);
		
		HashMap<String, String> sfida = datiSfida.get(position);
		
		// Integer division: a minino of 1000 gives 1000*3/500 = 6 for a win and 30-6 = 24 for a
		// loss, while any value under 167 gives 0 for a win; a non-numeric minino throws
		// NumberFormatException.
		DaGame.puntiVit = ((Long.parseLong(sfida.get("minino")) * 3)/500);
		DaGame.puntiSconf = (30-DaGame.puntiVit);
		
		TextView lblIntervallo = (TextView)rowView.findViewById(R.id.lblIntervallo);
		lblIntervallo.setText(sfida.get("minino"));
		
		TextView lblVittoria = (TextView)rowView.findViewById(R.id.vittoria);
		lblVittoria.setText(context.getString(R.string.sfidaSingolaLblVittoria));
		
		TextView lblSconfitta = (TextView)rowView.findViewById(R.id.sconfitta);
		lblSconfitta.setText(context.getString(R.string.sfidaSingolaLblSconfitta));
		
		TextView lblPuntiVit = (TextView)rowView.findViewById(R.id.puntiVittoria);
		lblPuntiVit.setText("+ "+String.valueOf(DaGame.puntiVit));
		
		TextView lblPuntiSconf = (TextView)rowView.findViewById(R.id.puntiSconfitta);
		lblPuntiSconf.setText("- "+String.valueOf(DaGame.puntiSconf));
		
		return rowView;
	}
}
