/*
 * Handles WeChat SDK callbacks inside an activity that has no UI of its own. onCreate checks that
 * WeChat is installed and supports the API, registers the app, and passes the launching intent to
 * the SDK, which then calls onResp. A successful login response runs two chained GET requests: the
 * first swaps the code for an access token and openid, the second uses them to fetch the user
 * profile. That profile JSON is sent as a local "wxLogin" broadcast. A successful share response
 * posts a gift request, and on success records the receipt in the "gift" preferences.
 */
package com.dorriro.travelsns.wxapi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.ui.BaseActivity;
import com.dorriro.travelsns.utils.LogX;
import com.dorriro.travelsns.utils.ToastUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements
		IWXAPIEventHandler {
	public static final int WEIXIN_THUMB_SIZE = 25 * 1000;
	private static final int THUMB_WIDTH = 150;
	private static final int THUMB_HEIGHT = 150;
	private IWXAPI api;
	public static final int SHARE_SUCCESS = 1;
	public static final int SHARE_FAIL = 2;
	public static final int SHARING = 3;
	
	public static final int REQ_AUTH_TENCENT = 1;
	public final static int REQ_AUTH_SINA = 2;
	
	String session;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		// When WeChat is missing or too old, a toast is shown and finish() is called, but finish()
		// does not return, so the lines below still run.
		if (!api.isWXAppInstalled()) {
			ToastUtil.toast("尚未安装微信，请下载安装后再使用该功能");
			finish();
		}else if(!api.isWXAppSupportAPI()){
			ToastUtil.toast("您的微信版本过低，请升级到最新版再使用该功能");
			finish();
		}
		api.registerApp("YOUR_WECHAT_APP_ID");
		// The SDK reads the intent and dispatches its request or response to onReq or onResp on
		// this handler.
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq arg0) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogX.print("onActivityResult====" + resultCode);
	}

	@Override
	public void onResp(BaseResp resp) {
		// Any other code, such as a user cancel or a denied authorization, falls to the else
		// branch, which logs the code and closes the activity.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			if (resp instanceof SendAuth.Resp) {
				final SendAuth.Resp mResp = (SendAuth.Resp) resp;
				
				// exchange the authorization code for an access token
				String url = RequestFactory.URL_WECHAT + "sns/oauth2/access_token?appid="
						+ "YOUR_WECHAT_APP_ID"
						+ "&secret="
						+ "YOUR_WECHAT_APP_SECRET"
						+ "&code="
						+ mResp.code
						+ "&grant_type=authorization_code";
				// Both access_token and openid are required, so a missing key throws
				// JSONException, which is routed to the same failure handler as a network error.
				RequestFactory.get(url, new JsonHttpResponseHandler(){
					
					@Override
					public void onSuccess(JSONObject resp) {
						try {
							String access_token = resp.getString("access_token");
							String openId = resp.getString("openid");
							getUserInfo(access_token, openId);
						} catch (JSONException e) {
							e.printStackTrace();
							handleFailureMessage(e, null);
						}
					}

					@Override
					protected void handleFailureMessage(Throwable error, String content) {
						super.handleFailureMessage(error, content);
						ToastUtil.toast("微信登陆失败，请重试");
						finish();
					}
				});
				
			} else if (resp instanceof SendMessageToWX.Resp) {
				// A completed share triggers this server call. A "code" of "error" shows the
				// server's msg; any other code stores isGet=true.
				RequestFactory.post("getHomeGift.do", new RequestParams(), new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(JSONObject json) {
						try {
							String code = json.getString("code");
							if(code.equals("error")){
								ToastUtil.toast(json.getString("msg"));
							}else{
								SharedPreferences sp = getSharedPreferences("gift", MODE_PRIVATE);
								sp.edit().putBoolean("isGet", true).commit();
								ToastUtil.toast("领取成功，请至我的->我的账户中查看");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
				// This runs right after the post is queued, so the activity closes before the
				// reply arrives, yet the handler still shows its toast.
				finish();
			}
		} else {
			LogX.print("quit====" + resp.errCode);
			finish();
		}
	}
	
	private void getUserInfo(String access_token, String openId){
		String url = RequestFactory.URL_WECHAT + "sns/userinfo?access_token="
				+ access_token + "&openid=" + openId;
		RequestFactory.get(url, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject json) {
				LogX.print(json.toString());
				// Receivers registered for action "wxLogin" get the raw profile JSON string in the
				// "userInfo" extra.
				Intent intent = new Intent("wxLogin");
				intent.setPackage(getPackageName());
				intent.putExtra("userInfo", json.toString());
				LocalBroadcastManager.getInstance(WXEntryActivity.this).sendBroadcast(intent);
				finish();
			}

			@Override
			protected void handleFailureMessage(Throwable error, String content) {
				super.handleFailureMessage(error, content);
				ToastUtil.toast("微信登陆失败，请重试");
				finish();
			}
		});
	}

}
