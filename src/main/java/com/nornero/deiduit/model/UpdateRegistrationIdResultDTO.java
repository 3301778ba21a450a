/*
 * Serializable reply holder with a code string and a message string, both of which stay null until
 * set.
 */
package com.nornero.deiduit.model;

import java.io.Serializable;

public class UpdateRegistrationIdResultDTO implements Serializable{

	/**
	 * A fixed serialVersionUID keeps the serialized form compatible across changes to the class,
	 * as long as this value stays the same.
	 */
	private static final long serialVersionUID = -5959256155368461595L;
	private String codiceRisposta;
	private String msgRisposta;
	public String getCodiceRisposta() {
		return codiceRisposta;
	}
	public void setCodiceRisposta(String codiceRisposta) {
		this.codiceRisposta = codiceRisposta;
	}
	public String getMsgRisposta() {
		return msgRisposta;
	}
	public void setMsgRisposta(String msgRisposta) {
		this.msgRisposta = msgRisposta;
	}
}
