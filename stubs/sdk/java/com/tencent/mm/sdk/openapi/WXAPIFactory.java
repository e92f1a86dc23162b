/*
 * Stand-in for the WeChat SDK's WXAPIFactory (sign-in and sharing service, not rebuilt).
 * The IWXAPI it makes:
 * - isWXAppInstalled / isWXAppSupportAPI: whether the package "com.tencent.mm" is installed
 *   (PackageManager lookup);
 * - registerApp: keeps the app id;
 * - sendReq: sends nothing anywhere; returns whether the client app is installed;
 * - handleIntent: reads the extras of the intent that started the app's WXEntryActivity
 *     "wx_req"     boolean: true for a request from WeChat -> handler.onReq(BaseReq)
 *     "wx_code"    String:  the authorization code -> handler.onResp(SendAuth.Resp with code)
 *     "wx_errCode" int:     the answer's errCode (default BaseResp.ErrCode.ERR_OK)
 *   "wx_errCode" without "wx_code" gives a SendMessageToWX.Resp (the answer to a share);
 *   an intent with none of these keys is not WeChat's: false, and the handler is not called.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new Api(context, appId);
	}

	private static class Api implements IWXAPI {
		private final Context context;
		private String appId;

		Api(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return isWXAppInstalled();
		}

		@Override
		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			return isWXAppInstalled();
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			Bundle extras = intent == null ? null : intent.getExtras();
			if (extras == null)
				return false;
			if (extras.getBoolean("wx_req")) {
				handler.onReq(new BaseReq());
				return true;
			}
			if (!extras.containsKey("wx_code") && !extras.containsKey("wx_errCode"))
				return false;
			BaseResp resp;
			if (extras.containsKey("wx_code")) {
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.code = extras.getString("wx_code");
				resp = auth;
			} else {
				resp = new SendMessageToWX.Resp();
			}
			resp.errCode = extras.getInt("wx_errCode", BaseResp.ErrCode.ERR_OK);
			handler.onResp(resp);
			return true;
		}
	}
}
