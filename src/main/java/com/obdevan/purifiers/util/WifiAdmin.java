/*
 * Builds a WifiConfiguration for one network from its name, password and cipher type; the context
 * passed to the constructor is not kept.
 */
package com.obdevan.purifiers.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

/**
 * Builds the Wi-Fi configurations the setup guides join.
 */
public class WifiAdmin {
	public enum WifiCipherType {
		WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID
	}

	public WifiAdmin(Context context) {
	}

	public WifiConfiguration createWifiInfo(String ssid, String password, WifiCipherType type) {
		WifiConfiguration config = new WifiConfiguration();
		// The name and keys are wrapped in double quotes, the form WifiConfiguration takes for
		// plain-text values.
		config.SSID = "\"" + ssid + "\"";
		// WIFICIPHER_INVALID matches no branch, so only the quoted name is set.
		if (type == WifiCipherType.WIFICIPHER_NOPASS) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == WifiCipherType.WIFICIPHER_WEP) {
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else if (type == WifiCipherType.WIFICIPHER_WPA) {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}
}
