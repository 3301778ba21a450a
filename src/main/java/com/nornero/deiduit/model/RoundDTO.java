/*
 * A serializable bean of one round's data, read and written only through getters and setters with
 * no checks. Every field is a primitive or a String, so serializing it writes all of its state.
 */
package com.nornero.deiduit.model;

import java.io.Serializable;

/**
 * One round of a challenge: the quote's file, the right answer and three alternatives, its duration in ms, its locale and the opponent's score.
 */
public class RoundDTO implements Serializable {
	private long id;
	private long codice;
	private long film;
	/**
	 * The right answer and the three alternatives are separate fields with nothing tying them
	 * together in this class.
	 */
	private String rispostaEsatta;
	private String file;
	private String alternativa1;
	private String alternativa2;
	private String alternativa3;
	private long punteggioAvversario;
	/**
	 * durata is an int of milliseconds, so it can hold up to about 24 days; like the other numeric
	 * fields it reads 0 until set.
	 */
	private int durata;
	private String locale;
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getCodice() {
		return codice;
	}
	public void setCodice(long codice) {
		this.codice = codice;
	}
	public long getFilm() {
		return film;
	}
	public void setFilm(long film) {
		this.film = film;
	}
	public String getRispostaEsatta() {
		return rispostaEsatta;
	}
	public void setRispostaEsatta(String rispostaEsatta) {
		this.rispostaEsatta = rispostaEsatta;
	}
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public String getAlternativa1() {
		return alternativa1;
	}
	public void setAlternativa1(String alternativa1) {
		this.alternativa1 = alternativa1;
	}
	public String getAlternativa2() {
		return alternativa2;
	}
	public void setAlternativa2(String alternativa2) {
		this.alternativa2 = alternativa2;
	}
	public String getAlternativa3() {
		return alternativa3;
	}
	public void setAlternativa3(String alternativa3) {
		this.alternativa3 = alternativa3;
	}
	public long getPunteggioAvversario() {
		return punteggioAvversario;
	}
	public void setPunteggioAvversario(long punteggioAvversario) {
		this.punteggioAvversario = punteggioAvversario;
	}
	public int getDurata() {
		return durata;
	}
	public void setDurata(int durata) {
		this.durata = durata;
	}
	public String getLocale() {
		return locale;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}
}
