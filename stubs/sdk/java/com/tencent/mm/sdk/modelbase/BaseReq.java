/*
 * Stand-in for the WeChat SDK's BaseReq (sign-in and sharing service, not rebuilt):
 * a request to the WeChat client app.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseReq {

	public String transaction;
}
