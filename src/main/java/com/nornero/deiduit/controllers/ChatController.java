/*
 * Talks to the server's chat and user endpoints: it lists a user's conversations, lists friends,
 * searches users and sends a request to delete conversations. Each fetch posts through one
 * JSONParser, receives a JSON array and converts each object into a string map keyed by the TAG_
 * constants. Conversations and search results require every field, while friends go through
 * fillData, which copies only the keys that are present. The delete call sends no parameters and
 * ignores the reply.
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

public class ChatController {
	/**
	 * These keys are shared between reading the server JSON and the maps handed to callers.
	 */
	public static String TAG_IDUTENTE = "idMittente";
	public static String TAG_IDDESTINATARIO = "idDestinatario";
	public static String TAG_DATAINVIO = "dataInvio";
	public static String TAG_TIPO = "tipo";
	public static String TAG_LETTO = "letto";
	public static String TAG_TESTO = "testo";
	public static String TAG_INTERLOCUTORE = "interlocutore";
	public static String TAG_AVATAR = "avatar";
	public static String TAG_IDINTERLOCUTORE = "idInterlocutore";
	public static String TAG_FBIDMITTENTE = "fbidMittente";
	public static String TAG_FBIDDESTINATARIO = "fbidDestinatario";
	public static String TAG_USERNAME = "username";
	public static String TAG_ID = "id";
	public static String TAG_FACEBOOKID = "facebookid";
	public static String TAG_CONNESSO = "connesso";
	public static String TAG_ISAMICO = "isAmico";
	public static String TAG_RIVINCITA = "rivincita";

	private JSONParser jsonParser;

	public ChatController() {
		jsonParser = new JSONParser();
	}

	/**
	 * The id is turned into text with String.valueOf, so a null idUsr becomes the text "null" in
	 * the path instead of throwing.
	 */
	public ArrayList<HashMap<String, String>> getListaConversazioni(Long idUsr) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException,
			ConnectTimeoutException {
		ArrayList<HashMap<String, String>> mListaChat = new ArrayList<HashMap<String, String>>();

		String urlServer = DaGame.urlServer;
		String pageUrl = urlServer.concat("users/").concat(String.valueOf(idUsr)).concat("/").concat("/getListaConversazioni.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// getting JSON string from URL
		JSONArray elencoConversazioni = jsonParser.makeHttpRequestForArray(pageUrl, "POST", params);

		// ciclo per tutte le conversazioni
		if (elencoConversazioni != null) {

			for (int j = 0; j < elencoConversazioni.length(); ++j) {

				try {

					// All eleven fields are required; if any is missing, getString throws, that
					// conversation is skipped and the loop moves on to the next one.
					JSONObject c1 = (JSONObject) elencoConversazioni.get(j);

					HashMap<String, String> map1 = new HashMap<String, String>();
					map1.put(TAG_IDUTENTE, c1.getString(TAG_IDUTENTE));
					map1.put(TAG_IDDESTINATARIO, c1.getString(TAG_IDDESTINATARIO));
					map1.put(TAG_TESTO, c1.getString(TAG_TESTO));
					map1.put(TAG_DATAINVIO, c1.getString(TAG_DATAINVIO));
					map1.put(TAG_TIPO, c1.getString(TAG_TIPO));
					map1.put(TAG_LETTO, c1.getString(TAG_LETTO));
					map1.put(TAG_INTERLOCUTORE, c1.getString(TAG_INTERLOCUTORE));
					map1.put(TAG_IDINTERLOCUTORE, c1.getString(TAG_IDINTERLOCUTORE));
					map1.put(TAG_AVATAR, c1.getString(TAG_AVATAR));
					map1.put(TAG_FBIDMITTENTE, c1.getString(TAG_FBIDMITTENTE));
					map1.put(TAG_FBIDDESTINATARIO, c1.getString(TAG_FBIDDESTINATARIO));
					mListaChat.add(map1);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
		return mListaChat;
	}

	/**
	 * The request carries no user id or parameters, and the parser's return value is discarded, so
	 * the caller gets no result; network exceptions still propagate.
	 */
	public void eliminaConversazioniCancellate() throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException,
			ConnectTimeoutException {

		String urlServer = DaGame.urlServer;
		String pageUrl = urlServer.concat("users/").concat("eliminaConversazione.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// getting JSON string from URL
		jsonParser.makeHttpRequest(pageUrl, "POST", params);

	}

	public ArrayList<HashMap<String, String>> getListaAmici(Long idUsr) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException,
			ConnectTimeoutException {
		ArrayList<HashMap<String, String>> mListaAmici = new ArrayList<HashMap<String, String>>();

		String urlServer = DaGame.urlServer;
		String pageUrl = urlServer.concat("sfide/");
		// Unlike getListaConversazioni, this uses idUsr.toString(), so a null id throws
		// NullPointerException.
		pageUrl = pageUrl.concat(idUsr.toString()).concat("/get_lista_amici.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// getting JSON string from URL
		JSONArray elencoAmici = jsonParser.makeHttpRequestForArray(pageUrl, "POST", params);

		// ciclo per tutti gli amici
		if (elencoAmici != null) {

			for (int j = 0; j < elencoAmici.length(); ++j) {
				try {
					JSONObject avversario = (JSONObject) elencoAmici.get(j);
					mListaAmici.add(fillData(avversario));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return mListaAmici;
	}

	/**
	 * Reads a subset of user fields, each only when present; a getString failure stops the
	 * copying, but the partial map is still returned.
	 */
	private HashMap<String, String> fillData(JSONObject c1) {
		HashMap<String, String> map1 = new HashMap<String, String>();

		try {
			if (c1.has(TAG_USERNAME))
				map1.put(TAG_USERNAME, c1.getString(TAG_USERNAME));
			if (c1.has(TAG_ID))
				map1.put(TAG_ID, c1.getString(TAG_ID));
			if (c1.has(TAG_AVATAR))
				map1.put(TAG_AVATAR, c1.getString(TAG_AVATAR));
			if (c1.has(TAG_FACEBOOKID))
				map1.put(TAG_FACEBOOKID, c1.getString(TAG_FACEBOOKID));
			if (c1.has(TAG_CONNESSO))
				map1.put(TAG_CONNESSO, c1.getString(TAG_CONNESSO));
			if (c1.has(TAG_RIVINCITA))
				map1.put(TAG_RIVINCITA, c1.getString(TAG_RIVINCITA));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return map1;
	}

	/**
	 * idUtenteDaIgnorare goes into the path, while username is sent as "testo" and usernameAmico
	 * as "usernameUtente".
	 */
	public ArrayList<HashMap<String, String>> getRicercaUtenti(long idUtenteDaIgnorare, String username, String usernameAmico) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {

		ArrayList<HashMap<String, String>> mRicercaUtenti = new ArrayList<HashMap<String, String>>();

		String urlServer = DaGame.urlServer;
		String pageUrl = urlServer.concat("users/").concat(String.valueOf(idUtenteDaIgnorare)).concat("/getInfoRicercaUtenteChat.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("testo", username));
		params.add(new BasicNameValuePair("usernameUtente", usernameAmico));

		// getting JSON string from URL
		JSONArray elencoRisultati = jsonParser.makeHttpRequestForArray(pageUrl, "POST", params);

		// ciclo per tutti gli utenti trovati
		if (elencoRisultati != null) {

			for (int j = 0; j < elencoRisultati.length(); ++j) {
				try {

					// Seven fields are required here, including isAmico and rivincita, which
					// fillData treats as optional; an element missing any of them is skipped.
					JSONObject c1 = (JSONObject) elencoRisultati.get(j);

					HashMap<String, String> map1 = new HashMap<String, String>();
					map1.put(TAG_ID, c1.getString(TAG_ID));
					map1.put(TAG_USERNAME, c1.getString(TAG_USERNAME));
					map1.put(TAG_AVATAR, c1.getString(TAG_AVATAR));
					map1.put(TAG_ISAMICO, c1.getString(TAG_ISAMICO));
					map1.put(TAG_FACEBOOKID, c1.getString(TAG_FACEBOOKID));
					map1.put(TAG_CONNESSO, c1.getString(TAG_CONNESSO));
					map1.put(TAG_RIVINCITA, c1.getString(TAG_RIVINCITA));

					mRicercaUtenti.add(map1);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
		return mRicercaUtenti;
	}

}
