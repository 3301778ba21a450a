/*
 * Holds a preferences name constant and the key strings for the id, username, password and
 * Facebook id values.
 */
package com.nornero.deiduit.utils;

public class DatiSessione {
	
	public static final String PREFS_NAME = "DEIDUIT_PREFS";
	
	public static String KEY_ID = "ID";
	
	public static String KEY_USERNAME = "USERNAME";
	
	public static String KEY_PASSWORD = "PASSWORD";
	
	public static String KEY_FACEBOOKID = "FACEBOOKID";
	
	
}
