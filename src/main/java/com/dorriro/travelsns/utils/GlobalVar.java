/*
 * Static fields shared across screens; the context, network flag and location fields are written
 * by MyApplication and read elsewhere.
 */
package com.dorriro.travelsns.utils;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state shared between screens.
 */
public class GlobalVar {
	public static Context appContext;
	public static Activity currentActivity;
	public static List<Activity> activityList = new ArrayList<Activity>();

	public static boolean hasNewVersion;
	public static String versionUrl;
	public static boolean hasMenuKey;
	public static boolean isNetworkConnected;

	// 定位结果，由MyApplication写入
	public static String currentCity;
	/**
	 * Hold the last usable fix; 0 until the first one arrives.
	 */
	public static double lat;
	public static double lng;
	public static String address;

	// 正在查看的会话对方id，0表示没有
	public static int curConvUserId;
}
