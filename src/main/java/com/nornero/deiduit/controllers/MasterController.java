/*
 * Requests bonus results for the current user (DaGame.userid) from the server: one call for the
 * slave side with a given master id, and one for the master side. Both swallow any exception and
 * fall back to false or 0.
 */
package com.nornero.deiduit.controllers;

import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MasterController {

	// JSON Parser
	private JSONParser jsonParser = new JSONParser();
	
	public Boolean getBonusSlave(Long idMaster) {
		
		String url = DaGame.urlServer+"users/get_bonus_slave.do";		

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id_utente", String.valueOf(DaGame.userid)));
		params.add(new BasicNameValuePair("id_master", String.valueOf(idMaster)));
		
		try {
			
			return jsonParser.makeHttpRequestForBoolean(url, "POST", params);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public int getBonusMaster() {
		
		String url = DaGame.urlServer+"users/get_bonus_master.do";		

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id_utente", String.valueOf(DaGame.userid)));
		
		try {
			// The long reply is narrowed with intValue, so values outside int range wrap around. A
			// null reply throws there and is caught, returning 0.
			return jsonParser.makeHttpRequestForLong(url, "POST", params).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
}
