/*
 * Stand-in for the JPush SDK's JPushInterface (push service, not rebuilt).
 * The action names are those a manifest registers a push receiver for; the extra keys
 * are the stand-in's own. Delivering a push is the push service's part: on this machine it is
 * a broadcast of ACTION_MESSAGE_RECEIVED carrying EXTRA_MESSAGE, EXTRA_CONTENT_TYPE and
 * EXTRA_EXTRA, sent to the app's receiver. setAlias keeps the alias in the SharedPreferences
 * file "jpush" under the key "alias" and answers code 0. init, setDebugMode, onResume and
 * onPause have nothing to do without the service.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_UNREGISTER = "cn.jpush.android.intent.UNREGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_ACTIVITY_OPENDED = "cn.jpush.android.intent.ACTION_ACTIVITY_OPENDED";

	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.CONTENT_TYPE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";

	public static void init(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit()
				.putString("alias", alias).commit();
		if (callback != null)
			callback.gotResult(0, alias, null);
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
