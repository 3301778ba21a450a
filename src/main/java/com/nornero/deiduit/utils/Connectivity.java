package com.nornero.deiduit.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Checks whether the device has a network connection, and whether it is too slow to play.
 */
public class Connectivity {

	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/** Wi-Fi and every mobile network faster than 2G count as fast enough. */
	public static boolean isConnectionVerySlow(int type, int subType) {
		if (type != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		switch (subType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return true;
			default:
				return false;
		}
	}
}
