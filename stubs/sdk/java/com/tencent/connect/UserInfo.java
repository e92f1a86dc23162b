/*
 * Stand-in for the QQ SDK's UserInfo (sign-in service, not rebuilt). The QQ service that
 * holds the user's profile is not rebuilt: getUserInfo answers with the sign-in reply the
 * token holds (the extras of the login result intent, see Tencent), or, when there was no
 * sign-in, onError saying the service is not available.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(IUiListener listener) {
		if (token != null && token.getLoginReply() != null)
			listener.onComplete(token.getLoginReply());
		else
			listener.onError(new UiError(-1, "QQ service not available", null));
	}
}
