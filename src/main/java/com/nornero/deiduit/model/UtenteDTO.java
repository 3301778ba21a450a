/*
 * A plain, non-serializable bean of a player's identity and avatar, read and written through
 * getters and setters with no logic.
 */
package com.nornero.deiduit.model;

/**
 * A player as listed among the blocked ones.
 */
public class UtenteDTO {
	private long id;
	private String username;
	/**
	 * avatar is the number DeiduitUtil.getAvatarResource maps to a picture, falling back to avatar
	 * 1 outside 0 to 8.
	 */
	private long avatar;
	private String email;
	private String sesso;
	private String facebookid;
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
	public long getAvatar() {
		return avatar;
	}
	public void setAvatar(long avatar) {
		this.avatar = avatar;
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
}
