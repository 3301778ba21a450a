/*
 * Talks to the game server for account access. It checks that credentials are filled in, logs in
 * by username and password, by Facebook id, or through a Facebook sign-up check, and fetches the
 * user's standing, unread-message count and a password recovery. Each call builds form pairs,
 * posts them through the shared JSONParser to a path under DaGame.urlServer, and copies the JSON
 * reply into a result object. The three login paths read the same reply fields and pass the filled
 * LoginResultDTO to DaGame.initializeUserInfo only on code "000". getSituazioneUtente instead
 * hands its result to DaGame.updateSituazioneUtente.
 */
package com.nornero.deiduit.controllers;

import android.util.Log;

import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.LoginResultDTO;
import com.nornero.deiduit.model.SituazioneUtenteDTO;
import com.nornero.deiduit.model.UpdatePasswordResultDTO;
import com.nornero.deiduit.utils.JSONParser;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginController {

	/**
	 * Holds the most recent JSON reply from a login or situazione request, and each of those calls
	 * overwrites it. The login methods set it to null after a parse failure. It is only read
	 * inside the method that just assigned it.
	 */
	private  JSONObject loginResult;

	// JSON Parser
	private  JSONParser jsonParser = new JSONParser();

	/**
	 * Returns "000" only when both username and password are non-null and non-empty, otherwise
	 * "001". For example, ("user", "") gives "001". Values made only of spaces count as filled,
	 * because only the empty string is rejected.
	 */
	public String checkValori(String username, String password) {

		if (username != null && !"".equals(username)) {
			if (password != null && !"".equals(password)) {
			
			} else {
				return "001";
			}
		} else {
			return "001";
		}

		return "000";
	}

	/**
	 * Posts the four values to exec_login.do and turns the reply into a LoginResultDTO. A null
	 * reply returns an empty DTO with no error code set. Network exceptions from the request
	 * propagate to the caller. JSON and null-value failures happen after the request and are
	 * caught, so in those cases the caller gets a DTO back rather than an exception.
	 */
	public LoginResultDTO effettuaLogin(String username, String password,
			String registrationId, String deviceId) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("registration_id", registrationId));
		params.add(new BasicNameValuePair("device_id", deviceId));

		String url = DaGame.urlServer + "exec_login.do";

		// The reply is stored in the shared field before parsing. A null reply skips all the
		// parsing below.
		loginResult = jsonParser.makeHttpRequest(url, "POST", params);

		LoginResultDTO loginResultDTO = new LoginResultDTO();

		try {

			if (loginResult != null) {

				// If codiceLogin is absent, getString throws JSONException and control jumps to
				// the catch, leaving the DTO empty. Any code other than "000" takes the else
				// branch, not just one particular failure code.
				if ("000".equals(loginResult.getString("codiceLogin"))) {

					// Every getLong, getString and getInt in this branch requires its key. The
					// first missing or non-convertible value stops the copying, the DTO keeps only
					// the fields set so far, and DaGame.initializeUserInfo is not reached.
					loginResultDTO.setPuntiLivello(loginResult
							.getLong("puntiLivello"));
					loginResultDTO.setCuffie(loginResult.getLong("cuffie"));
					loginResultDTO.setLocale(loginResult.getString("locale"));
					loginResultDTO.setAvatar(loginResult.getLong("avatar"));
					loginResultDTO.setFacebookId(loginResult.getString("facebookid"));
					
					// Date.setTime treats the number as milliseconds since the epoch. For example,
					// a reply value of 60000 becomes one minute after the epoch, so the server's
					// timestamps must be in milliseconds.
					Date date = new Date();
					date.setTime(loginResult.getLong("timestamp"));
					loginResultDTO.setTimestamp(date);
					
					loginResultDTO.setId(loginResult.getLong("id"));
					
					loginResultDTO.setUsername(loginResult.getString("username"));
					loginResultDTO.setCoins(loginResult.getLong("coins"));
					loginResultDTO.setEmail(loginResult.getString("email"));
					loginResultDTO.setSfideComprate(loginResult
							.getLong("sfideComprate"));
					loginResultDTO.setLivello(loginResult.getLong("livello"));
					loginResultDTO.setSfideTodo(loginResult
							.getLong("sfideTodo"));
					loginResultDTO.setSesso(loginResult.getString("sesso"));

					loginResultDTO.setRegistrationId(loginResult
							.getString("registrationId"));

					loginResultDTO.setErrorCode(loginResult
							.getString("codiceLogin"));
					loginResultDTO.setErrorMessage(loginResult
							.getString("msgLogin"));

					loginResultDTO.setPuntiClassifica(loginResult
							.getLong("puntiClassifica"));
					
					loginResultDTO.setPubblicita(loginResult
							.getInt("pubblicita"));
					
					loginResultDTO.setConnesso(loginResult
							.getInt("connesso"));
					
					loginResultDTO.setViteinfinite(loginResult
							.getInt("viteinfinite"));
					
					loginResultDTO.setRivincita(loginResult
							.getInt("rivincita"));
					
					// Unlike the fields above, lastSfida and nextSfida are optional. An absent key
					// or a JSON null leaves the DTO's date unset instead of failing the parse.
					if(loginResult.has("lastSfida")) {
						if(!loginResult.isNull("lastSfida")) {
							
							Date lastDate = new Date();
							lastDate.setTime(loginResult.getLong("lastSfida"));
							loginResultDTO.setLastSfida(lastDate);
							
						}
					}
					
					if(loginResult.has("nextSfida")) {
						if(!loginResult.isNull("nextSfida")) {
						
							Date nextDate = new Date();
							nextDate.setTime(loginResult.getLong("nextSfida"));
							loginResultDTO.setNextSfida(nextDate);
						
						}
					}
					
					// Reached only when every required field parsed, so DaGame receives a fully
					// copied user.
					DaGame.initializeUserInfo(loginResultDTO);

				} else {
					
					// For a code other than "000", only the code and message are copied. If
					// msgLogin is missing, the error code is still set first and then the catch
					// runs.
					loginResultDTO.setErrorCode(loginResult
							.getString("codiceLogin"));
					loginResultDTO.setErrorMessage(loginResult
							.getString("msgLogin"));
				}
			}

		} catch (JSONException | NullPointerException e) {
			// Logs the identifying inputs without the password, to trace which request failed.
			// Resetting loginResult means the field no longer holds the unparsable reply.
			Log.e("Error", username + "-" + registrationId + "-" + deviceId);
			
			System.out.println(username + "-" + registrationId + "-" + deviceId);
			e.printStackTrace();
			loginResult = null;
		}

		return loginResultDTO;
	}

	/**
	 * Follows the same flow as effettuaLogin, but identifies the user by Facebook id and device
	 * id, posted to exec_login_byfbid.do. The field names here have no underscore (deviceid),
	 * unlike device_id in effettuaLogin. The catch here only prints the stack trace.
	 */
	public LoginResultDTO effettuaLoginByFbId(String facebookId,
			String deviceId) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("facebookid", facebookId));
		params.add(new BasicNameValuePair("deviceid", deviceId));

		String url = DaGame.urlServer+"exec_login_byfbid.do";

		loginResult = jsonParser.makeHttpRequest(url, "POST", params);

		LoginResultDTO loginResultDTO = new LoginResultDTO();

		try {

			if (loginResult != null) {

				if ("000".equals(loginResult.getString("codiceLogin"))) {

					loginResultDTO.setCuffie(loginResult.getLong("cuffie"));
					loginResultDTO.setLocale(loginResult.getString("locale"));
					loginResultDTO.setAvatar(loginResult.getLong("avatar"));
					loginResultDTO.setFacebookId(loginResult.getString("facebookid"));
					
					Date date = new Date();
					date.setTime(loginResult.getLong("timestamp"));
					loginResultDTO.setTimestamp(date);
					
					loginResultDTO.setId(loginResult.getLong("id"));
					
					loginResultDTO.setUsername(loginResult
							.getString("username"));
					loginResultDTO.setCoins(loginResult.getLong("coins"));
					loginResultDTO.setEmail(loginResult.getString("email"));
					loginResultDTO.setSfideComprate(loginResult
							.getLong("sfideComprate"));
					loginResultDTO.setLivello(loginResult.getLong("livello"));
					loginResultDTO.setSfideTodo(loginResult
							.getLong("sfideTodo"));
					loginResultDTO.setSesso(loginResult.getString("sesso"));

					loginResultDTO.setRegistrationId(loginResult
							.getString("registrationId"));

					loginResultDTO.setErrorCode(loginResult
							.getString("codiceLogin"));
					loginResultDTO.setErrorMessage(loginResult
							.getString("msgLogin"));

					loginResultDTO.setPuntiClassifica(loginResult
							.getLong("puntiClassifica"));
					loginResultDTO.setPubblicita(loginResult
							.getInt("pubblicita"));
					
					loginResultDTO.setConnesso(loginResult
							.getInt("connesso"));
					
					loginResultDTO.setViteinfinite(loginResult
							.getInt("viteinfinite"));
					
					loginResultDTO.setRivincita(loginResult
							.getInt("rivincita"));
					
					if(loginResult.has("lastSfida")) {
						if(!loginResult.isNull("lastSfida")) {
							
							Date lastDate = new Date();
							lastDate.setTime(loginResult.getLong("lastSfida"));
							loginResultDTO.setLastSfida(lastDate);
							
						}
					}
					
					if(loginResult.has("nextSfida")) {
						if(!loginResult.isNull("nextSfida")) {
						
							Date nextDate = new Date();
							nextDate.setTime(loginResult.getLong("nextSfida"));
							loginResultDTO.setNextSfida(nextDate);
						
						}
					}
					
					DaGame.initializeUserInfo(loginResultDTO);

				} else {
					
					loginResultDTO.setErrorCode(loginResult
							.getString("codiceLogin"));
					loginResultDTO.setErrorMessage(loginResult
							.getString("msgLogin"));

				}
			}

		} catch (JSONException |NullPointerException e) {

			e.printStackTrace();
			loginResult = null;

		}

		return loginResultDTO;
	}

	/**
	 * Fetches the user's counters from users/{id}/situazione.do and sends no form fields. Every
	 * field is optional and is copied only if present and not JSON null, so a partial reply yields
	 * a partly filled DTO. A null idUtente is concatenated as the text "null" into the path.
	 */
	public SituazioneUtenteDTO getSituazioneUtente(Long idUtente) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String url = DaGame.urlServer+"users/"+idUtente+"/situazione.do";

		loginResult = jsonParser.makeHttpRequest(url, "POST", params);

		SituazioneUtenteDTO situazioneUtenteDTO = new SituazioneUtenteDTO();

		try {

			if (loginResult != null) {

				if(loginResult.has("puntiLivello")) {
					if(!loginResult.isNull("puntiLivello")) {
						situazioneUtenteDTO.setPuntiLivello(loginResult
								.getLong("puntiLivello"));
					}
				}

				if(loginResult.has("livello")) {
					if(!loginResult.isNull("livello")) {
						situazioneUtenteDTO.setLivello(loginResult.getLong("livello"));
					}
				}

				if(loginResult.has("cuffie")) {
					if(!loginResult.isNull("cuffie")) {
						situazioneUtenteDTO.setCuffie(loginResult.getLong("cuffie"));
					}
				}

				if(loginResult.has("coins")) {
					if(!loginResult.isNull("coins")) {
						situazioneUtenteDTO.setCoins(loginResult.getLong("coins"));
					}
				}

				if(loginResult.has("sfideComprate")) {
					if(!loginResult.isNull("sfideComprate")) {
						situazioneUtenteDTO.setSfideComprate(loginResult
								.getLong("sfideComprate"));
					}
				}

				if(loginResult.has("sfideTodo")) {
					if(!loginResult.isNull("sfideTodo")) {
						situazioneUtenteDTO.setSfideTodo(loginResult.getLong("sfideTodo"));
					}
				}

				if(loginResult.has("puntiClassifica")) {
					if(!loginResult.isNull("puntiClassifica")) {
						situazioneUtenteDTO.setPuntiClassifica(loginResult.getLong("puntiClassifica"));
					}
				}

				// This key is facebookId in camel case, while the login replies use facebookid.
				if(loginResult.has("facebookId")) {
					if(!loginResult.isNull("facebookId")) {
						situazioneUtenteDTO.setFacebookId(loginResult
								.getString("facebookId"));
					}
				}

				if(loginResult.has("pubblicita")) {
					if(!loginResult.isNull("pubblicita")) {
						situazioneUtenteDTO.setPubblicita(loginResult
								.getInt("pubblicita"));
					}
				}
				
				if(loginResult.has("viteinfinite")) {
					if(!loginResult.isNull("viteinfinite")) {
						situazioneUtenteDTO.setViteinfinite(loginResult
								.getInt("viteinfinite"));
					}
				}
				
				if(loginResult.has("rivincita")) {
					if(!loginResult.isNull("rivincita")) {
						situazioneUtenteDTO.setRivincita(loginResult
								.getInt("rivincita"));
					}
				}
				// Runs for any non-null reply, even one with none of the expected keys, so
				// DaGame.updateSituazioneUtente receives whatever subset was present.
				DaGame.updateSituazioneUtente(situazioneUtenteDTO);

			}

		} catch (JSONException e) {
			// Only JSONException is caught, which covers a present value that fails to convert.
			// The DTO is still returned with the fields set before that point.
			e.printStackTrace();
		}

		return situazioneUtenteDTO;
	}

	/**
	 * Asks the server for the unread count via makeHttpRequestForLong. idUtente.toString() runs
	 * outside the try, so a null id throws NullPointerException to the caller. Any exception
	 * inside the request is swallowed.
	 */
	public Long getNumeroMessaggiNonLetti(Long idUtente) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {

		String url = DaGame.urlServer+"users/"+idUtente.toString()+"/getNumeroMessaggiNonLetti.do";

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		try {
			return jsonParser.makeHttpRequestForLong(url, "POST", params);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// This fallback makes a failed request indistinguishable from a count of zero.
		return Long.valueOf("0");
	}

	/**
	 * Posts username and email to users/recupera_password.do and copies msgLogin and codiceLogin
	 * into the result. msgLogin is read first, so if it is missing, neither field is set and the
	 * DTO is returned empty.
	 */
	public UpdatePasswordResultDTO recuperaPassword( String username, String email ) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {

		UpdatePasswordResultDTO updatePasswordResultDTO = new UpdatePasswordResultDTO();

		String url = DaGame.urlServer+"users/recupera_password.do";

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("email", email));

		JSONObject result = jsonParser.makeHttpRequest(url, "POST", params);

		try {
			updatePasswordResultDTO.setMsgLogin(result.getString("msgLogin"));
			updatePasswordResultDTO.setCodiceLogin(result.getString("codiceLogin"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return updatePasswordResultDTO;
	}

	/**
	 * Sends the sign-up data as a JSON object serialized into the form field, plus the Facebook id
	 * as its own field, to check_facebookid.do. The reply is then parsed exactly like a Facebook
	 * login. The device id comes from DaGame.deviceId rather than a parameter, so whatever it
	 * holds at call time is sent.
	 */
	public LoginResultDTO checkFacebookId(
			String username, 
			String password, 
			String email, 
			String sesso, 
			String facebookId,
			String connesso) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		JSONObject newUser = new JSONObject();

		// Both pairs are added to params only after every put succeeds. If a put throws, params
		// stays empty and the request below is still sent with no fields.
		try {
			newUser.put("username", username);

			newUser.put("password", password);

			newUser.put("email", email);
			newUser.put("sesso", sesso);
			newUser.put("facebookid", facebookId);
			newUser.put("connesso", connesso);
			newUser.put("deviceid", DaGame.deviceId);

			params.add(new BasicNameValuePair("form", newUser.toString()));
			params.add(new BasicNameValuePair("facebookid", facebookId));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = DaGame.urlServer+"check_facebookid.do";

		loginResult = jsonParser.makeHttpRequest(url, "POST", params);

		LoginResultDTO loginResultDTO = new LoginResultDTO();

		try {

			if (loginResult != null) {

				// Only code "000" reaches DaGame.initializeUserInfo; any other code copies just
				// the code and message.
				if ("000".equals(loginResult.getString("codiceLogin"))) {

					loginResultDTO.setCuffie(loginResult.getLong("cuffie"));
					loginResultDTO.setLocale(loginResult.getString("locale"));
					loginResultDTO.setAvatar(loginResult.getLong("avatar"));
					loginResultDTO.setFacebookId(loginResult.getString("facebookid"));
					
					Date date = new Date();
					date.setTime(loginResult.getLong("timestamp"));
					loginResultDTO.setTimestamp(date);
					
					loginResultDTO.setId(loginResult.getLong("id"));
					
					loginResultDTO.setUsername(loginResult
							.getString("username"));
					loginResultDTO.setCoins(loginResult.getLong("coins"));
					loginResultDTO.setEmail(loginResult.getString("email"));
					loginResultDTO.setSfideComprate(loginResult
							.getLong("sfideComprate"));
					loginResultDTO.setLivello(loginResult.getLong("livello"));
					loginResultDTO.setSfideTodo(loginResult
							.getLong("sfideTodo"));
					loginResultDTO.setSesso(loginResult.getString("sesso"));

					loginResultDTO.setRegistrationId(loginResult
							.getString("registrationId"));

					loginResultDTO.setErrorCode(loginResult
							.getString("codiceLogin"));
					loginResultDTO.setErrorMessage(loginResult
							.getString("msgLogin"));

					loginResultDTO.setPuntiClassifica(loginResult
							.getLong("puntiClassifica"));
					
					loginResultDTO.setPubblicita(loginResult
							.getInt("pubblicita"));
					
					loginResultDTO.setConnesso(loginResult
							.getInt("connesso"));
					
					loginResultDTO.setViteinfinite(loginResult
							.getInt("viteinfinite"));
					
					loginResultDTO.setRivincita(loginResult
							.getInt("rivincita"));
					
					if(loginResult.has("lastSfida")) {
						if(!loginResult.isNull("lastSfida")) {
							
							Date lastDate = new Date();
							lastDate.setTime(loginResult.getLong("lastSfida"));
							loginResultDTO.setLastSfida(lastDate);
							
						}
					}
					
					if(loginResult.has("nextSfida")) {
						if(!loginResult.isNull("nextSfida")) {
						
							Date nextDate = new Date();
							nextDate.setTime(loginResult.getLong("nextSfida"));
							loginResultDTO.setNextSfida(nextDate);
						
						}
					}
					
					DaGame.initializeUserInfo(loginResultDTO);

				} else {
					
					loginResultDTO.setErrorCode(loginResult
							.getString("codiceLogin"));
					loginResultDTO.setErrorMessage(loginResult
							.getString("msgLogin"));
				}
			}

		} catch (JSONException |NullPointerException e) {
			e.printStackTrace();
			loginResult = null;

		}

		return loginResultDTO;

	}

}
