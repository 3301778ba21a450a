package com.nornero.deiduit.model;

/**
 * One saved attribute of a game in progress: the game's id, the attribute's name and its value.
 */
public class SituazioneGameItem {
	private long game;
	private String attributo;
	private String valore;
	public long getGame() {
		return game;
	}
	public void setGame(long game) {
		this.game = game;
	}
	public String getAttributo() {
		return attributo;
	}
	public void setAttributo(String attributo) {
		this.attributo = attributo;
	}
	public String getValore() {
		return valore;
	}
	public void setValore(String valore) {
		this.valore = valore;
	}
}
