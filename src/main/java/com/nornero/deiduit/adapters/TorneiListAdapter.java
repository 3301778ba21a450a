/*
 * Shows one tournament row with its category and a status text, colour and icon chosen from the
 * status value in a string map keyed by SfidaController tags.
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

import com.nornero.deiduit.R;
import com.nornero.deiduit.controllers.SfidaController;

import java.util.ArrayList;
import java.util.HashMap;

public class TorneiListAdapter extends ArrayAdapter<HashMap<String, String>> {

	private Context context;
	private ArrayList<HashMap<String, String>> listaTornei;

	public TorneiListAdapter(Activity context,
			ArrayList<HashMap<String, String>> listaTornei) {

		super(context, R.layout.row_item_torneo, listaTornei);
		this.context = context;
		this.listaTornei = listaTornei;
	}

	public View getView(int position, View view, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated anew on each call, since the recycled view argument is not used.
		View rowView = inflater.inflate(R.layout.row_item_torneo, null, true);

		HashMap<String, String> values = listaTornei.get(position);

		ImageView img = (ImageView) rowView.findViewById(R.id.img);
		TextView categoria = (TextView) rowView.findViewById(R.id.categoria);

		categoria.setText(values.get(SfidaController.TAG_CATEGORIA));
		TextView stato = (TextView) rowView.findViewById(R.id.stato);

		// Only the exact string "0" selects the in-progress look; any other value, such as "1" or
		// "2", falls to the completed branch, and a missing status throws NullPointerException
		// here.
		if (values.get(SfidaController.TAG_STATO).equals("0")) {
			stato.setText(context.getString(R.string.statoTorneoInCorso));
			// Each branch sets text, colour and icon together, so a row never mixes the two looks.
			stato.setTextColor(0xffba3c3c);
			img.setImageResource(R.drawable.torneo_incorso);
		} else {
			stato.setText(context.getString(R.string.statoTorneoCompletato));
			stato.setTextColor(0xff088946);
			img.setImageResource(R.drawable.torneo_completato);
		}

		return rowView;
	}

}
