/*
 * Static helpers over the private "userInfo" preferences file, reached through
 * GlobalVar.appContext, so they work only after MyApplication.onCreate has set it.
 */
package com.dorriro.travelsns.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Login info and flags, kept in one SharedPreferences file.
 */
public class PreferencesUtil {
	private static SharedPreferences getSp() {
		return GlobalVar.appContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	}

	public static void saveLoginInfo(String token, String mobile, int userId) {
		// commit writes synchronously, so a following getToken or getUserId sees the new values.
		getSp().edit().putString("token", token).putString("mobile", mobile)
				.putInt("userId", userId).commit();
	}

	/**
	 * @return null when not logged in
	 */
	public static String getToken() {
		return getSp().getString("token", null);
	}

	public static int getUserId() {
		// 0 means no user has been saved.
		return getSp().getInt("userId", 0);
	}

	public static boolean isShortcutCreated() {
		return getSp().getBoolean("shortcutCreated", false);
	}

	public static void setShortcutCreated() {
		getSp().edit().putBoolean("shortcutCreated", true).commit();
	}
}
