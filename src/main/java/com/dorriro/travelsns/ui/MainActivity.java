/*
 * Serves as the app's home shell. On create it sends a first-time user to the welcome screen and a
 * user without a stored token to login; otherwise it logs in again with the token and stores the
 * returned profile. In the auto-login case it goes on to check for a newer app version, show the
 * home fragment, check the network and, one second later through handler, fetch a voice bottle to
 * show in a popup. Five bottom tabs swap fragments through switchContent, which tracks the visible
 * one in mContent. Pressing back twice within two seconds closes the screen.
 */
package com.dorriro.travelsns.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.baidu.location.LocationClient;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.MyApplication;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.fragment.HomeFragment;
import com.dorriro.travelsns.fragment.HomeFragment_;
import com.dorriro.travelsns.fragment.JournalListFragment;
import com.dorriro.travelsns.fragment.JournalListFragment_;
import com.dorriro.travelsns.fragment.MeetListFragment;
import com.dorriro.travelsns.fragment.MeetListFragment_;
import com.dorriro.travelsns.fragment.PersonCenterFragment;
import com.dorriro.travelsns.fragment.PersonCenterFragment_;
import com.dorriro.travelsns.fragment.TravelListFragment;
import com.dorriro.travelsns.fragment.TravelListFragment_;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.logic.SoundManager;
import com.dorriro.travelsns.utils.GlobalVar;
import com.dorriro.travelsns.utils.LogX;
import com.dorriro.travelsns.utils.PreferencesUtil;
import com.dorriro.travelsns.utils.ShortcutUtil;
import com.dorriro.travelsns.utils.ToastUtil;

import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
@EActivity(R.layout.activity_main)
public class MainActivity extends SherlockFragmentActivity {
	HomeFragment hFragment;
	TravelListFragment travelFragment;
	JournalListFragment jourFragment;
	MeetListFragment meetFragment;
	PersonCenterFragment personFragment;

	/**
	 * Index of the selected tab, set by the tab clicks: 0 home, 1 travel, 2 journal, 3 meet, 4
	 * person.
	 */
	@Extra
	int tab;

	@ViewById
	ImageView travelIcon, homeIcon, journalIcon, meetIcon, personIcon;

	/**
	 * The fragment now visible in fragmentContent; switchContent hides it when another tab is
	 * chosen.
	 */
	Fragment mContent;

	@ViewById
	FrameLayout fragmentContent;
	@OrmLiteDao(helper = DataHelper.class, model = UserInfo.class)
	RuntimeExceptionDao<UserInfo, Integer> userInfoDao;
	// 百度地图
	LocationClient mLocationClient;

	/**
	 * Clears isBackReady when the delayed message from onBackPressed arrives, so the exit press
	 * must come within that delay.
	 */
	Handler backHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			isBackReady = false;
		}
	};
	boolean isBackReady = false;

	@Override
	public void onBackPressed() {
		if (isBackReady) {
			finish();
		} else {
			// First press: arm the exit, warn the user and schedule the reset 2000 ms later; a
			// second press before then finishes the activity.
			isBackReady = true;
			ToastUtil.toast("再按一次退出程序");

			backHandler.sendEmptyMessageDelayed(0, 2000);// 两秒
		}
	}

	// 传感器
	private SensorManager sensorManager;

	// 震动控制
	private Vibrator vibrator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// 震动控制器
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		mLocationClient = ((MyApplication) getApplication()).mLocationClient;

		// 判断是否第一次用
		SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
		// 第一次开启，进入WelcomeActivity
		if (sp.getBoolean("isFirstUse", true)) {
			// The flag is written before leaving, so the welcome screen is shown only on the first
			// launch.
			sp.edit().putBoolean("isFirstUse", false).commit();
			startActivity(new Intent(this, WelcomeActivity_.class));
			this.finish();
			// Returning here skips the version check, fragment setup and bottle fetch; the same
			// holds for the login redirect below.
			return;
		} else if (PreferencesUtil.getToken() == null) { // 没有登录，进入LoginActivity
			startActivity(new Intent(this, LoginActivity_.class));
			this.finish();
			return;
		} else {
			// 自动登录
			if (!PreferencesUtil.isShortcutCreated()) {
				ShortcutUtil.createShortCut(this, R.drawable.ic_launcher, R.string.app_name);
				PreferencesUtil.setShortcutCreated();
			}
			RequestParams rParam = new RequestParams();
			rParam.put("token", PreferencesUtil.getToken());

			RequestFactory.post("login.do", rParam, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject resp) {
					super.onSuccess(resp);

					try {

						// Any code other than "ok" is treated as an expired session: the user is
						// sent to login and this screen is finished.
						if (!"ok".equals(resp.getString("code"))) {
							ToastUtil.toast("身份已失效，请重新登录");
							startActivity(new Intent(MainActivity.this, LoginActivity_.class));
							finish();
						} else {
							LogX.print(resp.toString());
							JSONObject json = resp.getJSONObject("data");
							final UserInfo user = new UserInfo();
							// userId, avatar, city, identity, nickname and token must be present;
							// if one is missing, getInt or getString throws JSONException, the
							// catch below logs it and the user is not saved. mobile, birthdate,
							// gender, identityUpload and sign are copied only when present.
							user.userId = json.getInt("userId");
							user.avatar = json.getString("avatar");
							user.city = json.getString("city");
							user.identity = json.getString("identity");
							if (json.has("mobile")) {
								user.mobile = json.getString("mobile");
							}
							user.nickname = json.getString("nickname");
							user.token = json.getString("token");

							if (json.has("birthdate")) {
								user.birthdate = json.getLong("birthdate");
							}
							if (json.has("gender")) {
								user.gender = json.getInt("gender");
							}

							if (json.has("identityUpload")) {
								user.identity_upload = json.getString("identityUpload");
							}
							if (json.has("sign")) {
								user.sign = json.getString("sign");
							}
							// Inserts the row or updates an existing one, so repeated logins do
							// not add duplicates.
							userInfoDao.createOrUpdate(user);
							PackageManager pm = getPackageManager();
							PackageInfo info = null;
							try {
								info = pm.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
								// The push alias is bound to the token only when the installed
								// version code equals 106.
								if (info.versionCode == 106) {
									JPushInterface.setAlias(MainActivity.this, PreferencesUtil.getToken(),
											new TagAliasCallback() {
												@Override
												public void gotResult(int arg0, String arg1, Set<String> arg2) {
													LogX.print("绑定结果==" + arg1);
												}
											});
								}
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

		getNewVersion();

		// Only on SDK above 10; otherwise GlobalVar.hasMenuKey keeps whatever value it already
		// had.
		if (Build.VERSION.SDK_INT > 10) {
			GlobalVar.hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		}

		// Only home is added now, under the tag "home". The other four fragments are built but are
		// added to the container only on their first switchContent.
		hFragment = new HomeFragment_();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragmentContent, hFragment, "home");
		transaction.commit();
		mContent = hFragment;

		travelFragment = new TravelListFragment_();
		jourFragment = new JournalListFragment_();
		meetFragment = new MeetListFragment_();
		personFragment = new PersonCenterFragment_();

		// 判断网络是否连接
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		// A null active network counts as disconnected.
		GlobalVar.isNetworkConnected = networkInfo == null ? false : networkInfo.isConnected();
		if (!GlobalVar.isNetworkConnected) {
			ToastUtil.toast("当前无网络，请检查");
		}

		// Posts GET_BOTTLE to handler after 1000 ms, which then calls getBottle.
		handler.sendEmptyMessageDelayed(GET_BOTTLE, 1000);

	}

	@AfterViews
	public void init() {
	};

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Click
	public void homeTab() {
		homeIcon.setImageResource(R.drawable.bottom_home_on);
		travelIcon.setImageResource(R.drawable.bottom_plane);
		journalIcon.setImageResource(R.drawable.bottom_youji);
		meetIcon.setImageResource(R.drawable.bottom_ouyu);
		personIcon.setImageResource(R.drawable.bottom_my);

		switchContent(mContent, hFragment);
		tab = 0;
	}

	@Click
	public void travelTab() {
		homeIcon.setImageResource(R.drawable.bottom_home);
		travelIcon.setImageResource(R.drawable.bottom_plane_on);
		journalIcon.setImageResource(R.drawable.bottom_youji);
		meetIcon.setImageResource(R.drawable.bottom_ouyu);
		personIcon.setImageResource(R.drawable.bottom_my);

		switchContent(mContent, travelFragment);
		tab = 1;
	}

	@Click
	public void journalTab() {
		homeIcon.setImageResource(R.drawable.bottom_home);
		travelIcon.setImageResource(R.drawable.bottom_plane);
		journalIcon.setImageResource(R.drawable.bottom_youji_on);
		meetIcon.setImageResource(R.drawable.bottom_ouyu);
		personIcon.setImageResource(R.drawable.bottom_my);

		switchContent(mContent, jourFragment);
		tab = 2;
	}

	@Click
	public void meetTab() {
		homeIcon.setImageResource(R.drawable.bottom_home);
		travelIcon.setImageResource(R.drawable.bottom_plane);
		journalIcon.setImageResource(R.drawable.bottom_youji);
		meetIcon.setImageResource(R.drawable.bottom_ouyu_on);
		personIcon.setImageResource(R.drawable.bottom_my);

		switchContent(mContent, meetFragment);
		tab = 3;
	}

	@Click
	public void personTab() {
		homeIcon.setImageResource(R.drawable.bottom_home);
		travelIcon.setImageResource(R.drawable.bottom_plane);
		journalIcon.setImageResource(R.drawable.bottom_youji);
		meetIcon.setImageResource(R.drawable.bottom_ouyu);
		personIcon.setImageResource(R.drawable.bottom_my_on);

		switchContent(mContent, personFragment);
		tab = 4;
	}

	/**
	 * what codes for handler: SENSOR_SHAKE only logs, and GET_BOTTLE fetches a bottle.
	 */
	private static final int SENSOR_SHAKE = 10;
	private static final int GET_BOTTLE = 11;

	/**
	 * Does nothing when to is already shown. Otherwise it hides from and either adds to (first
	 * visit) or shows it (later visits), so each fragment keeps its state between tabs. Example:
	 * home to travel the first time hides home and adds travel; going back hides travel and shows
	 * home. The title is then chosen by the fragment's type, and an unknown type leaves an empty
	 * title.
	 */
	public void switchContent(Fragment from, Fragment to) {
		if (mContent != to) {

			mContent = to;
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (!to.isAdded()) { // 先判断是否被add过
				transaction.hide(from).add(R.id.fragmentContent, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
			} else {
				transaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
			}
			String title = "";
			if (to instanceof HomeFragment) {
				title = getString(R.string.app_name);
			} else if (to instanceof TravelListFragment) {
				title = "出行计划";
			} else if (to instanceof JournalListFragment) {
				title = "旅行随记";
			} else if (to instanceof MeetListFragment) {
				title = "身边偶遇";
			} else if (to instanceof PersonCenterFragment) {
				title = "我的";
			}
			setTitle(title);
		}
	}

	private void getNewVersion() {
		RequestParams rParam = new RequestParams();
		PackageManager pm = getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Sends the installed version name with platform "android"; only a response with code "ok"
		// is acted on.
		rParam.put("versionName", info.versionName);
		rParam.put("platform", "android");

		RequestFactory.post("checkVersion.do", rParam, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject resp) {
				try {
					if (resp.getString("code").equals("ok")) {
						JSONObject json = resp.getJSONObject("data");

						String versionName = json.getString("versionName");

						PackageManager pm = getPackageManager();
						PackageInfo info = null;
						try {
							info = pm.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}

						// Version names are compared part by part as numbers (the longer part is the
						// larger), so 1.0.10 is newer than 1.0.9.
						String[] mine = info.versionName.split("\\."), latest = versionName.split("\\.");
						// Example: 1.2 against 1.2.1 matches on both shared parts, so diff stays 0
						// and becomes 2-3 = -1, which counts as newer. With equal lengths,
						// compareTo decides, so "3" against "5" gives a negative diff.
						int diff = 0;
						for (int i = 0; diff == 0 && i < Math.min(mine.length, latest.length); i++) {
							diff = mine[i].length() != latest[i].length() ? mine[i].length() - latest[i].length()
									: mine[i].compareTo(latest[i]);
						}
						if (diff == 0) {
							diff = mine.length - latest.length;
						}
						// A screen the user has already left shows no dialog.
						if (diff < 0 && !isFinishing())// 返回值大于0
																		// ，如果v1大于v2
																		// ；如果小于v2
																		// ，则该值小于0；如果相等，则该值等于0。
						{
							// The flag and URL are kept in GlobalVar, and the upgrade button opens
							// that URL with ACTION_VIEW; ignore just closes the dialog.
							GlobalVar.hasNewVersion = true;
							String url = json.getString("url");
							GlobalVar.versionUrl = url;
							String content = json.getString("content");

							new AlertDialog.Builder(MainActivity.this).setTitle("发现新版本V" + versionName).setMessage(content)
									.setPositiveButton("升级", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalVar.versionUrl)));
										}
									}).setNegativeButton("忽略", null).create().show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SENSOR_SHAKE:
				LogX.print("检测到摇晃，执行操作！");
				break;
			case GET_BOTTLE:
				getBottle();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	int shakeCnt = 0;

	/**
	 * Counts readings where any axis exceeds 19 in absolute value. On every third such reading it
	 * sends SENSOR_SHAKE and resets the count. Calm readings do not reset it, so the three need
	 * not come in a row.
	 */
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {

			float[] values = event.values;
			float x = values[0]; // x轴方向的重力加速度，向右为正
			float y = values[1]; // y轴方向的重力加速度，向前为正
			float z = values[2]; // z轴方向的重力加速度，向上为正

			int mediumValue = 19;
			if (Math.abs(x) > mediumValue || Math.abs(y) > mediumValue || Math.abs(z) > mediumValue) {
				shakeCnt++;
				if (shakeCnt == 3) {
					Message msg = new Message();
					msg.what = SENSOR_SHAKE;
					handler.sendMessage(msg);
					shakeCnt = 0;
				}

			}
		}

		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) {

		}
	};

	/**
	 * 获取瓶子
	 */
	private void getBottle() {
		RequestParams rParam = new RequestParams();

		// Fetches one bottle and shows it in a popup centered over fragmentContent. Tapping the
		// avatar opens that user's summary by userId, the play button streams
		// RequestFactory.URL_IMG plus the voice path, and the close button dismisses the popup.
		RequestFactory.post("getBottle.do", rParam, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject resp) {
				try {
					JSONObject json = resp.getJSONObject("data");
					// A data object without an id means there is no bottle, and no popup is shown;
					// nor is one shown once the user has left this screen. voice, userId and city
					// are read before the popup appears, so a missing one keeps it from showing.
					if (json.has("id") && !isFinishing()) {
						final String voice = json.getString("voice");
						final int userId = json.getInt("userId");

						// 这里弹出漂流瓶

						View contentView = LayoutInflater.from(MainActivity.this).inflate(R.layout.pop_up_bottle, null);

						View playV = contentView.findViewById(R.id.playVoiceV);

						TextView cityV = (TextView) contentView.findViewById(R.id.fromV);
						cityV.setText("我来自 " + json.getString("city") + ",听听我的语音漂流瓶，交个朋友吧~");

						ImageView avatarV = (ImageView) contentView.findViewById(R.id.avatarV);

						avatarV.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(MainActivity.this, PersonInfoSummaryActivity_.class);
								intent.putExtra("userId", userId);
								startActivity(intent);
							}
						});

						final PopupWindow window = new PopupWindow(contentView);
						window.setWidth(LayoutParams.WRAP_CONTENT);
						window.setHeight(LayoutParams.WRAP_CONTENT);
						window.setBackgroundDrawable(null);
						window.setAnimationStyle(R.style.bottle_anim);
						window.showAtLocation(fragmentContent, Gravity.CENTER, 0, 0);

						// 播放声音
						playV.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								SoundManager.playNetResource(RequestFactory.URL_IMG + voice, null);
							}
						});

						contentView.findViewById(R.id.closeV).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								window.dismiss();
							}
						});

						// The avatar is read after the popup is shown, so a missing avatar field
						// throws only here and leaves the popup open without a loaded image.
						AvatarManager.setHttpAvatar(avatarV, json.getString("avatar"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
