/*
 * Mutable bean for one ranking record: an id, a user id, a category string, long counters for
 * total score, level, points, wins, losses, draws, best score and games played, and a last-update
 * Date. Every field has a plain getter and setter with no checks and no derived values, so nothing
 * keeps the counters consistent; giocate, for example, is not computed from vinte, perse and
 * pareggiate. Numeric fields start at zero, and categoria and ultimoAggiornamento start as null.
 */
package com.nornero.deiduit.model;

import java.util.Date;

public class RankingDTO {

	private long id;
	/**
	 * The user is held as a numeric id, not as an object reference.
	 */
	private long user;
	private String categoria;
	private long punteggioTotale;
	private long livello;
	private long cuffie;
	private long puntiLivello;
	private long puntiClassifica;
	
	private long vinte;
	private long perse;
	private long pareggiate;
	private long punteggioMassimo;
	private long giocate;
	
	/**
	 * The getter hands back the same Date instance that was set, so changing that Date from
	 * outside also changes this record.
	 */
	private Date ultimoAggiornamento;
	
	public long getPuntiClassifica() {
		return puntiClassifica;
	}
	public void setPuntiClassifica(long puntiClassifica) {
		this.puntiClassifica = puntiClassifica;
	}
	public long getVinte() {
		return vinte;
	}
	public void setVinte(long vinte) {
		this.vinte = vinte;
	}
	public long getPerse() {
		return perse;
	}
	public void setPerse(long perse) {
		this.perse = perse;
	}
	public long getPareggiate() {
		return pareggiate;
	}
	public void setPareggiate(long pareggiate) {
		this.pareggiate = pareggiate;
	}
	public long getPunteggioMassimo() {
		return punteggioMassimo;
	}
	public void setPunteggioMassimo(long punteggioMassimo) {
		this.punteggioMassimo = punteggioMassimo;
	}
	public long getGiocate() {
		return giocate;
	}
	public void setGiocate(long giocate) {
		this.giocate = giocate;
	}
	public Date getUltimoAggiornamento() {
		return ultimoAggiornamento;
	}
	public void setUltimoAggiornamento(Date ultimoAggiornamento) {
		this.ultimoAggiornamento = ultimoAggiornamento;
	}
	public long getUser() {
		return user;
	}
	public void setUser(long user) {
		this.user = user;
	}
	public String getCategoria() {
		return categoria;
	}
	public void setCategoria(String categoria) {
		this.categoria = categoria;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getPunteggioTotale() {
		return punteggioTotale;
	}
	public void setPunteggioTotale(long punteggioTotale) {
		this.punteggioTotale = punteggioTotale;
	}
	public long getLivello() {
		return livello;
	}
	public void setLivello(long livello) {
		this.livello = livello;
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
}
