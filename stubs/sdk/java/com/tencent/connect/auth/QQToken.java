/*
 * Stand-in for the QQ SDK's QQToken (sign-in service, not rebuilt): the sign-in reply that
 * Tencent.handleLoginData received.
 */
package com.tencent.connect.auth;

import org.json.JSONObject;

public class QQToken {

	private JSONObject loginReply;

	public JSONObject getLoginReply() {
		return loginReply;
	}

	public void setLoginReply(JSONObject loginReply) {
		this.loginReply = loginReply;
	}
}
