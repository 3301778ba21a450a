/*
 * Fetches the user's achievements for a locale from users/{id}/obiettivi.do. Each JSON object in
 * the returned array is flattened into a string map keyed by the TAG_ constants, which callers use
 * to read the fields.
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

public class ObiettiviController {
	
	// JSON Parser
	private  JSONParser jsonParser = new JSONParser();
	

	/**
	 * These public, non-final keys serve both as the JSON lookup names and as the map keys, so
	 * changing one changes both.
	 */
	public static String TAG_SIMBOLO = "simbolo";
	public static String TAG_TITOLO = "titolo";
	public static String TAG_DESCRIZIONE = "descrizione";
	public static String TAG_RESULT = "result";
	public static String TAG_RAGGIUNTO = "raggiunto";
	public static String TAG_PERCENTUALE = "percentuale";
	
	/**
	 * idUser.toString() makes a null id throw NullPointerException before any request is sent. A
	 * null reply gives an empty list.
	 */
	public ArrayList<HashMap<String, String>> getObiettiviUtente(Long idUser, String locale) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {

		ArrayList<HashMap<String, String>> obiettiviUtenteList = new ArrayList<HashMap<String, String>>();

		String url = DaGame.urlServer+"users/"+idUser.toString()+"/obiettivi.do";
		
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The category is always sent as the fixed value @ALL; callers have no way to pass
		// another.
		params.add(new BasicNameValuePair("categoria", "@ALL"));
		params.add(new BasicNameValuePair("locale", locale));
		JSONArray result = jsonParser.makeHttpRequestForArray(url, "POST", params);
		if(result!=null) {
			
			for (int i = 0; i < result.length(); i++) {
				// The try wraps each row separately, so a row missing any of the six keys is
				// skipped and the remaining rows are still added.
				try {
					JSONObject row = (JSONObject) result.get(i);
					
					HashMap<String, String> rowMap = new HashMap<String, String>();
					
					rowMap.put(TAG_SIMBOLO, row.getString(TAG_SIMBOLO));
					rowMap.put(TAG_TITOLO, row.getString(TAG_TITOLO));
					rowMap.put(TAG_DESCRIZIONE, row.getString(TAG_DESCRIZIONE));
					rowMap.put(TAG_RESULT, row.getString(TAG_RESULT));
					rowMap.put(TAG_RAGGIUNTO, row.getString(TAG_RAGGIUNTO));
					rowMap.put(TAG_PERCENTUALE, row.getString(TAG_PERCENTUALE));
					obiettiviUtenteList.add(rowMap);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return obiettiviUtenteList;
	}
}
