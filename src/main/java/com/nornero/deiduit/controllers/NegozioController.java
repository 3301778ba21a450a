/*
 * Loads the shop catalogue for a locale and posts account updates for a user: the ad setting,
 * unlimited lives, the coin total and a purchase transaction. The catalogue reply is a JSON array
 * whose objects are flattened into string maps keyed by the TAG_ constants, which callers use to
 * read each row. Each update method posts its form values to a per-user path and returns the
 * boolean that JSONParser reads from the reply.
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

public class NegozioController {
	
	private  JSONParser jsonParser = new JSONParser();
	
	/**
	 * These public keys are used both to read each JSON row and to key the resulting map. They are
	 * static but not final, so reassigning one changes both lookups for every instance.
	 */
	public static String TAG_ID = "id";
	public static String TAG_CODICE = "codice";
	public static String TAG_DESCRIZIONE = "descrizione";
	public static String TAG_ORDINAMENTO = "ordinamento";
	public static String TAG_SFONDO = "sfondo";
	public static String TAG_PREZZO = "prezzo";

	/**
	 * A null reply gives an empty list. Every value is stored as a String, so callers must parse
	 * prezzo or ordinamento themselves.
	 */
	public ArrayList<HashMap<String, String>> getNegozio(String locale) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		
		ArrayList<HashMap<String, String>> negozioList = new ArrayList<HashMap<String, String>>();
		
		String url = DaGame.urlServer+"users/get_negozio.do";		

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("locale", locale));
		
		JSONArray result = jsonParser.makeHttpRequestForArray(url, "POST", params);
		if(result!=null) {
			
			for (int i = 0; i < result.length(); i++) {
				// The try wraps each row separately. A row missing any of the six keys is dropped
				// and the loop moves to the next one, so the list can be shorter than the array.
				try {
					JSONObject row = (JSONObject) result.get(i);
					
					HashMap<String, String> rowMap = new HashMap<String, String>();
					
					rowMap.put(TAG_ID, row.getString(TAG_ID));
					rowMap.put(TAG_CODICE, row.getString(TAG_CODICE));
					rowMap.put(TAG_DESCRIZIONE, row.getString(TAG_DESCRIZIONE));
					rowMap.put(TAG_ORDINAMENTO, row.getString(TAG_ORDINAMENTO));
					rowMap.put(TAG_SFONDO, row.getString(TAG_SFONDO));
					rowMap.put(TAG_PREZZO, row.getString(TAG_PREZZO));
					
					negozioList.add(rowMap);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return negozioList;
	}
	
	/**
	 * Posts valore to users/{id}/aggiorna_pubblicita.do. Only UnsupportedEncodingException is
	 * caught and turned into false; timeouts and protocol errors propagate. The next method
	 * follows the same pattern for unlimited lives.
	 */
	public boolean aggiornaPubblicita(long idUser, int value) throws ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		try {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("valore", String.valueOf(value)));



			String url = DaGame.urlServer+"users/"+String.valueOf(idUser)+"/aggiorna_pubblicita.do";

			return jsonParser.makeHttpRequestForBoolean(url, "POST", params);
		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean aggiornaViteinfinite(long idUser, int value) throws ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		try {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("valore", String.valueOf(value)));



			String url = DaGame.urlServer+"users/"+String.valueOf(idUser)+"/aggiorna_viteinfinite.do";

			return jsonParser.makeHttpRequestForBoolean(url, "POST", params);
		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Same pattern as above, but the amount is sent under the name coins rather than valore.
	 */
	public boolean aggiornaCoins(long idUser, int coins) throws ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		try {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("coins", String.valueOf(coins)));



			String url = DaGame.urlServer+"users/"+String.valueOf(idUser)+"/aggiorna_coins.do";

			return jsonParser.makeHttpRequestForBoolean(url, "POST", params);
		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Records a purchase, sending the order id under token and the purchase id under valore. costo
	 * is formatted with String.valueOf, so 0.99 gives "0.99" and 2.0 gives "2.0". Any exception
	 * yields false, so a network failure and a server refusal look the same to the caller.
	 */
	public boolean insertTransazione(long idUser, double costo, String orderId, int tipo, int id_acquisto) {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("costo", String.valueOf(costo)));
			params.add(new BasicNameValuePair("token", orderId));
			params.add(new BasicNameValuePair("tipo", String.valueOf(tipo)));
			params.add(new BasicNameValuePair("valore", String.valueOf(id_acquisto)));

			String url = DaGame.urlServer+"users/"+String.valueOf(idUser)+"/insertTransazione.do";

			return jsonParser.makeHttpRequestForBoolean(url, "POST", params);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
