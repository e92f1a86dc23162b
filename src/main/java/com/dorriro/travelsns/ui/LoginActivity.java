/*
 * Registers a new user from a nickname, mobile number, city, gender and cropped avatar, or signs
 * one in through QQ or WeChat, and posts the collected fields to the server through
 * RequestFactory. The city is prefilled from a single Baidu location fix and can be replaced by
 * picking a province and then a city from the local database. The avatar comes from ImageCapturer
 * and then CropImageActivity_, and the returned bytes are written to a file that the registration
 * form requires. Each successful server reply follows the same path: save the token and user id in
 * preferences, cache a UserInfo row, bind the token as the push alias, open MainActivity_ and
 * finish.
 */
package com.dorriro.travelsns.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.MyApplication;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.adapter.MyArrayAdapter;
import com.dorriro.travelsns.db.City;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.Province;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.utils.ImageCapturer;
import com.dorriro.travelsns.utils.LogX;
import com.dorriro.travelsns.utils.PreferencesUtil;
import com.dorriro.travelsns.utils.ToastUtil;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆方式： 手机或QQ或微信登陆
 */
@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseActivity implements BDLocationListener {

	@ViewById
	Button registerV;
	@ViewById
	TextView iconHint, cityV;
	@ViewById
	ImageView iconV;
	@ViewById
	RadioGroup genderGroup;
	@ViewById
	EditText mobileV, nameV;
	@OrmLiteDao(helper = DataHelper.class, model = UserInfo.class)
	RuntimeExceptionDao<UserInfo, Integer> userInfoDao;
	@OrmLiteDao(helper = DataHelper.class, model = Province.class)
	RuntimeExceptionDao<Province, Integer> provinceDao;
	@OrmLiteDao(helper = DataHelper.class, model = City.class)
	RuntimeExceptionDao<City, Integer> cityDao;

	/**
	 * Set only after a crop result has been written to disk; go() refuses to register while it is
	 * still null.
	 */
	File imgFile;
	ImageCapturer mCapture;
	/**
	 * Provinces in sort order, kept so that a click position in the province list maps back to its
	 * proId.
	 */
	List<Province> pData;
	AlertDialog cityDialog; // 城市选择对话框
	Tencent mTencent;
	/**
	 * Replaced with a new adapter every time the selected province changes.
	 */
	ArrayAdapter<String> cAdapter;

	/**
	 * Shared client taken from the application object, not created here, so this activity only
	 * registers and unregisters its listener.
	 */
	public LocationClient mLocationClient = null;
	/**
	 * City from the location fix with every 市 removed; it stays null unless a GPS or network fix
	 * with a city arrived. QQ sign-in uses it only when the profile city is empty, while WeChat
	 * prefers it over the profile city.
	 */
	private String lbsCity;

	@Click(R.id.registerV)
	public void go() {
		// Checks run in order and only the first failure is reported; for example, with both
		// nickname and mobile empty, only the nickname field shows an error.
		if (TextUtils.isEmpty(nameV.getText()))
			nameV.setError("昵称不能为空");
		else if (TextUtils.isEmpty(mobileV.getText()))
			mobileV.setError("手机号码不能为空");
		else if (TextUtils.isEmpty(cityV.getText())
				|| cityV.getText().toString().equals("正在定位..."))
				ToastUtil.toast("所在城市不能为空");
		else if (imgFile == null){
			ToastUtil.toast("请上传头像");
			iconHint.setVisibility(View.VISIBLE);
		} else if("正在定位城市...".equals(cityV.getText())){
			ToastUtil.toast("请选择城市");
		} else {
			RequestParams rParam = new RequestParams();
			// Removes every 市 character, so a name like 杭州市 is sent as 杭州; the same stripped value
			// is cached locally on success.
			final String city = cityV.getText().toString().replaceAll("市", "");
			rParam.put("city", city);
			rParam.put("mobile", mobileV.getText().toString());
			rParam.put("nickname", nameV.getText().toString());
			final int fGender; 
			// With neither radio button checked, no gender parameter is sent, but the cached
			// UserInfo still records 1.
			int cid = genderGroup.getCheckedRadioButtonId();
			if (cid == R.id.boy) {
				rParam.put("gender", "1");
				fGender = 1;
			}else if(cid == R.id.girl){
				rParam.put("gender", "2");
				fGender = 2;
			}else 
				fGender = 1;
				
			final String mobile = mobileV.getText().toString();
			try {
				// If the file cannot be opened, the exception is only printed and the request is
				// still posted without an avatar.
				rParam.put("avatar", imgFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			showLoading("正在注册...");
			RequestFactory.post("register.do", rParam,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							super.onSuccess(response);
							hideLoading();
							try {
								// Any code other than ok shows the server's msg; a reply missing
								// one of the expected keys throws JSONException, which is printed,
								// and the user stays on this screen.
								if (response.getString("code").equals("ok")) {
									JSONObject json = response
											.getJSONObject("data");
									PreferencesUtil.saveLoginInfo(json
											.getString("token"), mobileV
											.getText().toString(), json
											.getInt("userId"));
									// 缓存用户信息
									UserInfo info = new UserInfo();
									info.userId = json.getInt("userId");
									info.token = json.getString("token");
									info.gender = fGender;
									info.mobile = mobile;
									info.avatar = json.getString("avatar");
									info.city = city;
									// ORMLite's createIfNotExists inserts only when no row with
									// the same id exists, so an existing cached row is left
									// unchanged.
									userInfoDao.createIfNotExists(info);

									// 绑定用户
									JPushInterface.setAlias(LoginActivity.this,
											json.getString("token"), new TagAliasCallback(){
												@Override
												public void gotResult(int arg0,
														String arg1, Set<String> arg2) {
													LogX.print("绑定结果=="+arg0);
												}
											});
									
									// Finishing after the start removes the registration screen
									// from the back stack.
									startActivity(new Intent(LoginActivity.this,
											MainActivity_.class));
									finish();
								} else
									ToastUtil.toast(response.getString("msg"));
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						@Override
						protected void handleFailureMessage(Throwable error,
								String content) {
							super.handleFailureMessage(error, content);
							LogX.print("erorr:" + content);
							// Hands the failure content to onReqFail from the base activity before
							// showing the generic toast.
							onReqFail(content);
							ToastUtil.toast("注册失败，请重试");
						}
					});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 定位初始化
		mLocationClient = ((MyApplication) getApplication()).mLocationClient;
		// The listener is registered before the request so that the single fix is delivered to
		// onReceiveLocation.
		mLocationClient.registerLocationListener(this);
		mLocationClient.requestLocation();
		mCapture = new ImageCapturer(this);
		setTitle("用户注册");

		// 腾讯登陆初始化
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters again in case no fix arrived before the activity closed; the WeChat receiver
		// is also removed here if it is still registered.
		mLocationClient.unRegisterLocationListener(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(wxReceiver);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item reuses the menuPub id, so AndroidAnnotations routes taps on it to menuPub() by
		// name.
		menu.add(0, R.id.menuPub, 0, "老用户登录").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@OptionsItem
	public void menuPub() {
		startActivity(new Intent(this, MobileLoginActivity_.class));
		finish();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Unregisters first so that only the first fix is used, even if it has no usable city.
		mLocationClient.unRegisterLocationListener(this);
		if ((location.getLocType() == BDLocation.TypeGpsLocation
				|| location.getLocType() == BDLocation.TypeNetWorkLocation) && location.getCity() != null) {
			// The field shows the raw city name, while lbsCity keeps the version with 市 removed.
			cityV.setText(location.getCity());
			lbsCity = location.getCity().replaceAll("市", "");
		}
	}

	@Click({ R.id.iconV, R.id.iconHint })
	public void iconV() {
		// Only the file callback is acted on, and it forwards the file path to the crop screen;
		// the bitmap callback is left empty.
		mCapture.startCapture(new ImageCapturer.CaptureResultCallback() {

			@Override
			public void onResult(Bitmap bitmap) {

			}

			@Override
			public void onResult(File tempFile) {
				Intent intent = new Intent(LoginActivity.this,
						CropImageActivity_.class);
				intent.putExtra("file", tempFile.getAbsolutePath());
				startActivityForResult(intent, REQ_CROP);
			}
		});
	}
	public final static int REQ_CROP = 400;
	private static final int REQ_WEIXIN = 401;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// QQ登陆的请求码与结果码
		if(requestCode == 10100){
			if(resultCode == 10101){
				mTencent.handleLoginData(data, listener);
				return;
			}
		} else if(requestCode==REQ_WEIXIN && resultCode==RESULT_OK){
			weixinRespLogin(data);
			return;
		}
		mCapture.onCaptureResult(requestCode, resultCode, data);
		if (requestCode == REQ_CROP && resultCode == RESULT_OK) {
			// The cropped bytes overwrite one fixed file on external storage each time, and
			// imgFile is set only if the write returns without throwing.
			byte[] bmpData = data.getByteArrayExtra("data");
			File tempFile = new File(
					Environment.getExternalStorageDirectory(),
					"tempFileXX.png");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(tempFile);
				fos.write(bmpData);
				imgFile = tempFile;
				AvatarManager
						.setAvatar(iconV, imgFile.getAbsolutePath());
				iconHint.setVisibility(View.INVISIBLE);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The stream is closed whether or not the write succeeded, and a failing close is
				// only printed.
				if (fos != null)
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
	}

	@Click
	public void cityV() {
		// The dialog and both lists are rebuilt on each click, so province changes take effect
		// from the database every time it opens.
		View selectCityV = LayoutInflater.from(this).inflate(
				R.layout.select_city, null);
		final ListView pListV = (ListView) selectCityV
				.findViewById(R.id.provinceListV);
		final ListView cListV = (ListView) selectCityV
				.findViewById(R.id.cityListV);

		try {
			// The province list opens with the cities of the first province in sort order already
			// loaded.
			pData = provinceDao.queryBuilder().orderBy("sort", true).query();
			String[] provinces = new String[pData.size()];
			for (int i = 0; i < pData.size(); i++)
				provinces[i] = pData.get(i).name;
			MyArrayAdapter<String> pAdapter = new MyArrayAdapter<String>(this,
					R.layout.province_text, provinces);
			pListV.setAdapter(pAdapter);
			// 初始化按城市加载
			setCities(cListV, pData.get(0).proId);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// 初始化省份
		pListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((MyArrayAdapter<?>) parent.getAdapter())
						.setCheckedPosition(position);
				((MyArrayAdapter<?>) parent.getAdapter())
						.notifyDataSetChanged();
				try {
					// Marks the tapped province as checked in the adapter and reloads the city
					// list for that province's proId.
					setCities(cListV, pData.get(position).proId);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
		pListV.setSelection(0);

		// 初始化城市
		cityDialog = new AlertDialog.Builder(this).setTitle("请选择城市")
				.setView(selectCityV).setNegativeButton("取消", null).create();
		cityDialog.show();
		cListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped row's text has 市 removed before it is shown, matching the way the
				// located city is stored.
				String city = ((TextView) view).getText().toString()
						.replaceAll("市", "");
				cityV.setText(city);
				cityDialog.cancel();
			}
		});
	}

	/**
	 * Loads the cities whose proId matches, ordered by sort, and installs a fresh adapter on the
	 * given list.
	 */
	private void setCities(final ListView cListV, final int proId)
			throws SQLException {
		List<City> cData = cityDao.queryBuilder().orderBy("sort", true).where()
				.eq("proId", proId).query();
		String[] cities = new String[cData.size()];
		for (int i = 0; i < cData.size(); i++)
			cities[i] = cData.get(i).name;
		cAdapter = new ArrayAdapter<String>(this, R.layout.city_text, cities);
		cListV.setAdapter(cAdapter);
	}

	/**
	 * Casts every completion to a JSONObject and passes it to doComplete, which does nothing here;
	 * errors and cancels are only logged.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			showResult("onError:", "code:" + e.errorCode + ", msg:"
					+ e.errorMessage + ", detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {
			showResult("onCancel", "");
		}
	}

	private void showResult(String tag, String msg) {
		LogX.print(tag + msg);
	}

	/**
	 * Takes the openid from a completed QQ login and uses it to fetch the profile.
	 */
	IUiListener listener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			try {
				getUserInfo(values.getString("openid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	private IWXAPI api;

	@Click
	public void qqLogin() {
		// Requests every scope; the result comes back through onActivityResult and handleLoginData
		// into listener.
		mTencent.login(this, "all", listener);
	}

	/**
	 * Reads the profile with the token from the current login and passes it with the openid to
	 * qqRegister; errors and cancels in this step are ignored.
	 */
	public void getUserInfo(final String openId) {
		com.tencent.connect.UserInfo info = new com.tencent.connect.UserInfo(
				this, mTencent.getQQToken());
		info.getUserInfo(new IUiListener() {
			@Override
			public void onError(UiError arg0) {
			}

			@Override
			public void onComplete(Object response) {
				JSONObject json = (JSONObject) response;
				qqRegister(openId, json);
			}

			@Override
			public void onCancel() {
			}
		});

	}

	private void qqRegister(final String openId, final JSONObject json) {
		RequestParams rParam = new RequestParams();
		// Uses the profile city and falls back to lbsCity only when that city is empty; if the key
		// is missing, the city is sent as null.
		String city = null;
		try {
			city = json.getString("city");
			if(TextUtils.isEmpty(city))
				city = lbsCity;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		rParam.put("city", city);
		final String fCity = city;
		
		// 男 maps to 1 and anything else to 2; if reading the nickname or gender throws, the
		// default of 1 is cached and no gender is sent.
		int gender = 1;
		try {
			rParam.put("nickname", json.getString("nickname"));
			if ("男".equals(json.getString("gender"))) {
				rParam.put("gender", "1");
			}
			else {
				rParam.put("gender", "2");
				gender = 2;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		final int fGender = gender;
		try {
			rParam.put("avatar", json.getString("figureurl_qq_2"));
			// The server token is the openid with _qq appended.
			rParam.put("token", openId + "_qq");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		showLoading("正在使用QQ登陆...");
		RequestFactory.post("qqLogin.do", rParam, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				hideLoading();
				try {
					if (response.getString("code").equals("ok")) {
						JSONObject json = response.getJSONObject("data");
						// The mobile saved is whatever the form field holds, possibly empty, and
						// no mobile is cached in the UserInfo row.
						PreferencesUtil.saveLoginInfo(json.getString("token"),
								mobileV.getText().toString(),
								json.getInt("userId"));
						// 缓存用户信息
						UserInfo info = new UserInfo();
						info.userId = json.getInt("userId");
						info.token = json.getString("token");
						info.gender = fGender;
						info.avatar = json.getString("avatar");
						info.city = fCity;
						userInfoDao.createIfNotExists(info);
						
						//绑定用户
						JPushInterface.setAlias(LoginActivity.this,
								json.getString("token"), new TagAliasCallback(){
									@Override
									public void gotResult(int arg0,
											String arg1, Set<String> arg2) {
										LogX.print("绑定结果=="+arg0);
									}
								});

						startActivity(new Intent(LoginActivity.this,
								MainActivity_.class));
						
						finish();
					} else
						ToastUtil.toast(response.getString("msg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			protected void handleFailureMessage(Throwable error, String content) {
				super.handleFailureMessage(error, content);
				LogX.print("erorr:" + content);
				onReqFail(content);
				ToastUtil.toast("登陆失败，请重试");
			}
		});
	}

	@Click
	public void weixinLogin() {
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		// Stops with a toast if WeChat is missing or too old to support the API, before
		// registering the app.
		if (!api.isWXAppInstalled()) {
			ToastUtil.toast("尚未安装微信，请下载安装后再使用该功能");
			return;
		}
		if (!api.isWXAppSupportAPI()) {
			ToastUtil.toast("您的微信版本过低，请升级到最新版再使用该功能");
			return;
		}
		api.registerApp("YOUR_WX_APP_ID");
		// send oauth request
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// 与授权的回调相关
		String session = "" + new SecureRandom().nextInt(100000);
		LogX.print("send===session=" + session);
		req.state = session;
		api.sendReq(req);
		// The receiver is registered after the request is sent and waits for a local wxLogin
		// broadcast that carries the profile.
		LocalBroadcastManager.getInstance(this).registerReceiver(wxReceiver, new IntentFilter("wxLogin"));
	}
	
	/**
	 * 获取微信登陆返回
	 */
	BroadcastReceiver wxReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			weixinRespLogin(intent);
			LocalBroadcastManager.getInstance(LoginActivity.this).unregisterReceiver(wxReceiver);
		}
	};
	
	private void weixinRespLogin(Intent data) {
		//得到用户信息
			try {
				// The profile arrives as a JSON string in the userInfo extra; if it cannot be
				// parsed, or openid or sex is missing, the outer catch prints the error and
				// nothing is sent.
				JSONObject json = new JSONObject(data.getStringExtra("userInfo"));
				final String openId = json.getString("openid");
				RequestParams rParam = new RequestParams();
				
				// Here the located city takes precedence, and the profile city is used only when
				// no fix supplied one.
				String city = lbsCity;
				if(city == null){
					try {
						city = json.getString("city");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				rParam.put("city", city);
				
				// The sex value is sent and cached as given, without being mapped.
				final int gender = json.getInt("sex");
				rParam.put("gender", "" + gender);
				try {
					rParam.put("nickname", json.getString("nickname"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					rParam.put("avatar", json.getString("headimgurl"));
					// Posts to the same endpoint as QQ, with the openid followed by _wx as the
					// token.
					rParam.put("token", openId + "_wx");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final String fCity = city;

				showLoading("正在使用微信登陆...");
				RequestFactory.post("qqLogin.do", rParam, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						hideLoading();
						try {
							if (response.getString("code").equals("ok")) {
								JSONObject json = response.getJSONObject("data");
								PreferencesUtil.saveLoginInfo(json.getString("token"),
										mobileV.getText().toString(),
										json.getInt("userId"));
								// 缓存用户信息
								UserInfo info = new UserInfo();
								info.userId = json.getInt("userId");
								info.token = json.getString("token");
								info.gender = gender;
								info.avatar = json.getString("avatar");
								info.city = fCity;
								userInfoDao.createIfNotExists(info);
								
								//绑定用户
								JPushInterface.setAlias(LoginActivity.this,
										json.getString("token"), new TagAliasCallback(){
											@Override
											public void gotResult(int arg0,
													String arg1, Set<String> arg2) {
												LogX.print("绑定结果=="+arg0);
											}
										});

								startActivity(new Intent(LoginActivity.this,
										MainActivity_.class));
								
								finish();
							} else
								ToastUtil.toast(response.getString("msg"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					protected void handleFailureMessage(Throwable error, String content) {
						super.handleFailureMessage(error, content);
						LogX.print("erorr:" + content);
						onReqFail(content);
						ToastUtil.toast("登陆失败，请重试");
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
}
