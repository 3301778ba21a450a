/*
 * Serializable bean for one challenge, holding identifiers, category and state strings, the two
 * scores, opponent details, two dates and an array of RoundDTO. Values are only stored and
 * returned through unchecked setters and getters, so any agreement between idVincitore and
 * vincitore, or between the scores and the rounds, depends on the code that fills the bean. No
 * serialVersionUID is declared, so the JVM computes one from the class's shape, and adding or
 * removing members changes it. Serialization succeeds only if each non-null element of rounds is
 * itself serializable.
 */
package com.nornero.deiduit.model;

import java.io.Serializable;
import java.util.Date;

public class SfidaDTO implements Serializable{

	/**
	 * Long wrappers are used for the identifiers, so an unset id reads as null, not zero.
	 */
	private Long id;
	private String categoria;
	private String stato;
	private Long idAvversario;
	private Long idVincitore;
	/**
	 * Scores are primitive int and read as 0 until set.
	 */
	private int punteggioUtente;
	private int punteggioAvversario;
	private String usernameAvversario;
	private Long vincitore;
	
	private Date dataInserimento;
	
	private String deviceAvversario;
	
	private String giocataAvversario;
	
	/**
	 * Starts as a five-slot array with every slot null. setRounds replaces the whole array, so
	 * afterwards its length is whatever the caller passed, and it may be null.
	 */
	private RoundDTO[] rounds = new RoundDTO[5];
	
	private int avatarAvversario;
	
	private String facebookIdAvversario;
	
	private Date dataChiusura;
	
	private int rivincita;
	
	private int connesso;
	
	
	public String getCategoria() {
		return categoria;
	}
	public void setCategoria(String categoria) {
		this.categoria = categoria;
	}
	public String getStato() {
		return stato;
	}
	public void setStato(String stato) {
		this.stato = stato;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Date getDataChiusura() {
		return dataChiusura;
	}
	public void setDataChiusura(Date dataChiusura) {
		this.dataChiusura = dataChiusura;
	}
	public Date getDataInserimento() {
		return dataInserimento;
	}
	public void setDataInserimento(Date dataInserimento) {
		this.dataInserimento = dataInserimento;
	}
	public String getDeviceAvversario() {
		return deviceAvversario;
	}
	public void setDeviceAvversario(String deviceAvversario) {
		this.deviceAvversario = deviceAvversario;
	}
	public String getGiocataAvversario() {
		return giocataAvversario;
	}
	public void setGiocataAvversario(String giocataAvversario) {
		this.giocataAvversario = giocataAvversario;
	}
	public Long getIdAvversario() {
		return idAvversario;
	}
	public void setIdAvversario(Long idAvversario) {
		this.idAvversario = idAvversario;
	}
	public Long getIdVincitore() {
		return idVincitore;
	}
	public void setIdVincitore(Long idVincitore) {
		this.idVincitore = idVincitore;
	}
	public int getPunteggioUtente() {
		return punteggioUtente;
	}
	public void setPunteggioUtente(int punteggioUtente) {
		this.punteggioUtente = punteggioUtente;
	}
	public int getPunteggioAvversario() {
		return punteggioAvversario;
	}
	public void setPunteggioAvversario(int punteggioAvversario) {
		this.punteggioAvversario = punteggioAvversario;
	}
	public String getUsernameAvversario() {
		return usernameAvversario;
	}
	public void setUsernameAvversario(String usernameAvversario) {
		this.usernameAvversario = usernameAvversario;
	}
	public Long getVincitore() {
		return vincitore;
	}
	public void setVincitore(Long vincitore) {
		this.vincitore = vincitore;
	}
	/**
	 * Returns the internal array itself, so writing into its slots changes this object directly.
	 */
	public RoundDTO[] getRounds() {
		return rounds;
	}
	public void setRounds(RoundDTO[] rounds) {
		this.rounds = rounds;
	}
	public int getAvatarAvversario() {
		return avatarAvversario;
	}
	public void setAvatarAvversario(int avatarAvversario) {
		this.avatarAvversario = avatarAvversario;
	}
	public String getFacebookIdAvversario() {
		return facebookIdAvversario;
	}
	public void setFacebookIdAvversario(String facebookIdAvversario) {
		this.facebookIdAvversario = facebookIdAvversario;
	}
	public int getRivincita() {
		return rivincita;
	}
	public void setRivincita(int rivincita) {
		this.rivincita = rivincita;
	}
	public int getConnesso() {
		return connesso;
	}
	public void setConnesso(int connesso) {
		this.connesso = connesso;
	}
	
}
