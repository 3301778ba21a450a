/*
 * Sends end-of-match results and coin changes to the server. loadRisultato encodes the rounds with
 * formatPunteggio, picks the endpoint according to DaGame.sfidaSingola, POSTs, and copies the
 * returned player situation into a DTO that is passed to DaGame.updateSituazioneUtente. It reads
 * DaGame.codicePartita, DaGame.userid and DaGame.puntiVit, and in single mode writes
 * DaGame.puntiSconf.
 */
package com.nornero.deiduit.controllers;

import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.PunteggioRoundDTO;
import com.nornero.deiduit.model.SituazioneUtenteDTO;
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

public class RiepilogoController {

	private JSONParser jsonParser;
	
	public RiepilogoController() {
		jsonParser = new JSONParser();
	}
	
	public SituazioneUtenteDTO loadRisultato(PunteggioRoundDTO[] punteggioRoundDTOArray, boolean tavolino) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException{
		
		String punteggio = formatPunteggio(punteggioRoundDTOArray);

		// Base path for the current match; the user id and the method name are appended in either
		// branch below.
		String wsAddress = DaGame.urlServer.concat("sfide/").concat(String.valueOf(DaGame.codicePartita));
		
		String method = "/loadRisultato.do";
		
		List<NameValuePair> nvpForRestServices = new ArrayList<NameValuePair>();
		
		nvpForRestServices.add(new BasicNameValuePair("punteggio", punteggio));
		nvpForRestServices.add(new BasicNameValuePair("tavolino", String.valueOf(tavolino)));
		nvpForRestServices.add(new BasicNameValuePair("titolo", "Deiduit"));
		
		JSONObject jObject = null;
		
		if(!DaGame.sfidaSingola){
			wsAddress = wsAddress.concat("/").concat(String.valueOf(DaGame.userid)).concat(method);
		}else{
			method = "/loadRisultatoSingola.do";
			nvpForRestServices.add(new BasicNameValuePair("puntiVittoria", String.valueOf(DaGame.puntiVit)));
			// In single mode the defeat points are 30 minus the victory points, e.g. puntiVit 18
			// gives puntiSconf 12, and this value is stored in DaGame before it is sent.
			DaGame.puntiSconf = 30L - DaGame.puntiVit;
			nvpForRestServices.add(new BasicNameValuePair("puntiSconfitta", String.valueOf(DaGame.puntiSconf)));
			
			wsAddress = wsAddress.concat("/").concat(String.valueOf(DaGame.userid)).concat(method);
		}
		
		jObject = jsonParser.makeHttpRequest(wsAddress, "POST", nvpForRestServices);
		
		SituazioneUtenteDTO dto = new SituazioneUtenteDTO();
		
		try {
			
			// Every field up to "pubblicita" is required; the first missing one jumps to the
			// catch, leaving the DTO partly filled and DaGame unchanged.
			dto.setCoins(jObject.getLong("coins"));
			dto.setCuffie(jObject.getLong("cuffie"));
			dto.setLivello(jObject.getLong("livello"));
			dto.setPuntiLivello(jObject.getLong("puntiLivello"));
			dto.setSfideComprate(jObject.getLong("sfideComprate"));
			dto.setSfideTodo(jObject.getLong("sfideTodo"));
			
			dto.setPuntiClassifica(jObject.getLong("puntiClassifica"));
			dto.setFacebookId(jObject.getString("facebookId"));
			dto.setPubblicita(jObject.getInt("pubblicita"));
			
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
			
			// Runs only when every read above succeeded, so global state is never updated from a
			// partial answer.
			DaGame.updateSituazioneUtente(dto);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return dto;
		
	}
	
	/**
	 * Joins "id;score" pairs with "@", e.g. rounds (1,10) and (2,7) give "1;10@2;7"; an empty
	 * array gives "".
	 */
	private String formatPunteggio(PunteggioRoundDTO[] punteggioRoundDTOArray){
		
		String punteggio = "";

		for(int i=0;i<punteggioRoundDTOArray.length;i++){
			punteggio = punteggio.concat(String.valueOf(punteggioRoundDTOArray[i].getId()).concat(";").concat(String.valueOf(punteggioRoundDTOArray[i].getPunteggio())));
			if(i<(punteggioRoundDTOArray.length-1))punteggio = punteggio.concat("@");
		}

		return punteggio;

	}
	
	/**
	 * Sends coinToAdd as "coins" and returns the server's boolean without touching local state; an
	 * encoding failure is printed and returns false.
	 */
	public boolean aggiornaCoins(long uid, int coinToAdd) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException{
    	
    	try {
    		
    		List<NameValuePair> nvpForRestServices = new ArrayList<NameValuePair>();
			
    		nvpForRestServices.add(new BasicNameValuePair("coins", String.valueOf(coinToAdd)));
			
			String wsAddress = DaGame.urlServer.concat("users/").concat(String.valueOf(uid)).concat("/aggiorna_coins.do");
			
			return jsonParser.makeHttpRequestForBoolean(wsAddress, "POST", nvpForRestServices);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return false;
		
	}
	
}
