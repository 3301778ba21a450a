/*
 * A plain bean filled field by field through its setters and read back through its getters, with
 * no checks or logic. Unlike InfoUtenteDTO and RoundDTO it is not Serializable, so it can't be
 * passed to an Intent or Bundle as a Serializable extra.
 */
package com.nornero.deiduit.model;

import java.util.Date;

/**
 * Server reply to a login, a Facebook login or a registration: the player's data and a result code ("000" on success).
 */
public class LoginResultDTO {
	/**
	 * Numeric fields are primitives, so any value left unset reads as 0 and can't be told apart
	 * from a real 0.
	 */
	private long id;
	private String username;
	private String email;
	private String facebookId;
	private long coins;
	private long cuffie;
	private long sfideComprate;
	private long sfideTodo;
	private long livello;
	private long puntiLivello;
	private long puntiClassifica;
	/**
	 * An avatar number as DeiduitUtil.getAvatarResource reads it: values 0 to 8 pick that picture,
	 * and any other value, such as 12 or -1, shows avatar 1.
	 */
	private long avatar;
	private String locale;
	private String sesso;
	private String registrationId;
	/**
	 * The three dates start null and stay null unless set, so readers must check them before use.
	 */
	private Date timestamp;
	private Date lastSfida;
	private Date nextSfida;
	/**
	 * The int fields likewise read 0 when not set.
	 */
	private int pubblicita;
	private int connesso;
	private int viteinfinite;
	private int rivincita;
	private int giocate;
	/**
	 * errorCode is text, so a code such as 000 keeps its leading zeros when compared as a string.
	 */
	private String errorCode;
	private String errorMessage;
	public long getId() {
		return id;
	}
	public void setId(long id) {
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
	public String getFacebookId() {
		return facebookId;
	}
	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}
	public long getCoins() {
		return coins;
	}
	public void setCoins(long coins) {
		this.coins = coins;
	}
	public long getCuffie() {
		return cuffie;
	}
	public void setCuffie(long cuffie) {
		this.cuffie = cuffie;
	}
	public long getSfideComprate() {
		return sfideComprate;
	}
	public void setSfideComprate(long sfideComprate) {
		this.sfideComprate = sfideComprate;
	}
	public long getSfideTodo() {
		return sfideTodo;
	}
	public void setSfideTodo(long sfideTodo) {
		this.sfideTodo = sfideTodo;
	}
	public long getLivello() {
		return livello;
	}
	public void setLivello(long livello) {
		this.livello = livello;
	}
	public long getPuntiLivello() {
		return puntiLivello;
	}
	public void setPuntiLivello(long puntiLivello) {
		this.puntiLivello = puntiLivello;
	}
	public long getPuntiClassifica() {
		return puntiClassifica;
	}
	public void setPuntiClassifica(long puntiClassifica) {
		this.puntiClassifica = puntiClassifica;
	}
	public long getAvatar() {
		return avatar;
	}
	public void setAvatar(long avatar) {
		this.avatar = avatar;
	}
	public String getLocale() {
		return locale;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}
	public String getSesso() {
		return sesso;
	}
	public void setSesso(String sesso) {
		this.sesso = sesso;
	}
	public String getRegistrationId() {
		return registrationId;
	}
	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}
	public Date getTimestamp() {
		// Returns the stored Date itself, not a copy, so changing it changes this bean; the same
		// holds for lastSfida, nextSfida and the three setters.
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	public Date getLastSfida() {
		return lastSfida;
	}
	public void setLastSfida(Date lastSfida) {
		this.lastSfida = lastSfida;
	}
	public Date getNextSfida() {
		return nextSfida;
	}
	public void setNextSfida(Date nextSfida) {
		this.nextSfida = nextSfida;
	}
	public int getPubblicita() {
		return pubblicita;
	}
	public void setPubblicita(int pubblicita) {
		this.pubblicita = pubblicita;
	}
	public int getConnesso() {
		return connesso;
	}
	public void setConnesso(int connesso) {
		this.connesso = connesso;
	}
	public int getViteinfinite() {
		return viteinfinite;
	}
	public void setViteinfinite(int viteinfinite) {
		this.viteinfinite = viteinfinite;
	}
	public int getRivincita() {
		return rivincita;
	}
	public void setRivincita(int rivincita) {
		this.rivincita = rivincita;
	}
	public int getGiocate() {
		return giocate;
	}
	public void setGiocate(int giocate) {
		this.giocate = giocate;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
