/*
 * Stand-in for the WeChat SDK's BaseResp (sign-in and sharing service, not rebuilt):
 * the WeChat client app's answer, as IWXAPI.handleIntent builds it.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

	public static class ErrCode {
		public static final int ERR_OK = 0;
	}

	public int errCode;
}
