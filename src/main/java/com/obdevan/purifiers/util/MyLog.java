/*
 * Writes info messages under one tag, and only in debug builds.
 */
package com.obdevan.purifiers.util;

import android.util.Log;

import com.obdevan.purifiers.BuildConfig;

public class MyLog {
	private static final String TAG = "purifiers";

	public static void i(String message) {
		if (BuildConfig.DEBUG) {
			Log.i(TAG, message);
		}
	}
}
