/*
 * Stand-in for the QQ SDK's Tencent (sign-in service, not rebuilt).
 * - login sends nothing anywhere and starts nothing; it returns 0 when the QQ client app
 *   (package "com.tencent.mobileqq") is installed, -1 when not.
 * - handleLoginData takes the intent the QQ client app hands back to onActivityResult
 *   (request code 10100, result code 10101): every extra of it becomes a member of the
 *   JSONObject given to listener.onComplete, e.g. "openid", "access_token", and the
 *   user's "nickname", "gender", "city", "figureurl_qq_2"; the object is kept in the QQToken,
 *   where com.tencent.connect.UserInfo answers from it.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	private final Context context;
	private final QQToken token;

	private Tencent(Context context) {
		this.context = context;
		this.token = new QQToken();
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(context);
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		try {
			context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
			return 0;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public boolean handleLoginData(Intent data, IUiListener listener) {
		JSONObject reply = new JSONObject();
		Bundle extras = data == null ? null : data.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				try {
					reply.put(key, JSONObject.wrap(extras.get(key)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		token.setLoginReply(reply);
		listener.onComplete(reply);
		return true;
	}

	public QQToken getQQToken() {
		return token;
	}
}
