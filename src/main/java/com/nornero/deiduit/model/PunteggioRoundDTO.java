/*
 * Plain holder pairing a long id with a long score, both zero until their setters run.
 */
package com.nornero.deiduit.model;

public class PunteggioRoundDTO {

	private long id;
	private long punteggio;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getPunteggio() {
		return punteggio;
	}
	public void setPunteggio(long punteggio) {
		this.punteggio = punteggio;
	}
}
