/*
 * Fetches leaderboard pages for a user from the server: one by points, one from the
 * classificaCuffie endpoint and one by level. Each method posts the category, start position and
 * page size to a per-user URL under "users/", keeps the reply in classificaResult and copies seven
 * fields of each entry into a string map. getclassifica and getclassificaLivelli return maps with
 * the same keys, so one consumer can show either. getClassificaSfide stores the score under
 * punteggioTotale instead.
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

public class ClassificaController {

	public static String CATEGORIA_ALL = "@ALL";

	public static String TAG_USERNAME = "username";
	public static String TAG_USERID = "idUtente";
	public static String TAG_PUNTEGGIO = "puntiClassifica";
	public static String TAG_CUFFIE = "cuffie";
	public static String TAG_PUNTITOTALI = "punteggioTotale";
	public static String TAG_LIVELLI = "livello";
	public static String TAG_AVATAR = "avatar";
	public static String TAG_POSIZIONE = "posizione";
	public static String TAG_FACEBOOKID = "facebookId";
	public static String TAG_CONNESSO = "connesso";

	private JSONParser jsonParser;
	/**
	 * Holds the array from the latest request; each method assigns it before its loop, so no call
	 * depends on an earlier result.
	 */
	private JSONArray classificaResult = null;

	public ClassificaController() {
		jsonParser = new JSONParser();
	}

	/**
	 * position and size are sent as text, for example position 0 and size 20 become the parameters
	 * "0" and "20", together with the category code.
	 */
	public ArrayList<HashMap<String, String>> getclassifica(Long idUtente, String categoria, long position, long size) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		ArrayList<HashMap<String, String>> mClassifica = new ArrayList<HashMap<String, String>>();

		String urlServer = DaGame.urlServer;
		String pageUrl = urlServer.concat("users/");
		// With idUtente 7 the URL is urlServer + "users/7/classifica.do"; a null idUtente throws
		// NullPointerException.
		pageUrl = pageUrl.concat(idUtente.toString()).concat("/classifica.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("categoria", categoria));
		params.add(new BasicNameValuePair("position", String.valueOf(position)));
		params.add(new BasicNameValuePair("size", String.valueOf(size)));

		// getting JSON string from URL
		classificaResult = jsonParser.makeHttpRequestForArray(pageUrl, "POST", params);

		// ciclo per tutti gli utenti in classifica
		if (classificaResult != null) {

			for (int j = 0; j < classificaResult.length(); ++j) {

				try {

					// Each entry needs all seven keys; one missing key throws JSONException and
					// drops only that entry, so a page can hold fewer entries than the server
					// sent.
					JSONObject c1 = (JSONObject) classificaResult.get(j);

					HashMap<String, String> map1 = new HashMap<String, String>();
					map1.put(TAG_USERNAME, c1.getString(TAG_USERNAME));
					map1.put(TAG_PUNTEGGIO, c1.getString(TAG_PUNTEGGIO));
					map1.put(TAG_AVATAR, c1.getString(TAG_AVATAR));
					map1.put(TAG_POSIZIONE, c1.getString(TAG_POSIZIONE));
					map1.put(TAG_USERID, c1.getString(TAG_USERID));
					map1.put(TAG_FACEBOOKID, c1.getString(TAG_FACEBOOKID));
					map1.put(TAG_CONNESSO, c1.getString(TAG_CONNESSO));
					mClassifica.add(map1);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		return mClassifica;
	}

	/**
	 * Same request shape, posted to classificaCuffie.do; the score is read from punteggioTotale
	 * and kept under that key.
	 */
	public ArrayList<HashMap<String, String>> getClassificaSfide(Long idUtente, String categoria, long position, long size) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		ArrayList<HashMap<String, String>> mClassifica = new ArrayList<HashMap<String, String>>();

		String urlServer = DaGame.urlServer;
		String pageUrl = urlServer.concat("users/");
		pageUrl = pageUrl.concat(idUtente.toString()).concat("/classificaCuffie.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("categoria", categoria));
		params.add(new BasicNameValuePair("position", String.valueOf(position)));
		params.add(new BasicNameValuePair("size", String.valueOf(size)));

		// getting JSON string from URL
		classificaResult = jsonParser.makeHttpRequestForArray(pageUrl, "POST", params);

		// ciclo per tutti gli utenti in classifica
		if (classificaResult != null) {

			for (int j = 0; j < classificaResult.length(); ++j) {

				try {

					JSONObject c1 = (JSONObject) classificaResult.get(j);

					HashMap<String, String> map1 = new HashMap<String, String>();
					map1.put(TAG_USERNAME, c1.getString(TAG_USERNAME));
					map1.put(TAG_PUNTITOTALI, c1.getString(TAG_PUNTITOTALI));
					map1.put(TAG_AVATAR, c1.getString(TAG_AVATAR));
					map1.put(TAG_POSIZIONE, c1.getString(TAG_POSIZIONE));
					map1.put(TAG_USERID, c1.getString(TAG_USERID));
					map1.put(TAG_FACEBOOKID, c1.getString(TAG_FACEBOOKID));
					map1.put(TAG_CONNESSO, c1.getString(TAG_CONNESSO));

					mClassifica.add(map1);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		return mClassifica;
	}

	/**
	 * Same request shape, posted to classificaLivelli.do.
	 */
	public ArrayList<HashMap<String, String>> getclassificaLivelli(Long idUtente, String categoria, long position, long size) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		ArrayList<HashMap<String, String>> mClassifica = new ArrayList<HashMap<String, String>>();

		String urlServer = DaGame.urlServer;
		String pageUrl = urlServer.concat("users/");
		pageUrl = pageUrl.concat(idUtente.toString()).concat("/classificaLivelli.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("categoria", categoria));
		params.add(new BasicNameValuePair("position", String.valueOf(position)));
		params.add(new BasicNameValuePair("size", String.valueOf(size)));

		// getting JSON string from URL
		classificaResult = jsonParser.makeHttpRequestForArray(pageUrl, "POST", params);

		// ciclo per tutti gli utenti in classifica
		if (classificaResult != null) {

			for (int j = 0; j < classificaResult.length(); ++j) {

				try {

					JSONObject c1 = (JSONObject) classificaResult.get(j);

					HashMap<String, String> map1 = new HashMap<String, String>();
					map1.put(TAG_USERNAME, c1.getString(TAG_USERNAME));
					// The level is stored under the puntiClassifica key, so code that displays
					// getclassifica results reads the level from the same key without changes.
					map1.put(TAG_PUNTEGGIO, c1.getString(TAG_LIVELLI));
					map1.put(TAG_AVATAR, c1.getString(TAG_AVATAR));
					map1.put(TAG_POSIZIONE, c1.getString(TAG_POSIZIONE));
					map1.put(TAG_USERID, c1.getString(TAG_USERID));
					map1.put(TAG_FACEBOOKID, c1.getString(TAG_FACEBOOKID));
					map1.put(TAG_CONNESSO, c1.getString(TAG_CONNESSO));
					mClassifica.add(map1);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		return mClassifica;
	}

}
