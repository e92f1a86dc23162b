/*
 * Signs a user in with a mobile number and an SMS verification code. getVCode posts the number
 * and, on an "ok" reply, disables its button and starts a one-second countdown driven by mHandler
 * through the shared count field. loginV posts the number and the code. When the response payload
 * is non-null, it stores the token in preferences and in the local user table, binds the push
 * alias to the token and opens the main screen.
 */
package com.dorriro.travelsns.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.utils.LogX;
import com.dorriro.travelsns.utils.PreferencesUtil;
import com.dorriro.travelsns.utils.ToastUtil;

import java.util.Set;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_mobile_login)
public class MobileLoginActivity extends BaseActivity {
	
	@ViewById
	EditText mobileV;
	@ViewById
	Button getVCode;
	@ViewById
	EditText vcodeV;
	
	@OrmLiteDao(helper = DataHelper.class, model = UserInfo.class)
	RuntimeExceptionDao<UserInfo, Integer> userInfoDao;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending countdown ticks so the handler stops updating the button once this screen
		// is destroyed.
		mHandler.removeMessages(0);
	}
	
	@OptionsItem
	public void homeSelected() {
		// Up navigation opens the login screen explicitly and closes this one, instead of only
		// finishing.
		Intent intent = new Intent(this, LoginActivity_.class);
		startActivity(intent);
		finish();
	}
	
	@Click
	public void getVCode() {
		// An empty number shows an inline error and sends no request. The number is not checked in
		// any other way.
		if(TextUtils.isEmpty(mobileV.getText())) {
			mobileV.setError("请输入手机号码");
		} else {
			showLoading();
			RequestParams rParam = new RequestParams();
			rParam.put("mobile", mobileV.getText().toString());
			RequestFactory.post("getVcode.do", rParam, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(JSONObject json) {
					hideLoading();
					try {

						final AlertDialog dialog = new AlertDialog.Builder(MobileLoginActivity.this).create();
						dialog.setTitle("提示");
						// Only a code of "ok" starts the countdown. Any other code shows the
						// server's msg field in the same dialog. A missing code or msg key throws,
						// and no dialog appears.
						if (json.getString("code").equals("ok")) {
							dialog.setMessage("验证码获取成功，请注意查收短信或者语音来电");
							getVCode.setEnabled(false);
							// The first tick comes after one second. Count 60 becomes 59 at 1s and
							// reaches 0 at 60s, and the tick at 61s resets it to 60 and re-enables
							// the button.
							mHandler.sendEmptyMessageDelayed(0,1000);
						}else {
							dialog.setMessage(json.getString("msg"));
						}

						dialog.setButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog1, int which) {
								dialog.dismiss();
							}
						});


						dialog.show();

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				
				@Override
				protected void handleFailureMessage(Throwable error, String content) {
					super.handleFailureMessage(error, content);
					// The base class handles the failure first, then a retry toast is shown.
					onReqFail(content);
					ToastUtil.toast("获取验证码失败，请重试");
				}
			});
		}
	}
	
	@Click
	public void loginV() {
		RequestParams rParam = new RequestParams();
		rParam.put("mobile", mobileV.getText().toString());
		rParam.put("vcode", vcodeV.getText().toString());
		
		RequestFactory.post("login.do", rParam, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				// The payload is fetched twice. A null payload ends the login with nothing saved
				// and no message.
				if(getRespData(json) != null) {
					JSONObject userJson = (JSONObject) getRespData(json);
					try {
						// Preferences are written before the remaining fields are read. If a later
						// field is missing, they stay written, but no row, alias or navigation
						// follows.
						PreferencesUtil.saveLoginInfo(userJson.getString("token"), mobileV.getText().toString(), userJson.getInt("userId"));
						UserInfo user = new UserInfo();
						user.userId = userJson.getInt("userId");
						user.token = userJson.getString("token");
						user.gender = userJson.getInt("gender");
						user.mobile = userJson.getString("mobile");
						user.avatar = userJson.getString("avatar");
						// sign is the only optional field. Every other key read here must exist,
						// or parsing stops at it.
						if (userJson.has("sign")){
							user.sign = userJson.getString("sign");
						}
						user.city = userJson.getString("city");
						// An existing row with the same id is replaced, so it takes the new token.
						userInfoDao.createOrUpdate(user);

						//设置极光推送别名
						JPushInterface.setAlias(MobileLoginActivity.this, userJson.getString("token"), new TagAliasCallback() {
							@Override
							public void gotResult(int i, String s, Set<String> set) {
								LogX.print("绑定结果=="+s);
							}
						});
						
						// finish() only marks this screen for closing, so the startActivity call
						// below still runs.
						finish();
						Intent intent = new Intent(MobileLoginActivity.this, MainActivity_.class);
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Seconds left before a new code can be requested. Only mHandler decrements it, and it is
	 * reset to 60 once it reaches zero.
	 */
	int count = 60;
	/**
	 * Every message, whatever its what value, advances the countdown one step and schedules the
	 * next. The chain stops scheduling when count is zero.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (count > 0) {
				count--;
				getVCode.setText("获取验证码(" + count + ")");
				mHandler.sendEmptyMessageDelayed(0, 1000);
			} else {
				count = 60;
				getVCode.setEnabled(true);
				getVCode.setText("获取验证码");
			}
		}

	};
}
