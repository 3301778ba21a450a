/*
 * Checks registration input and submits it to the server. checkValori validates locally and
 * returns a status code. effettuaRegistrazione packs the fields into one JSON "form" parameter,
 * POSTs it to exec_register.do, and on code "000" fills a LoginResultDTO and passes it to
 * DaGame.initializeUserInfo. On any other code only the code and message are copied back.
 */
package com.nornero.deiduit.controllers;

import com.nornero.deiduit.activities.RegisterActivity;
import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.LoginResultDTO;
import com.nornero.deiduit.utils.DeiduitUtil;
import com.nornero.deiduit.utils.JSONParser;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterController {

	/**
	 * Stored from the constructor.
	 */
	private RegisterActivity registerActivity;
	private JSONParser jsonParser;
    
    public RegisterController(RegisterActivity registerActivity){
    	this.registerActivity = registerActivity;
        jsonParser = new JSONParser();                                       
    }
    
	/**
	 * Codes are tested in order and the first failure wins: "001" empty field, "002" email, "004"
	 * password, "005" username longer than 15, "006" characters outside letters, digits, dot and
	 * underscore. E.g. a 16-character username gives "005" before its characters are checked, and
	 * "mario rossi" gives "006" because of the space.
	 */
	public String checkValori(String username, String password, String email){

		String result = "000";

		if ("".equals(email) || "".equals(password) || "".equals(username)) {
			result = "001";
		} else {
			if(!DeiduitUtil.validateEmail(email)){
				result = "002";
			}else if(!DeiduitUtil.validatePassword(password)){
				result = "004";
			}else if(username.length()>15){
				result = "005";
			}else if(!username.matches("[a-zA-Z0-9._]+")){  
				result = "006";
			}
		}

		return result;

	}
	
	@SuppressWarnings("static-access")
	public LoginResultDTO effettuaRegistrazione(String username, String password, String email, String sesso, Date dob, String locale, String facebookid, String connesso, String deviceid) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException{

		List<NameValuePair> nvpForRestServices = new ArrayList<NameValuePair>();
		JSONObject json = new JSONObject();

		try {
			json.put("username", username);
			json.put("password", password);
			json.put("email", email);
			json.put("sesso", sesso);
			json.put("facebookid", facebookid);
			json.put("connesso", connesso);
			json.put("deviceid", deviceid);
			if(dob!=null){
				// The birth date is optional and sent date-only in the default time zone; when dob
				// is null the key is left out.
				json.put("dob", new SimpleDateFormat("yyyy-MM-dd").format(dob));
			}
			json.put("locale", locale);
			nvpForRestServices.add(new BasicNameValuePair("form", json.toString()));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject jObject = null;
		String wsAddressRegistrazione = DaGame.urlServer.concat("exec_register.do");
		jObject = jsonParser.makeHttpRequest(wsAddressRegistrazione, "POST", nvpForRestServices);
		
		LoginResultDTO dto = new LoginResultDTO();
		
		if(jObject!=null){
    		try {
	    		// If "codiceLogin" is missing, getString throws here and the DTO comes back with
	    		// no error code.
	    		if("000".equals(jObject.getString("codiceLogin"))){
	    			
			   		// Each field is read with a getter that throws when its key is missing or has
			   		// the wrong type; the first failure jumps to the catch, and later setters are
			   		// not applied.
			   		dto.setPuntiLivello(jObject.getLong("puntiLivello"));
			   		dto.setCuffie(jObject.getLong("cuffie"));
			   		dto.setLocale(jObject.getString("locale"));
			   		dto.setAvatar(jObject.getInt("avatar"));
			   		dto.setFacebookId(jObject.getString("facebookid"));
			   		Date timestamp = new Date();
			   		// Treated as milliseconds since the epoch; e.g. 0 would give the epoch itself.
			   		timestamp.setTime(jObject.getLong("timestamp"));
			   		dto.setTimestamp(timestamp);
			   		dto.setId(jObject.getLong("id"));
			   		dto.setUsername(jObject.getString("username"));
			   		dto.setCoins(jObject.getLong("coins"));
			   		dto.setEmail(jObject.getString("email"));
			   		dto.setSfideComprate(jObject.getLong("sfideComprate"));
			   		dto.setLivello(jObject.getLong("livello"));
			   		dto.setSfideTodo(jObject.getLong("sfideTodo"));
			   		dto.setSesso(jObject.getString("sesso"));
			   		dto.setConnesso(jObject.getInt("connesso"));
			   		dto.setRegistrationId(jObject.getString("registrationId"));
			   		
		    		dto.setErrorCode(jObject.getString("codiceLogin"));
					dto.setErrorMessage(jObject.getString("msgLogin"));
					
					// lastSfida and nextSfida are optional and stay unset when absent or null.
					if(jObject.has("lastSfida")&&!jObject.isNull("lastSfida")){
						Date lastSfida = new Date();
						lastSfida.setTime(jObject.getLong("lastSfida"));
						dto.setLastSfida(lastSfida);
					}
					if(jObject.has("nextSfida")&&!jObject.isNull("nextSfida")){
						Date nextSfida = new Date();
						nextSfida.setTime(jObject.getLong("nextSfida"));
						dto.setNextSfida(nextSfida);
					}
					
					DaGame.initializeUserInfo(dto);
					
	    		}else{
	    			// On failure only the code and the message are copied back, and DaGame is not
	    			// touched.
	    			dto.setErrorCode(jObject.getString("codiceLogin"));
					dto.setErrorMessage(jObject.getString("msgLogin"));
	    		}
    		} catch (JSONException e) {
    			// Only an answer read in full up to its code installs the player.
    			if ("000".equals(dto.getErrorCode())) {
    				DaGame.initializeUserInfo(dto);
    			}
    			e.printStackTrace();
    		}
    		
        }
		
		// A null answer returns an empty DTO with no error code, which callers must handle apart
		// from a failure code.
		return dto;

	}
	
}
