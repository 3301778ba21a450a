/*
 * Shows each goal map as a row_item_obiettivi row with a title and a description, styled by
 * whether TAG_RAGGIUNTO is the string true. A reached goal gets the ok symbol, a background
 * drawable named by TAG_RESULT and a 0xFF0B2D00 row colour. Any other goal shows TAG_PERCENTUALE
 * as text on a 0xFF7A1321 row.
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
import com.nornero.deiduit.controllers.ObiettiviController;

import java.util.ArrayList;
import java.util.HashMap;

public class ObiettiviListAdapter extends ArrayAdapter<HashMap<String, String>> {
    private Context context;
    /**
     * Kept by reference and also passed to the superclass, so position indexes the entries that
     * the list view counts.
     */
    private ArrayList<HashMap<String, String>> obiettivi;

    public ObiettiviListAdapter(Activity context, ArrayList<HashMap<String, String>> obiettivi) {
        super(context, R.layout.row_item_obiettivi, obiettivi);
        this.context = context;
        this.obiettivi = obiettivi;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_item_obiettivi, null, true);

        ImageView rowImgSimbolo = (ImageView) rowView.findViewById(R.id.imgObiSimbolo);

        HashMap<String, String> obiettivo = obiettivi.get(position);
        String raggiunto = obiettivo.get(ObiettiviController.TAG_RAGGIUNTO);
        String percentuale = obiettivo.get(ObiettiviController.TAG_PERCENTUALE);

        TextView lblObiTitolo = (TextView) rowView.findViewById(R.id.lblObiTitolo);
        lblObiTitolo.setText(obiettivo.get(ObiettiviController.TAG_TITOLO));

        TextView lblObiDescrizione = (TextView) rowView.findViewById(R.id.lblObiDescrizione);
        lblObiDescrizione.setText(obiettivo.get(ObiettiviController.TAG_DESCRIZIONE));

        TextView layResult = (TextView) rowView.findViewById(R.id.layRowResult);
        // getDimension returns pixels, which setPadding takes as they are.
        int paddingPx = (int) getContext().getResources().getDimension(R.dimen.obiPadPerc);
        layResult.setPadding(paddingPx, 0, 0, 0);

        String result = obiettivo.get(ObiettiviController.TAG_RESULT);

        // Only the exact lowercase string true counts as reached, and a missing value throws
        // NullPointerException.
        if (raggiunto.equals("true")) {
            rowImgSimbolo.setImageResource(getImageId(context, "ok")); 
            // The drawable name comes from the data. An unknown name resolves to id 0.
            layResult.setBackgroundResource(getImageId(context, result));
            rowView.setBackgroundColor(0xFF0B2D00);
        } else {
            layResult.setText(percentuale);
            rowView.setBackgroundColor(0xFF7A1321);
        }

        return rowView;
    }

    /**
     * getIdentifier returns 0 when this package has no drawable with the given name.
     */
    public static int getImageId(Context context, String imageName) {
        return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
    }
}
