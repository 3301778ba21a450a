/*
 * Fetches lists of possible opponents for a user from the game server and turns each JSON element
 * into a string map keyed by the TAG_ constants. Each of the three public methods builds a
 * per-user URL under "sfide/" and posts an empty parameter list through the shared JSONParser. It
 * stores the reply in elencoAvversariResult and maps every element through fillData. The methods
 * differ only in the endpoint name, so callers choose the kind of list by choosing the method.
 */
package com.nornero.deiduit.controllers;

import com.nornero.deiduit.activities.AvversariActivity;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvversariController {
	private JSONParser jsonParser;
    /**
     * Holds the array from the most recent request; every public method overwrites it before
     * reading it, so no result carries over between calls.
     */
    private JSONArray elencoAvversariResult = null;
	private AvversariActivity activity;

	/**
	 * These keys are used both to read the server JSON and as keys of the returned maps, so
	 * consumers look values up with these same constants.
	 */
	public static final String TAG_USERNAME = "username";
	public static final String TAG_ID = "id";
	public static final String TAG_EMAIL = "email";
	public static final String TAG_FBID = "facebookid";
	public static final String TAG_AVATAR = "avatar";
	public static final String TAG_CUFFIE = "cuffie";
	public static final String TAG_LIVELLO = "livello";
	public static final String TAG_AMICO = "isAmico";
	public static final String TAG_BLOCCATO = "isBloccato";
	public static String TAG_CONNESSO = "connesso";

	public AvversariController(AvversariActivity av) {
		activity = av;
		jsonParser = new JSONParser();
	}

	/**
	 * Returns the random opponents, or an empty list when the parser returns null or the array has
	 * no elements; the declared network exceptions pass up to the caller unhandled.
	 */
	public ArrayList<HashMap<String, String>> avversariDisponibiliRandom(Long idUsr) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException,
			ConnectTimeoutException {
		ArrayList<HashMap<String, String>> mElencoAvversariList = new ArrayList<HashMap<String, String>>();

		String urlServer = DaGame.urlServer;
		String pageUrl = urlServer.concat("sfide/");
		// With idUsr 42 the URL becomes urlServer + "sfide/42/avversariRandom.do"; a null idUsr
		// throws NullPointerException here.
		pageUrl = pageUrl.concat(idUsr.toString()).concat("/avversariRandom.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// getting JSON string from URL
		elencoAvversariResult = jsonParser.makeHttpRequestForArray(pageUrl, "POST", params);

		// ciclo per tutti gli avversari
		if (elencoAvversariResult != null) {

			for (int j = 0; j < elencoAvversariResult.length(); ++j) {

				try {

					// A JSONException drops only this element and the loop goes on; an element
					// that is not an object raises ClassCastException, which this handler does not
					// catch.
					JSONObject avversario = (JSONObject) elencoAvversariResult.get(j);
					mElencoAvversariList.add(fillData(avversario));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		return mElencoAvversariList;
	}

	/**
	 * Same flow as avversariDisponibiliRandom, against the avversariByAmici.do endpoint.
	 */
	public ArrayList<HashMap<String, String>> avversariDisponibiliTraAmici(Long idUsr) throws UnsupportedEncodingException, ClientProtocolException,
			SocketTimeoutException, ConnectTimeoutException {
		ArrayList<HashMap<String, String>> mElencoAvversariList = new ArrayList<HashMap<String, String>>();

		String urlServer = DaGame.urlServer;
		String pageUrl = urlServer.concat("sfide/");
		pageUrl = pageUrl.concat(idUsr.toString()).concat("/avversariByAmici.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// getting JSON string from URL
		elencoAvversariResult = jsonParser.makeHttpRequestForArray(pageUrl, "POST", params);

		// ciclo per tutti gli avversari
		if (elencoAvversariResult != null) {

			for (int j = 0; j < elencoAvversariResult.length(); ++j) {

				try {

					JSONObject avversario = (JSONObject) elencoAvversariResult.get(j);
					mElencoAvversariList.add(fillData(avversario));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		return mElencoAvversariList;
	}

	/**
	 * Same flow as avversariDisponibiliRandom, against the avversariRecenti.do endpoint.
	 */
	public ArrayList<HashMap<String, String>> avversariRecenti(Long idUsr) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException,
			ConnectTimeoutException {
		ArrayList<HashMap<String, String>> mElencoAvversariList = new ArrayList<HashMap<String, String>>();

		String urlServer = DaGame.urlServer;
		String pageUrl = urlServer.concat("sfide/");
		pageUrl = pageUrl.concat(idUsr.toString()).concat("/avversariRecenti.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// getting JSON string from URL
		elencoAvversariResult = jsonParser.makeHttpRequestForArray(pageUrl, "POST", params);

		// ciclo per tutti gli avversari
		if (elencoAvversariResult != null) {

			for (int j = 0; j < elencoAvversariResult.length(); ++j) {

				try {

					JSONObject avversario = (JSONObject) elencoAvversariResult.get(j);
					mElencoAvversariList.add(fillData(avversario));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		return mElencoAvversariList;
	}

	/**
	 * Copies only the keys present in the object, so a returned map can lack any key and consumers
	 * must allow for absent entries. The try wraps all the puts: if one getString throws, the
	 * later keys are skipped, but the partly filled map is still returned and added to the list.
	 */
	private HashMap<String, String> fillData(JSONObject c1) {
		HashMap<String, String> map1 = new HashMap<String, String>();

		try {
			if (c1.has(TAG_USERNAME))
				map1.put(TAG_USERNAME, c1.getString(TAG_USERNAME));
			if (c1.has(TAG_ID))
				map1.put(TAG_ID, c1.getString(TAG_ID));
			if (c1.has(TAG_EMAIL))
				map1.put(TAG_EMAIL, c1.getString(TAG_EMAIL));
			if (c1.has(TAG_FBID))
				map1.put(TAG_FBID, c1.getString(TAG_FBID));
			if (c1.has(TAG_AVATAR))
				map1.put(TAG_AVATAR, c1.getString(TAG_AVATAR));
			if (c1.has(TAG_CUFFIE))
				map1.put(TAG_CUFFIE, c1.getString(TAG_CUFFIE));
			if (c1.has(TAG_LIVELLO))
				map1.put(TAG_LIVELLO, c1.getString(TAG_LIVELLO));
			if (c1.has(TAG_AMICO))
				map1.put(TAG_AMICO, c1.getString(TAG_AMICO));
			if (c1.has(TAG_BLOCCATO))
				map1.put(TAG_BLOCCATO, c1.getString(TAG_BLOCCATO));
			if (c1.has(TAG_FBID))
				map1.put(TAG_FBID, c1.getString(TAG_FBID));
			if (c1.has(TAG_CONNESSO))
				map1.put(TAG_CONNESSO, c1.getString(TAG_CONNESSO));

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return map1;
	}

}
