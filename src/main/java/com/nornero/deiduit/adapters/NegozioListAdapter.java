/*
 * Renders shop items as row_item_negozio rows and connects each row's buy button to
 * NegozioActivity.purchase. The image is a drawable looked up by the name in TAG_SFONDO. The
 * item's numeric ordering picks the description and the button label, and for values 1 to 7 it
 * replaces the server description with a local string. Before purchase runs, the item's price is
 * stored in DaGame.costo. Subscriptions already marked active in DaGame are not bought again.
 */
package com.nornero.deiduit.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornero.deiduit.R;
import com.nornero.deiduit.activities.NegozioActivity;
import com.nornero.deiduit.controllers.NegozioController;
import com.nornero.deiduit.model.DaGame;

import java.util.ArrayList;
import java.util.HashMap;

public class NegozioListAdapter extends ArrayAdapter<HashMap<String, String>> {
    private Context context;
    private ArrayList<HashMap<String, String>> negozio;

    public NegozioListAdapter(Activity context, ArrayList<HashMap<String, String>> negozio) {
        super(context, R.layout.row_item_negozio, negozio);
        this.context = context;
        this.negozio = negozio;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_item_negozio, null, true);

        HashMap<String, String> negozioItem = negozio.get(position);
        final String codice = negozioItem.get(NegozioController.TAG_CODICE);
        final String prezzo = negozioItem.get(NegozioController.TAG_PREZZO);
        // A missing or non-numeric value throws. Values outside 1 to 7 go to default, which keeps
        // the HTML description and the layout's button text.
        int ordinamento = Integer.parseInt(negozioItem.get(NegozioController.TAG_ORDINAMENTO));

        ImageView img = (ImageView) rowView.findViewById(R.id.img);
        img.setImageResource(getImageId(context, negozioItem.get(NegozioController.TAG_SFONDO)));

        TextView lblDescrizione = (TextView) rowView.findViewById(R.id.lblDescrizione);
        // Html.fromHtml renders the markup in the server description. Cases 1 to 7 below overwrite
        // it.
        lblDescrizione.setText(Html.fromHtml(negozioItem.get(NegozioController.TAG_DESCRIZIONE)));

        final TextView btnCompra = (TextView) rowView.findViewById(R.id.btnCompra);
        btnCompra.setTransformationMethod(null);

        switch (ordinamento) {
            case 1:
                lblDescrizione.setText(Html.fromHtml(context.getString(R.string.negozio1)));
                // Shows attivo only for the remove_ads_sub code while DaGame.pubblicita is 1.
                // Otherwise the price gets a euro sign, so 1,99 becomes 1,99 €.
                if (codice.equals("remove_ads_sub") && DaGame.pubblicita == 1) {
                    btnCompra.setText(context.getString(R.string.attivo));
                } else {
                    btnCompra.setText(negozioItem.get(NegozioController.TAG_PREZZO).concat(" €"));
                }
                break;
            case 2:
                lblDescrizione.setText(context.getString(R.string.negozio5));
                // This check depends only on DaGame.viteinfinite, not on this item's code.
                if (DaGame.viteinfinite == 1) {
                    btnCompra.setText(context.getString(R.string.attivo));
                } else {
                    btnCompra.setText(negozioItem.get(NegozioController.TAG_PREZZO).concat(" €"));
                }
                break;
            case 3:
                lblDescrizione.setText(context.getString(R.string.negozio4));
                btnCompra.setText(negozioItem.get(NegozioController.TAG_PREZZO).concat(" €"));
                break;
            case 4:
                lblDescrizione.setText(context.getString(R.string.negozio3));
                btnCompra.setText(negozioItem.get(NegozioController.TAG_PREZZO).concat(" €"));
                break;
            case 5:
                lblDescrizione.setText(context.getString(R.string.negozio2));
                btnCompra.setText(negozioItem.get(NegozioController.TAG_PREZZO).concat(" €"));
                break;
            case 6:
                lblDescrizione.setText(context.getString(R.string.negozio6));
                btnCompra.setText(negozioItem.get(NegozioController.TAG_PREZZO).concat(" €"));
                break;
            case 7:
                lblDescrizione.setText(context.getString(R.string.negozio7));
                btnCompra.setText(negozioItem.get(NegozioController.TAG_PREZZO).concat(" €"));
                break;
            default:
                break;
        }

        btnCompra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A purchase happens only when the context is a NegozioActivity; anywhere else the
                // tap does nothing.
                if (context instanceof NegozioActivity) {
                    // Skips an already active remove_ads_sub or vite_infinite item, so an active
                    // subscription cannot be bought twice from this button.
                    if (!(codice.equals("remove_ads_sub") && DaGame.pubblicita == 1) && !(codice.equals("vite_infinite") && DaGame.viteinfinite == 1)) {
                        // Swaps the decimal comma for a dot so parseDouble accepts it, so 1,99
                        // becomes 1.99. Any other non-numeric character throws
                        // NumberFormatException. The value is set before purchase is called.
                        DaGame.costo = Double.parseDouble(prezzo.replace(",", "."));
                        ((NegozioActivity)context).purchase(codice);
                    }
                }
            }
        });

        return rowView;
    }

    /**
     * Resolves a drawable by name at run time. If this package has no drawable with that name, it
     * returns 0.
     */
    public static int getImageId(Context context, String imageName) {
        return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
    }
}
