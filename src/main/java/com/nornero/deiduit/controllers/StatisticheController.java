/*
 * Fetches a user's personal statistics and per-opponent statistics, turning each JSON record into
 * a map of strings keyed by the TAG constants. Both methods POST through the parser made in the
 * constructor, put the user id in the path, and give an empty list when the answer is null. A
 * record missing any expected key is dropped, because every key is read with getString inside the
 * try for that record.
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

public class StatisticheController {
	
	private JSONParser jsonParser;
	
	/**
	 * A value callers can pass as categoria.
	 */
	public static String CATEGORIA_ALL = "@ALL";
	
	/**
	 * Keys for the personal statistics: the same constant is both the JSON key read and the map
	 * key written. The fields are static but not final, so reassigning one changes both at once.
	 */
	public static String TAG_TOTALI = "totali";
	public static String TAG_ESATTE = "esatte";
	public static String TAG_ERRATE = "errate";
	public static String TAG_GIOCATE = "giocate";
	public static String TAG_VINTE = "vinte";
	public static String TAG_PERSE = "perse";
	public static String TAG_PAREGGIATE = "pareggiate";
	public static String TAG_PUNTEGGIOMASSIMO = "punteggioMassimo";
	public static String TAG_PERCESATTE = "percEsatte";
	public static String TAG_PERCERRATE = "percErrate";
	
	/**
	 * Keys for the opponent statistics; TAG_GIOCATE is shared with the personal maps.
	 */
	public static String TAG_VITTORIE = "vittorie";
	public static String TAG_SCONFITTE = "sconfitte";
	public static String TAG_PAREGGI = "pareggi";
	public static String TAG_AVVERSARIO = "avversario";
	public static String TAG_FBIDAVVERSARIO = "fbIdAvversario";
	public static String TAG_AVATARAVVERSARIO = "avatarAvversario";
	
	public StatisticheController() {
		jsonParser = new JSONParser();
	}
	
	public ArrayList<HashMap<String, String>> getStatistichePersonali(Long idUtente, String categoria) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException{
		
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		
		String url = DaGame.urlServer.concat("users/").concat(idUtente.toString()).concat("/statistichePersonali.do");
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		// The category is the only form parameter; the user id goes in the path.
		params.add(new BasicNameValuePair("categoria", categoria));
		
		JSONArray json = jsonParser.makeHttpRequestForArray(url, "POST", params);
	    
	    if(json!=null){
	        for(int i=0;i<json.length();i++){
	        	try {
					// The element must be a JSONObject. One missing key aborts the record before
					// result.add, so no partial map is ever returned.
					JSONObject j = (JSONObject) json.get(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(TAG_GIOCATE, j.getString(TAG_GIOCATE));
					map.put(TAG_VINTE, j.getString(TAG_VINTE));
					map.put(TAG_PERSE, j.getString(TAG_PERSE));
					map.put(TAG_PAREGGIATE, j.getString(TAG_PAREGGIATE));
					map.put(TAG_PUNTEGGIOMASSIMO, j.getString(TAG_PUNTEGGIOMASSIMO));
					map.put(TAG_TOTALI, j.getString(TAG_TOTALI));
					map.put(TAG_ESATTE, j.getString(TAG_ESATTE));
					map.put(TAG_ERRATE, j.getString(TAG_ERRATE));
					map.put(TAG_PERCESATTE, j.getString(TAG_PERCESATTE));
					map.put(TAG_PERCERRATE, j.getString(TAG_PERCERRATE));
					result.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	    }
		
		return result;
		
	}
	
	public ArrayList<HashMap<String, String>> getStatisticheAvversari(Long idUtente) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException{
		
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		
		// Only the user id is sent, in the path, with an empty form.
		String url = DaGame.urlServer.concat("users/").concat(idUtente.toString()).concat("/statisticheAvversari.do");
		
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		
		JSONArray json = jsonParser.makeHttpRequestForArray(url, "POST", list);
	    
	    if(json!=null){
	        for(int i=0;i<json.length();i++){
	        	try {
					// Same rule as in the personal statistics: a record is added only when all
					// seven keys can be read.
					JSONObject j = (JSONObject) json.get(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(TAG_GIOCATE, j.getString(TAG_GIOCATE));
					map.put(TAG_VITTORIE, j.getString(TAG_VITTORIE));
					map.put(TAG_SCONFITTE, j.getString(TAG_SCONFITTE));
					map.put(TAG_PAREGGI, j.getString(TAG_PAREGGI));
					map.put(TAG_AVVERSARIO, j.getString(TAG_AVVERSARIO));
					map.put(TAG_FBIDAVVERSARIO, j.getString(TAG_FBIDAVVERSARIO));
					map.put(TAG_AVATARAVVERSARIO, j.getString(TAG_AVATARAVVERSARIO));
					result.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	    }
		
		return result;
		
	}
	
}
