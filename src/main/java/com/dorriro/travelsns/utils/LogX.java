package com.dorriro.travelsns.utils;

import android.util.Log;

import com.dorriro.travelsns.BuildConfig;

/**
 * Debug log, printed only in debug builds.
 */
public class LogX {
	private static final String TAG = "TravelSNS";

	public static void print(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(TAG, String.valueOf(msg));
		}
	}
}
