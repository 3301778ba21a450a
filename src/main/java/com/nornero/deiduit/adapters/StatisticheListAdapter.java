/*
 * Renders one statistics row from a string map keyed by StatisticheController tags, in two blocks:
 * challenge results (played, won, lost, drawn, best score) and quote results (total, correct,
 * wrong and both percentages). For each entry getView sets a label from a string resource passed
 * through Html.fromHtml, so the resource text may carry simple HTML markup, then puts the matching
 * map value into its value view as plain text. Labels and values are independent: a missing key
 * only leaves its value view empty, since TextView shows null as empty text.
 */
package com.nornero.deiduit.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nornero.deiduit.R;
import com.nornero.deiduit.controllers.StatisticheController;

import java.util.ArrayList;
import java.util.HashMap;

public class StatisticheListAdapter extends ArrayAdapter<HashMap<String, String>> {

	/**
	 * The Activity given to the constructor, used to get the inflater and the label strings.
	 */
	private Context context;
	private ArrayList<HashMap<String, String>> statistiche;

	public StatisticheListAdapter(Activity context,
			ArrayList<HashMap<String, String>> statistiche) {

		super(context, R.layout.row_item_statistiche, statistiche);
		this.context = context;
		this.statistiche = statistiche;
	}

	public View getView(int position, View view, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated on each call because the recycled view argument is not used; the
		// same layout id is also handed to the superclass constructor.
		View rowView = inflater.inflate(R.layout.row_item_statistiche, null, true);

		HashMap<String, String> stats = statistiche.get(position);

		/*
		 ********************* Dettaglio sfide **********************
		 */
		TextView dettaglio = (TextView) rowView.findViewById(R.id.lblDettaglioSfide);
		// The section heading goes through Html.fromHtml like every label, so markup in the
		// resource is rendered rather than shown literally.
		dettaglio.setText(Html.fromHtml(context.getString(R.string.statLblDettaglioSfide)));

		TextView lblGiocate = (TextView) rowView.findViewById(R.id.lblGiocate);
		lblGiocate.setText(Html.fromHtml(context.getString(R.string.statLblGiocate)));

		TextView giocate = (TextView) rowView.findViewById(R.id.giocate);
		// Values are shown exactly as received; nothing is formatted or totalled here, so "12"
		// played shows as "12" whatever the won, lost and drawn counts are.
		giocate.setText(stats.get(StatisticheController.TAG_GIOCATE));

		TextView lblVinte = (TextView) rowView.findViewById(R.id.lblVinte);
		lblVinte.setText(Html.fromHtml(context.getString(R.string.statLblVinte)));

		TextView vinte = (TextView) rowView.findViewById(R.id.vinte);
		vinte.setText(stats.get(StatisticheController.TAG_VINTE));

		TextView lblPerse = (TextView) rowView.findViewById(R.id.lblPerse);
		lblPerse.setText(Html.fromHtml(context.getString(R.string.statLblPerse)));

		TextView perse = (TextView) rowView.findViewById(R.id.perse);
		perse.setText(stats.get(StatisticheController.TAG_PERSE));

		TextView lblPareggiate = (TextView) rowView.findViewById(R.id.lblPareggiate);
		lblPareggiate.setText(Html.fromHtml(context.getString(R.string.statLblPareggiate)));

		TextView pareggiate = (TextView) rowView.findViewById(R.id.pareggiate);
		pareggiate.setText(stats.get(StatisticheController.TAG_PAREGGIATE));

		TextView lblPunteggioMassimo = (TextView) rowView.findViewById(R.id.lblPunteggioMassimo);
		lblPunteggioMassimo.setText(Html.fromHtml(context.getString(R.string.statLblMaxPunti)));

		TextView punteggioMassimo = (TextView) rowView.findViewById(R.id.punteggioMassimo);
		punteggioMassimo.setText(stats.get(StatisticheController.TAG_PUNTEGGIOMASSIMO));

		/*
		 ********************* Dettaglio citazioni **********************
		 */
		TextView lblDettaglioCitazioni = (TextView) rowView
				.findViewById(R.id.lblDettaglioCitazioni);
		// Heading of the second block; the views below follow the same label-then-value pattern.
		lblDettaglioCitazioni.setText(Html.fromHtml(context.getString(R.string.statLblDettaglioCitazioni)));

		TextView lblTotali = (TextView) rowView.findViewById(R.id.lblTotali);
		lblTotali.setText(Html.fromHtml(context.getString(R.string.statLblTotaleFrasi)));

		TextView totali = (TextView) rowView.findViewById(R.id.totali);
		totali.setText(stats.get(StatisticheController.TAG_TOTALI));

		TextView lblEsatte = (TextView) rowView.findViewById(R.id.lblEsatte);
		lblEsatte.setText(Html.fromHtml(context.getString(R.string.statLblEsatte)));

		TextView esatte = (TextView) rowView.findViewById(R.id.esatte);
		esatte.setText(stats.get(StatisticheController.TAG_ESATTE));

		TextView lblErrate = (TextView) rowView.findViewById(R.id.lblErrate);
		lblErrate.setText(Html.fromHtml(context.getString(R.string.statLblErrate)));

		TextView errate = (TextView) rowView.findViewById(R.id.errate);
		errate.setText(stats.get(StatisticheController.TAG_ERRATE));

		TextView lblPercEsatte = (TextView) rowView.findViewById(R.id.lblPercEsatte);
		lblPercEsatte.setText(Html.fromHtml(context.getString(R.string.statLblPercEsatte)));

		TextView percEsatte = (TextView) rowView.findViewById(R.id.percEsatte);
		// The percentage arrives already computed as text; this adapter neither calculates it nor
		// appends a percent sign.
		percEsatte.setText(stats.get(StatisticheController.TAG_PERCESATTE));

		TextView lblPercErrate = (TextView) rowView.findViewById(R.id.lblPercErrate);
		lblPercErrate.setText(Html.fromHtml(context.getString(R.string.statLblPercErrate)));

		TextView percErrate = (TextView) rowView.findViewById(R.id.percErrate);
		percErrate.setText(stats.get(StatisticheController.TAG_PERCERRATE));

		return rowView;
	}

}
