/*
 * Builds server URLs for the exchange between two user ids, posts them through one JSONParser and
 * turns the replies into plain Java values. getConversazione reads a JSON array and copies each
 * message object into a string map, using the TAG_ constants both as the JSON field names and as
 * the map keys. The other methods send a message or ask the server to update or delete messages
 * for a pair of users. Network and encoding exceptions go to the caller, while JSON errors inside
 * one message are only logged.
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

public class ConversazioneController {


	/**
	 * Each TAG_ value is both the JSON field read from the reply and the key callers use on the
	 * returned maps; they are public and not final, so reassigning one changes both at once.
	 */
	public static String TAG_TESTO="testo";
	public static String TAG_IDDESTINATARIO="idDestinatario";
	/**
	 * The constant named for the user id actually reads and stores the "idMittente" field.
	 */
	public static String TAG_IDUTENTE="idMittente";
	public static String TAG_DATAINVIO="dataInvio";
	public static String TAG_TIPO="tipo";
	public static String TAG_LETTO="letto";
	public static String TAG_INTERLOCUTORE="interlocutore";
	public static String TAG_IDINTERLOCUTORE="idInterlocutore";
	public static String TAG_AVATAR="avatar";
	public static String TAG_FBIDMITTENTE="fbidMittente";
	public static String TAG_FBIDDESTINATARIO="fbidDestinatario";


	/**
	 * One parser per controller instance, shared by all four requests.
	 */
	private JSONParser jsonParser = new JSONParser();

	public ArrayList<HashMap<String, String>> getConversazione(Long idUtente, Long idInterlocutore) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		ArrayList<HashMap<String, String>> messageList = new ArrayList<HashMap<String, String>>();
		// Ids go straight into the path, so ids 5 and 9 give urlServer +
		// "users/5/9/getConversazione.do"; a null Long becomes the text "null".
		String url=DaGame.urlServer+"users/"+idUtente+"/"+idInterlocutore+"/getConversazione.do";
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The POST carries no parameters; a null reply leaves the list empty.
		JSONArray conversation = jsonParser.makeHttpRequestForArray(url, "POST", params);

		if (conversation != null) {
			for (int i = 0; i < conversation.length(); i++) {
				// Each element has its own try, so one that lacks any of the eleven fields is
				// skipped and the rest keep their server order.
				try {
					JSONObject c = (JSONObject) conversation.get(i);

					HashMap<String, String> map =  new HashMap<String, String>();

					map.put(TAG_IDUTENTE, c.getString(TAG_IDUTENTE));
					map.put(TAG_IDDESTINATARIO, c.getString(TAG_IDDESTINATARIO));
					map.put(TAG_TESTO, c.getString(TAG_TESTO));
					map.put(TAG_DATAINVIO, c.getString(TAG_DATAINVIO));
					map.put(TAG_TIPO, c.getString(TAG_TIPO));
					map.put(TAG_LETTO, c.getString(TAG_LETTO));
					map.put(TAG_INTERLOCUTORE, c.getString(TAG_INTERLOCUTORE));
					map.put(TAG_IDINTERLOCUTORE, c.getString(TAG_IDINTERLOCUTORE));
					map.put(TAG_AVATAR, c.getString(TAG_AVATAR));
					map.put(TAG_FBIDMITTENTE, c.getString(TAG_FBIDMITTENTE));
					map.put(TAG_FBIDDESTINATARIO, c.getString(TAG_FBIDDESTINATARIO));

					messageList.add(map);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Never null: callers get an empty list when nothing usable came back.
		return messageList;

	}

	/**
	 * The message text travels as the form parameter "testo"; the method returns whatever long the
	 * parser reads from the reply.
	 */
	public long inviaMessaggio(long idMittente, long idDestinatario, String text) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException{

		String url=DaGame.urlServer+"users/"+idMittente+"/"+idDestinatario+"/inviaMessaggio.do";
		List<NameValuePair> params= new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("testo", text));
		return jsonParser.makeHttpRequestForLong(url, "POST", params);

	}

	/**
	 * The reply is discarded, so success shows only as the absence of an exception.
	 */
	public void updateMessaggio(long idMittente, long idDestinatario) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException{
		String url=DaGame.urlServer+"users/"+idMittente+"/"+idDestinatario+"/updateMessaggio.do";
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		jsonParser.makeHttpRequest(url, "POST", params);
	}

	/**
	 * Same pattern as updateMessaggio, differing only in the endpoint name.
	 */
	public void updateCancellazioneMessaggi(long idMittente, long idDestinatario) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException{
		String url=DaGame.urlServer+"users/"+idMittente+"/"+idDestinatario+"/updateCancellazioneMessaggi.do";
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		jsonParser.makeHttpRequest(url, "POST", params);
	}


}
