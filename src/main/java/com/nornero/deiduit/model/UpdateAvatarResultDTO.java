/*
 * Serializable result holder with two strings, a code and a message, each null until its setter
 * runs.
 */
package com.nornero.deiduit.model;

import java.io.Serializable;

public class UpdateAvatarResultDTO implements Serializable {
	private String codiceLogin;
	private String msgLogin;
	public String getCodiceLogin() {
		return codiceLogin;
	}
	public void setCodiceLogin(String codiceLogin) {
		this.codiceLogin = codiceLogin;
	}
	public String getMsgLogin() {
		return msgLogin;
	}
	public void setMsgLogin(String msgLogin) {
		this.msgLogin = msgLogin;
	}
}
