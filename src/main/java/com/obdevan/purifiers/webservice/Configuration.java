/*
 * Constants for building purifier command frames, plus static fields for the connection, the
 * signed-in user and the Wi-Fi choice, shared across screens; the tests read and set them
 * directly.
 */
package com.obdevan.purifiers.webservice;

import com.obdevan.purifiers.util.WifiAdmin;

/**
 * The purifier's command bytes and the state the screens share.
 */
public class Configuration {
	public static final byte CMD_HEAD_1 = (byte) 0xAA;
	public static final byte CMD_HEAD_2 = 0x55;
	/** LEN: the bytes after it, without and with a parameter. */
	public static final byte CMD_LENTH_2 = 2;
	public static final byte CMD_LENTH_3 = 3;

	public static final byte CMD_START = 1;
	public static final byte CMD_CLOSE = 2;
	public static final byte CMD_MODE_AUTO = 4;
	public static final byte CMD_SPEECH_1 = 5;
	public static final byte CMD_SPEECH_2 = 6;
	public static final byte CMD_SPEECH_3 = 7;
	public static final byte CMD_GET_PM = 10;
	public static final byte CMD_MODE_SLEEP = 11;
	/** With a parameter: half hours, 1..18. */
	public static final byte CMD_SET_TIME = 12;
	/** Without a parameter. */
	public static final byte CMD_GET_TEMP = 12;
	public static final byte CMD_GET_HUM = 14;
	public static final byte CMD_GET_TVOC = 17;
	public static final byte CMD_GET_LAST_TIME = 19;
	/**
	 * ControlTest sets the timer to 4.0 hours and expects this query to answer 240, within 1, at
	 * index 1 of the reply, matching 240 minutes.
	 */
	public static final byte CMD_GET_MACHINE_LAST_SET_TIME = 20;
	public static final byte CMD_GET_ALL_MACHINE_STATE = 24;

	/**
	 * ControlTest waits for CONN_STATE to turn false once the purifier is cut off, and for
	 * MACHINE_LOCKED to follow the lock button.
	 */
	public static boolean CONN_STATE = false;
	public static int P2P_CONNECT_ID = -1;
	public static String DEVICE_ID;
	public static String DEVICE_PASS = "admin";
	public static int CONN_MODULE_MODE = -1;
	public static int CONN_MODULE_STATE = 0;
	public static boolean MACHINE_CONN_STATE = false;
	public static int MESSAGE_LOST_COUNT = 0;
	public static boolean MACHINE_LOCKED = false;

	public static String USER_ID;
	public static String USER_NAME;
	public static String USER_PASSWORD;
	public static String PHONE_NUMBER;
	/**
	 * AccountTest reads the code from here after the code-sent toast and types it into the
	 * register form.
	 */
	public static String VALIDATECODE;

	public static String WIFI_SSID;
	public static String WIFI_PASSWORD;
	public static WifiAdmin.WifiCipherType JIA_MI = WifiAdmin.WifiCipherType.WIFICIPHER_WPA;
}
