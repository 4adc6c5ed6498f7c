/*
 * Maps the active network reported by ConnectivityManager to one of the strings offline, unknown,
 * cell or wifi.
 */
package com.miterix.api.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class IaNetwork {

	/**
	 * Returns the user's current network details, e.g., offline, wifi, cell
	 * @return network details as String
	 */
	static protected String getNetwork(Context context) {
		// Any other connection type, such as ethernet, keeps this default, and so does any
		// exception, because the catch returns it unchanged.
		String networkType = "unknown";
		try {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();

			// Having no active network counts as offline.
			if(ni == null) {
				networkType = "offline";
			} else {
				switch(ni.getState()) {
				case DISCONNECTED:
					networkType = "offline";
					break;
				case UNKNOWN:
					networkType = "unknown";
					break;
				// connecting, connected, disconnecting or suspended
				default:
					// Example: a connecting wifi network gives wifi, because every state other
					// than DISCONNECTED and UNKNOWN is classified by type.
					int type = ni.getType();
					if (type == ConnectivityManager.TYPE_MOBILE) {
						networkType = "cell";
					} else if (type == ConnectivityManager.TYPE_WIFI) {
						networkType = "wifi";
					}   break;

				}
			}
		} catch (Exception e) {
		} 
		return networkType;
	}


}
