package com.dorriro.travelsns.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {
	/**
	 * Shows a loading dialog; the caller dismisses it.
	 */
	public static ProgressDialog showLoading(Context context, String msg) {
		return ProgressDialog.show(context, null, msg);
	}
}
