/*
 * Shows a short toast through the application context, from any screen.
 */
package com.dorriro.travelsns.utils;

import android.widget.Toast;

public class ToastUtil {
	public static void toast(String msg) {
		Toast.makeText(GlobalVar.appContext, msg, Toast.LENGTH_SHORT).show();
	}
}
