/*
 * Sends per-user actions to the server: friend and block changes, recording Facebook invites,
 * reading a status snapshot, fetching a parameter list and updating a push registration id. Each
 * method builds a URL from DaGame.urlServer and the ids, posts it through the shared JSONParser
 * and maps the reply to a boolean, a DTO or a list of maps. Two methods also write static fields
 * on DaGame (news and registrationId), so these calls change globally visible values as a side
 * effect. Network and encoding exceptions go to the caller.
 */
package com.nornero.deiduit.controllers;

import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.SituazioneUtenteDTO;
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

public class HomeController {

	/**
	 * One parser per controller, reused by every request.
	 */
	private JSONParser jsonParser = new JSONParser();

	/**
	 * Returns the boolean the parser reads from the reply; the three methods below follow the same
	 * pattern and differ only in the endpoint suffix.
	 */
	public boolean aggiungiAmico(long idUtente, long idAmico) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();	
		return jsonParser.makeHttpRequestForBoolean(DaGame.urlServer+"users/"+idUtente+"/"+idAmico+"/aggiungi.do", "POST", params);
	}

	public boolean eliminaAmico(long idUtente, long idAmico) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		return jsonParser.makeHttpRequestForBoolean(DaGame.urlServer+"users/"+idUtente+"/"+idAmico+"/elimina.do", "POST", params);
	}

	public boolean aggiungiBlocco(long idUtente, long idBloccato) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		return jsonParser.makeHttpRequestForBoolean(DaGame.urlServer+"users/"+idUtente+"/"+idBloccato+"/blocca.do", "POST", params);
	}

	public boolean eliminaBlocco(long idUtente, long idBloccato) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		return jsonParser.makeHttpRequestForBoolean(DaGame.urlServer+"users/"+idUtente+"/"+idBloccato+"/sblocca.do", "POST", params);
	}

	/**
	 * The reply is ignored, so the caller learns only whether an exception was thrown.
	 */
	public void insertUtenteInvitiFb(long idUtente) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		String url=DaGame.urlServer+"users/"+idUtente+"/insert_utente_inviti_fb.do";
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		jsonParser.makeHttpRequest(url, "POST",	params);
	}

	/**
	 * Returns null when no JSON object came back; otherwise returns a DTO in which only the fields
	 * present and non-null in the reply are set, the rest keep the DTO's defaults.
	 */
	public SituazioneUtenteDTO getSituazioneUtente(Long id) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException{
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		String url=DaGame.urlServer+"users/"+id+"/get_situazione_utente.do";
		JSONObject json=jsonParser.makeHttpRequest(url, "POST", params);
		SituazioneUtenteDTO situazioneUtenteDTO=new SituazioneUtenteDTO();

		if(json!=null){
			try{
				// Both checks are needed: has is true for a field holding JSON null, and getLong
				// on that null value throws JSONException.
				if(json.has("sfideComprate") && !json.isNull("sfideComprate"))
					situazioneUtenteDTO.setSfideComprate(json.getLong("sfideComprate"));
				if(json.has("sfideTodo") && !json.isNull("sfideTodo"))
					situazioneUtenteDTO.setSfideTodo(json.getLong("sfideTodo"));
				if(json.has("pubblicita") && !json.isNull("pubblicita"))
					situazioneUtenteDTO.setPubblicita(json.getInt("pubblicita"));
				// The news text is also copied into the static DaGame.news; when the field is
				// missing, DaGame.news keeps its previous value.
				if(json.has("news") && !json.isNull("news")){
					situazioneUtenteDTO.setNews(json.getString("news"));
					DaGame.news=situazioneUtenteDTO.getNews();
				}
				if(json.has("viteinfinite") && !json.isNull("viteinfinite"))
					situazioneUtenteDTO.setViteinfinite(json.getInt("viteinfinite"));
				if(json.has("giocate") && !json.isNull("giocate"))
					situazioneUtenteDTO.setGiocate(json.getInt("giocate"));
				if(json.has("sogliasfidegratis") && !json.isNull("sogliasfidegratis"))
					situazioneUtenteDTO.setSogliasfidegratis(json.getInt("sogliasfidegratis"));
				if(json.has("coins") && !json.isNull("coins"))
					situazioneUtenteDTO.setCoins(json.getInt("coins"));
				if(json.has("puntiLivello") && !json.isNull("puntiLivello"))
					situazioneUtenteDTO.setPuntiLivello(json.getLong("puntiLivello"));
				if(json.has("puntiClassifica") && !json.isNull("puntiClassifica"))
					situazioneUtenteDTO.setPuntiClassifica(json.getLong("puntiClassifica"));
				if(json.has("rivincita") && !json.isNull("rivincita"))
					situazioneUtenteDTO.setRivincita(json.getInt("rivincita"));
			}catch (JSONException jsone) {
				jsone.printStackTrace();
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		}
		else situazioneUtenteDTO=null;
		return situazioneUtenteDTO;

	}

	/**
	 * Each entry of the result is a map with exactly the keys "codice" and "valore"; the list is
	 * empty, not null, when no array arrives.
	 */
	public ArrayList<HashMap<String, String>> getListaParametri() throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException{
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		String url=DaGame.urlServer+"users/get_lista_parametri.do";
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		JSONArray parametri=jsonParser.makeHttpRequestForArray(url, "POST", params);

		if (parametri != null) {
			for (int i = 0; i < parametri.length(); i++) {
				try {
					// An element missing either key is skipped and logged, and the loop goes on
					// with the next one.
					JSONObject c = (JSONObject) parametri.get(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("codice", c.getString("codice"));
					map.put("valore", c.getString("valore"));
					result.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * The user comes from the static DaGame.userid rather than a parameter, so it must be set
	 * before this call.
	 */
	public boolean updateRegistrationId(String registration_id, String device_id) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("registration_id", registration_id));
		params.add(new BasicNameValuePair("device_id", device_id));
		String url=DaGame.urlServer+"users/"+DaGame.userid+"/update_registration_id.do";

		boolean ret=false;
		// Any non-null reply counts as success, and only then is the new id stored in
		// DaGame.registrationId; on failure the previous id is kept and false is returned.
		if(jsonParser.makeHttpRequest(url, "POST",	params)!=null){
			ret=true;
			DaGame.registrationId=registration_id;
		}
		return ret;
	}
}
