/*
 * A serializable holder of a player's profile fields plus a result code and message, read and
 * written only through its getters and setters, with no logic of its own.
 */
package com.nornero.deiduit.model;

import java.io.Serializable;

/**
 * The player's profile data sent to and answered by get_info.do and update_info.do; codice holds the result code.
 */
public class InfoUtenteDTO implements Serializable {
	/**
	 * id is a boxed Long, so it reads null until set, unlike the primitive ids of LoginResultDTO,
	 * RoundDTO and UtenteDTO.
	 */
	private Long id;
	private String username;
	private String email;
	private String sesso;
	private String facebookid;
	private String password;
	/**
	 * codice is kept as text, so any leading zeros in a result code survive.
	 */
	private String codice;
	private String mex;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getSesso() {
		return sesso;
	}
	public void setSesso(String sesso) {
		this.sesso = sesso;
	}
	public String getFacebookid() {
		return facebookid;
	}
	public void setFacebookid(String facebookid) {
		this.facebookid = facebookid;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getCodice() {
		return codice;
	}
	public void setCodice(String codice) {
		this.codice = codice;
	}
	public String getMex() {
		return mex;
	}
	public void setMex(String mex) {
		this.mex = mex;
	}
}
