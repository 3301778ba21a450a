/*
 * Renders category rows, each showing the "descrizione", "dettaglio" and citation count from one
 * map in the list passed to the constructor.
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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter per personalizzare la lista delle categorie
 */
public class CategorieListAdapter extends ArrayAdapter<HashMap<String, String>> {
	
	private Context context;
	/**
	 * The same list is passed to the superclass, so the adapter's row count and getView index the
	 * same entries.
	 */
	private ArrayList<HashMap<String,String>> datiCategorie;
	
	/**
	 * Costruttore. Inizializza il context e i dati
	 * @param context context
	 * @param datiCategorie categorie
	 */
	public CategorieListAdapter(Activity context, ArrayList<HashMap<String, String>> datiCategorie) {
		super(context, R.layout.row_categoria, datiCategorie);
		// Inizializza l'array di dati
		this.context = context; 
		this.datiCategorie = datiCategorie;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call; convertView is ignored.
		View rowView = inflater.inflate(R.layout.row_categoria, null, true);
		HashMap<String, String> dati = datiCategorie.get(position);

		TextView lblDescrizione = (TextView) rowView.findViewById(R.id.lblCategoria);
		lblDescrizione.setText(dati.get("descrizione"));
		
		TextView dettaglio = (TextView) rowView.findViewById(R.id.lblDescrizione);
		dettaglio.setText(dati.get("dettaglio"));
		
		TextView totCitazioni = (TextView) rowView.findViewById(R.id.lblTotCitazioni);
		// Builds text such as "12 " followed by the localized label; concat throws
		// NullPointerException if "numeroCitazioni" is missing.
		totCitazioni.setText(dati.get("numeroCitazioni").concat(" ").concat(context.getString(R.string.catLblNumeroCitazioni)));
		
		return rowView;
	}
}
