/*
 * Mutable bean describing a user's current status: coin and challenge counters, the dates of the
 * last and next challenge, level and ranking points, a Facebook id, a news string and several int
 * values. Each field is only stored and returned through its setter and getter. Unlike SfidaDTO,
 * the class does not implement Serializable, so it cannot be written with Java object
 * serialization.
 */
package com.nornero.deiduit.model;

import java.util.Date;

public class SituazioneUtenteDTO {

	/**
	 * The counters and point totals are long, while pubblicita, viteinfinite, giocate,
	 * sogliaSfidegratis and rivincita are int.
	 */
	private long coins;
	private long sfideComprate;
	private long sfideTodo;
	
	/**
	 * Both dates are held by reference and returned as the same instances.
	 */
	private Date lastSfida;
	private Date nextSfida;
	
	private long cuffie;
	private long puntiLivello;
	private long livello;
	private long puntiClassifica;
	private String facebookId;
	
	private int pubblicita;
	
	private String news;
	
	private int viteinfinite;
	
	private int giocate;
	
	/**
	 * The field is spelled sogliaSfidegratis, but its accessors are getSogliasfidegratis and
	 * setSogliasfidegratis. Tools that derive property names from accessors therefore see
	 * sogliasfidegratis, while tools that read fields directly see sogliaSfidegratis.
	 */
	private int sogliaSfidegratis;
	
	private int rivincita;
	
	public long getSfideTodo() {
		return sfideTodo;
	}
	public void setSfideTodo(long sfideTodo) {
		this.sfideTodo = sfideTodo;
	}
	public long getSfideComprate() {
		return sfideComprate;
	}
	public void setSfideComprate(long sfideComprate) {
		this.sfideComprate = sfideComprate;
	}
	public long getCoins() {
		return coins;
	}
	public void setCoins(long coins) {
		this.coins = coins;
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
	public long getCuffie() {
		return cuffie;
	}
	public void setCuffie(long cuffie) {
		this.cuffie = cuffie;
	}
	public long getPuntiLivello() {
		return puntiLivello;
	}
	public void setPuntiLivello(long puntiLivello) {
		this.puntiLivello = puntiLivello;
	}
	public long getLivello() {
		return livello;
	}
	public void setLivello(long livello) {
		this.livello = livello;
	}
	public long getPuntiClassifica() {
		return puntiClassifica;
	}
	public void setPuntiClassifica(long puntiClassifica) {
		this.puntiClassifica = puntiClassifica;
	}
	public String getFacebookId() {
		return facebookId;
	}
	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}
	public int getPubblicita() {
		return pubblicita;
	}
	public void setPubblicita(int pubblicita) {
		this.pubblicita = pubblicita;
	}
	public String getNews() {
		return news;
	}
	public void setNews(String news) {
		this.news = news;
	}
	public int getViteinfinite() {
		return viteinfinite;
	}
	public void setViteinfinite(int viteinfinite) {
		this.viteinfinite = viteinfinite;
	}
	public int getGiocate() {
		return giocate;
	}
	public void setGiocate(int giocate) {
		this.giocate = giocate;
	}
	public int getSogliasfidegratis() {
		return sogliaSfidegratis;
	}
	public void setSogliasfidegratis(int sogliasfidegratis) {
		this.sogliaSfidegratis = sogliasfidegratis;
	}
	public int getRivincita() {
		return rivincita;
	}
	public void setRivincita(int rivincita) {
		this.rivincita = rivincita;
	}	
}
