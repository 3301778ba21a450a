/*
 * Wraps the profile-related server calls: reading and updating a user's info, changing the avatar,
 * listing blocked users and available avatars, and storing the rematch value. Each request method
 * builds its address by appending a path to DaGame.urlServer, POSTs name-value pairs through the
 * one JSONParser created in the constructor, and turns the JSON answer into a DTO, a list or
 * string maps. JSON read errors are printed and give back partly filled results instead of
 * propagating. getInfoUtente and updateInfoUtente share fillDTO for decoding, and updateInfoUtente
 * encodes its input with fillJsonObject. checkInfoUtente validates locally and sends nothing.
 */
package com.nornero.deiduit.controllers;

import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.InfoUtenteDTO;
import com.nornero.deiduit.model.UpdateAvatarResultDTO;
import com.nornero.deiduit.model.UtenteDTO;
import com.nornero.deiduit.utils.DeiduitUtil;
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

public class ProfiloController {

	/**
	 * Created once in the constructor and reused by every request this controller makes.
	 */
	private JSONParser jsonParser;
	/**
	 * Keys read by fillData from each avatar record and reused as the keys of the returned maps,
	 * so callers look values up with these same constants.
	 */
	public static final String TAG_ID = "id";
	public static final String TAG_ATTORE = "attore";
	public static final String TAG_AVATAR = "avatar";

	/**
	 * Raw array from the most recent getElencoAvatar call, overwritten on each call and null when
	 * that request returned nothing.
	 */
	private JSONArray elencoAvatarResult;
	
	public ProfiloController(){
		jsonParser = new JSONParser();
	}
	
	public InfoUtenteDTO getInfoUtente(Long idUtente) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException{
		
		// The path is appended with no separator, so urlServer must end in a slash; e.g. idUtente
		// 42 gives urlServer + "users/42/get_info.do". The id travels in the path, so the form
		// stays empty.
		String url = DaGame.urlServer.concat("users/").concat(idUtente.toString()).concat("/get_info.do");
		
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		
		JSONObject json = jsonParser.makeHttpRequest(url, "POST", list);
	    
	    // fillDTO calls has() on the answer straight away, so this path expects a non-null
	    // response.
	    return fillDTO(json);

	}
	public InfoUtenteDTO updateInfoUtente(Long idUtente, InfoUtenteDTO dto) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException{
		
		String url = DaGame.urlServer.concat("users/").concat(idUtente.toString()).concat("/update_info.do");

		List<NameValuePair> form = new ArrayList<NameValuePair>();
		
		// Only non-null, non-empty fields are encoded, and the whole object travels as the single
		// "form" parameter; the answer is decoded the same way as in getInfoUtente.
		String jsonForm = fillJsonObject(dto).toString();
		
		form.add(new BasicNameValuePair("form", jsonForm));

		JSONObject json = jsonParser.makeHttpRequest(url, "POST", form);
		
		return fillDTO(json);

	}
	public UpdateAvatarResultDTO updateAvatar(Long idUtente, Long idAvatar) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException{
		
		UpdateAvatarResultDTO dto = new UpdateAvatarResultDTO();
		
		// Both ids go in the path, e.g. user 7 and avatar 3 give
		// "users/7/3/exec_update_avatar.do".
		String url = DaGame.urlServer.concat("users/").concat(idUtente.toString()).concat("/").concat(idAvatar.toString()).concat("/exec_update_avatar.do");

		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			
		JSONObject json = jsonParser.makeHttpRequest(url, "POST", list);
		
		// A null answer returns the DTO with nothing set. If "msgLogin" is missing, getString
		// throws and "codiceLogin" is not read either.
		if(json!=null){
    		try {
				dto.setMsgLogin(json.getString("msgLogin"));
				dto.setCodiceLogin(json.getString("codiceLogin"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	    
		return dto;
		
	}
	
	@SuppressWarnings("static-access")
	private InfoUtenteDTO fillDTO(JSONObject json){
		InfoUtenteDTO dto = new InfoUtenteDTO();
		try{
			if(json.has("sesso")&&!json.isNull("sesso")){
				dto.setSesso(json.getString("sesso"));
			}
			if(json.has("email")&&!json.isNull("email")){
				dto.setEmail(json.getString("email"));
			}
			if(json.has("id")&&!json.isNull("id")){
				dto.setId(json.getLong("id"));
			}
			if(json.has("username")&&!json.isNull("username")){
				dto.setUsername(json.getString("username"));
			}
			if(json.has("facebookid")&&!json.isNull("facebookid")){
				dto.setFacebookid(json.getString("facebookid"));
			}
			if(json.has("password")&&!json.isNull("password")){
				dto.setPassword(json.getString("password"));
			}
			if(json.has("codice")&&!json.isNull("codice")){
				dto.setCodice(json.getString("codice"));
			}
			if(json.has("mex")&&!json.isNull("mex")){
				dto.setMex(json.getString("mex"));
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return dto;
	}
	
	private JSONObject fillJsonObject(InfoUtenteDTO dto){
		
		JSONObject json = null;

		try {

			json = new JSONObject();

			// Empty strings are treated like null and left out of the JSON, so this call cannot
			// set a field to an empty value.
			if(dto.getSesso()!=null && !"".equalsIgnoreCase(dto.getSesso())){
				json.put("sesso", dto.getSesso());
			}
			if(dto.getEmail()!=null && !"".equalsIgnoreCase(dto.getEmail())){
				json.put("email", dto.getEmail());
			}
			if(dto.getUsername()!=null && !"".equalsIgnoreCase(dto.getUsername())){
				json.put("username", dto.getUsername());
			}
			if(dto.getPassword()!=null && !"".equalsIgnoreCase(dto.getPassword())){
				json.put("password", dto.getPassword());
			}
			// A non-null Long never prints as empty, so in effect only a null id is left out.
			if(dto.getId()!=null && !"".equalsIgnoreCase(dto.getId().toString())){
				json.put("id", dto.getId());
			}
			if(dto.getCodice()!=null && !"".equalsIgnoreCase(dto.getCodice())){
				json.put("codice", dto.getCodice());
			}
			if(dto.getMex()!=null && !"".equalsIgnoreCase(dto.getMex())){
				json.put("mex", dto.getMex());
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;

	}
	
	/**
	 * Returns the first failing code: "001" if email or username is empty, "002" if the email does
	 * not validate, "004" if a non-empty password is shorter than 6 characters, otherwise "000".
	 * An empty password passes, e.g. ("bob", valid email, "") gives "000" while "abc" gives "004".
	 * Once the email check passes, password must not be null because equals is called on it.
	 */
	public String checkInfoUtente(String username, String email, String password){

		String result = "000";

		if ("".equals(email) || "".equals(username)) {
			result = "001";
		} else {
			if(!DeiduitUtil.validateEmail(email)){
				result = "002";
			}else if(!password.equals("")&&password.length()<6){
				result = "004";
			}
		}

		return result;

	}
	
	public ArrayList<UtenteDTO> getUtentiBloccati(long id) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException{
		
		// The address is built from DaGame.userid, and the form is empty.
		String url = DaGame.urlServer.concat("users/").concat(String.valueOf(DaGame.userid)).concat("/utenti_bloccati.do");
		
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		ArrayList<UtenteDTO> result = new ArrayList<UtenteDTO>();
		
		JSONArray json = jsonParser.makeHttpRequestForArray(url, "POST", list);
	    
	    if(json!=null){
	    	
	        for(int i=0;i<json.length();i++){
	        	
	        	try {
					
	        		// Each element is cast to JSONObject. The "id" and "avatar" values are cast to
	        		// Integer, so they must arrive as JSON integers that the parser returns as
	        		// Integer.
	        		JSONObject j = (JSONObject) json.get(i);
	        		
	        		UtenteDTO dto = new UtenteDTO();

	        		if(j.has("id")&&!j.isNull("id")){
	        			dto.setId(((Integer)j.get("id")).longValue());
	        		}
	        		if(j.has("username")&&!j.isNull("username")){
	        			dto.setUsername((String)j.get("username"));
	        		}
	        		if(j.has("avatar")&&!j.isNull("avatar")){
	        			dto.setAvatar((Integer)j.get("avatar"));
	        		}
	        		if(j.has("email")&&!j.isNull("email")){
	        			dto.setEmail((String)j.get("email"));
	        		}
	        		if(j.has("sesso")&&!j.isNull("sesso")){
	        			dto.setSesso((String)j.get("sesso"));
	        		}
	        		if(j.has("facebookid")&&!j.isNull("facebookid")){
	        			dto.setFacebookid((String)j.get("facebookid"));
	        		}
					
	        		// Only records read without a JSONException are added, so the list can be
	        		// shorter than the array; a null answer gives an empty list.
	        		result.add(dto);
	        		
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        	
	        }
	        
	    }
	    
		return result;
		
	}
	
	public ArrayList<HashMap<String, String>> getElencoAvatar() throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException{

		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		
		String wsAddress = DaGame.urlServer.concat("users/get_elenco_avatar.do");

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

		// The array is stored in the field before the loop reads it.
		elencoAvatarResult = jsonParser.makeHttpRequestForArray(wsAddress, "POST", nameValuePair);

		if(elencoAvatarResult!=null){
			for(int i=0;i<elencoAvatarResult.length();i++){
				try {
					// A record that fails in get(i) is skipped; fillData catches its own read
					// errors and returns whatever keys it managed to copy.
					result.add(fillData((JSONObject)elencoAvatarResult.get(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return result;

	}
	
	private HashMap<String, String> fillData(JSONObject jObject){

		HashMap<String, String> map = new HashMap<String, String>();

		try {
			if(jObject.has(TAG_ID))
				map.put(TAG_ID, jObject.getString(TAG_ID));
			if(jObject.has(TAG_AVATAR))
				map.put(TAG_AVATAR, jObject.getString(TAG_AVATAR));
			if(jObject.has(TAG_ATTORE))
				map.put(TAG_ATTORE, jObject.getString(TAG_ATTORE));
		}catch (JSONException e) {
			e.printStackTrace();
		}

		return map;

	}
	
    /**
     * Sends valoreRand as "valore" and copies it into DaGame.rivincita only when the server
     * answers true, so the local value follows the server. An encoding failure is printed and
     * returns false.
     */
    public boolean aggiornaRivincita(long uid, int valoreRand) throws ClientProtocolException, SocketTimeoutException, ConnectTimeoutException{
    	
    	boolean result = false;
    	
    	try {
    		
			List<NameValuePair> nvpForRestServices = new ArrayList<NameValuePair>();
			
			nvpForRestServices.add(new BasicNameValuePair("valore", String.valueOf(valoreRand)));
			
			String wsAddress = DaGame.urlServer.concat("users/").concat(String.valueOf(uid)).concat("/aggiorna_rivincita.do");
			
			result = jsonParser.makeHttpRequestForBoolean(wsAddress, "POST", nvpForRestServices);
			
			if (result) {
				DaGame.rivincita = valoreRand;
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
		
	}
	
}
