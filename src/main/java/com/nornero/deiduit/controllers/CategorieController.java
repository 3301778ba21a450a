/*
 * Requests one page of quiz categories for a user and returns them as a list of string maps keyed
 * by the TAG_ constants. elencoCategorie posts paging and locale parameters to a per-user "sfide/"
 * URL through JSONParser and copies five fields from each returned object.
 */
package com.nornero.deiduit.controllers;

import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.JSONParser;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorieController {
	private JSONParser jsonParser;

	public static final String TAG_SFONDO = "sfondo";
	public static final String TAG_DETTAGLIO = "dettaglio";
	public static final String TAG_DESCRIZIONE = "descrizione";
	public static final String TAG_CODICE = "codice";
	public static final String TAG_NUMERO_CITAZIONI = "numeroCitazioni";

	public CategorieController() {
		jsonParser = new JSONParser();
	}

	/**
	 * start is sent as "position" and stop as "size", so stop acts as a page size, not an end
	 * index; for example start 20 and stop 10 send position=20 and size=10.
	 */
	public ArrayList<HashMap<String, String>> elencoCategorie(Long idUsr, long start, long stop, String locale) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		ArrayList<HashMap<String, String>> mCategorieList = new ArrayList<HashMap<String, String>>();

		String urlServer = DaGame.urlServer;
		String pageUrl = urlServer.concat("sfide/");
		pageUrl = pageUrl.concat(idUsr.toString()).concat("/elenco_categorie.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("position", String.valueOf(start)));
		params.add(new BasicNameValuePair("size", String.valueOf(stop)));
		params.add(new BasicNameValuePair("locale", locale));

		// getting JSON string from URL
		JSONArray categorie = jsonParser.makeHttpRequestForArray(pageUrl, "POST", params);

		// ciclo per tutte le categorie
		if (categorie != null) {

			for (int j = 0; j < categorie.length(); ++j) {

				try {

					// Every field is required: a missing key throws JSONException, the half-built
					// map is discarded and the next category is read, so fewer entries can come
					// back than the server sent.
					JSONObject c1 = (JSONObject) categorie.get(j);

					HashMap<String, String> map1 = new HashMap<String, String>();
					map1.put(TAG_SFONDO, c1.getString(TAG_SFONDO));
					map1.put(TAG_DETTAGLIO, c1.getString(TAG_DETTAGLIO));
					map1.put(TAG_DESCRIZIONE, c1.getString(TAG_DESCRIZIONE));
					map1.put(TAG_CODICE, c1.getString(TAG_CODICE));
					map1.put(TAG_NUMERO_CITAZIONI, c1.getString(TAG_NUMERO_CITAZIONI));
					mCategorieList.add(map1);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		return mCategorieList;
	}

}
