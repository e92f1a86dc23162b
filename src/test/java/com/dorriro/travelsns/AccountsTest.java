/*
 * Robolectric tests for the account flows: the welcome and main screens at start, registration,
 * mobile-code login, and QQ and WeChat sign-in. Each test drives views, menus and activity
 * results, then checks the started intents, toasts and dialogs, the saved preferences, the local
 * UserInfo row and the user record on the test server reached through server and call. Main-looper
 * time is advanced with idle, and background requests are awaited with waitFor. Tests that raise
 * the server's versionName put the old value back in a finally block, so later tests see no
 * pending upgrade.
 */
package com.dorriro.travelsns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.ui.BaseActivity;
import com.dorriro.travelsns.ui.CropImageActivity_;
import com.dorriro.travelsns.ui.LoginActivity_;
import com.dorriro.travelsns.ui.MainActivity_;
import com.dorriro.travelsns.ui.MobileLoginActivity_;
import com.dorriro.travelsns.ui.WelcomeActivity_;
import com.dorriro.travelsns.utils.GlobalVar;
import com.dorriro.travelsns.utils.PreferencesUtil;
import com.dorriro.travelsns.wxapi.WXEntryActivity;

/** Jobs J1 to J4: the start, registration, mobile login, QQ and WeChat sign-in. */
public class AccountsTest extends AppTestBase {

	/** J1: nine avatars and the two texts; the timer and a tap each lead on to the main screen once. */
	@Test
	public void welcomeShowsAvatarsAndTextsThenGoesOn() throws Exception {
		// setup() runs the activity through create, start and resume, so its views and timers are
		// live.
		Activity welcome = Robolectric.buildActivity(WelcomeActivity_.class).setup().get();
		TextView tv1 = welcome.findViewById(R.id.tv1), tv2 = welcome.findViewById(R.id.tv2);
		assertTrue(tv1.isShown());
		assertTrue(tv2.isShown()); // once tv1 has slid in
		int[] imgs = { R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5, R.id.img6, R.id.img7, R.id.img8, R.id.img9 };
		for (int id : imgs) {
			ImageView img = welcome.findViewById(id);
			// Avatars arrive asynchronously, so each of the nine image views is polled until it
			// holds a drawable.
			waitFor(() -> img.getDrawable() != null);
		}
		// Eight seconds of looper time is past the welcome timer, which starts the main screen and
		// finishes this one.
		idle(Duration.ofSeconds(8));
		assertEquals(MainActivity_.class.getName(), nextStarted(welcome).getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		Activity tapped = Robolectric.buildActivity(WelcomeActivity_.class).setup().get();
		// A tap on the whole layout starts the main screen at once.
		tapped.findViewById(R.id.all).performClick();
		assertEquals(MainActivity_.class.getName(), nextStarted(tapped).getComponent().getClassName());
		// Nine more seconds pass the timer too, and no second start follows, so the timer does not
		// start the main screen again after the tap.
		idle(Duration.ofSeconds(9));
		assertNull(nextStarted(tapped));

		ActivityController<WelcomeActivity_> left = Robolectric.buildActivity(WelcomeActivity_.class).setup();
		// Leaving and coming back does not drop the screen from GlobalVar.activityList.
		left.pause().stop().restart().resume();
		assertTrue(GlobalVar.activityList.contains(left.get()));
	}

	/** J1 logged in: home tab, token login refreshing the local row, upgrade dialog, one shortcut, double back. */
	@Test
	public void loggedInStartShowsHomeAndChecksTokenAndVersion() throws Exception {
		// login returns the signed-in user's JSON, whose userId and token are checked below.
		JSONObject user = login("老李", "杭州");
		JSONObject version = server.operator().getJSONObject("version");
		String current = version.getString("versionName");
		// A version above the app's makes the start find an upgrade; the finally block restores
		// it.
		version.put("versionName", "1.0.10").put("content", "更快更稳");
		MainActivity_ main;
		try {
			main = startMain().get();
			// Waits for both results: the token login has filled the local row and the upgrade
			// dialog is up.
			waitFor(() -> localUser(user.getInt("userId")).nickname != null && ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			version.put("versionName", current);
		}
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("home").isVisible());
		UserInfo row = localUser(user.getInt("userId"));
		assertEquals("老李", row.nickname);
		assertEquals("未认证", row.identity);
		assertEquals("杭州", row.city);
		assertEquals(user.getString("token"), row.token);
		// The token is also the push alias, read back from the "jpush" preferences.
		assertEquals(user.getString("token"), app().getSharedPreferences("jpush", 0).getString("alias", null));

		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本V1.0.10", shadowOf(upgrade).getTitle().toString());
		assertEquals("更快更稳", shadowOf(upgrade).getMessage().toString());
		press(upgrade, AlertDialog.BUTTON_POSITIVE);
		Intent download = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// The download opens in a viewer at a path under the server's files/.
		assertTrue(download.getDataString().startsWith(server.baseUrl() + "files/"));

		// A second start must not ask for a second shortcut: the count of install broadcasts stays
		// 1.
		startMain();
		long shortcuts = shadowOf((android.app.Application) app()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
		assertEquals(1, shortcuts);

		main.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// 2100 ms outlasts the exit window, so the next press only toasts again; the third, within
		// the new window, finishes.
		idle(Duration.ofMillis(2100));
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** J1: a start left at once shows no upgrade dialog on the closed screen. */
	@Test
	public void startLeftAtOnceShowsNoUpgradeDialog() throws Exception {
		signIn("小周", "杭州");
		JSONObject version = server.operator().getJSONObject("version");
		String current = version.getString("versionName");
		version.put("versionName", "1.0.10");
		try {
			// create() alone leaves the screen unresumed; the two presses close it while the
			// version request is still out.
			MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).create().get();
			main.onBackPressed();
			main.onBackPressed();
			// The HTTP client's thread pool is read through reflection; equal completed and total
			// counts mean every submitted request has been handled.
			ThreadPoolExecutor pool = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(RequestFactory.class, "client"), "threadPool");
			waitFor(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
		} finally {
			version.put("versionName", current);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** J1: an update download that fails closes its progress dialog and says so; nothing is installed. */
	@Test
	public void failedUpdateDownloadEndsWithAToast() throws Exception {
		// Two ways to fail: a file the server lacks, and a local port with no listener.
		for (String url : new String[] { server.baseUrl() + "files/none.apk", "http://127.0.0.1:1/none.apk" }) {
			WelcomeActivity_ a = Robolectric.buildActivity(WelcomeActivity_.class).setup().get();
			// Sends the version-check message straight to BaseActivity's handler with the url in
			// its bundle; idling the looper runs it and shows the dialog.
			Message check = ((BaseActivity) a).mHandler.obtainMessage(BaseActivity.MSG_CHECK_VERSION);
			check.getData().putString("url", url);
			check.sendToTarget();
			shadowOf(Looper.getMainLooper()).idle();
			press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			// Waits until the download has ended and its progress dialog pBar is closed.
			waitFor(() -> !a.pBar.isShowing());
			assertEquals("下载失败，请重试", ShadowToast.getTextOfLatestToast());
			assertNull(nextStarted(a));
		}
	}

	/** J1: a token the server does not know leads back to registration with the toast. */
	@Test
	public void unknownTokenLeadsBackToRegistration() throws Exception {
		login("过客", "北京");
		// Keeps the saved user id but replaces the token with one the server never issued.
		PreferencesUtil.saveLoginInfo("no-such-token", "", PreferencesUtil.getUserId());
		Activity main = startMain().get();
		waitFor(main::isFinishing);
		assertEquals("身份已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity_.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	/** J2: located city, avatar from the gallery through the crop screen, register (again after a failed post), main screen. */
	@Test
	public void registersWithLocatedCityAndCroppedAvatar() throws Exception {
		// A fix at 30.27, 120.15 whose city is 杭州市; the form shows it with 市, while the server
		// later stores 杭州.
		locate(30.27, 120.15, "杭州市");
		Activity login = open(new Intent(app(), LoginActivity_.class));
		assertEquals("杭州市", ((TextView) login.findViewById(R.id.cityV)).getText().toString());

		login.findViewById(R.id.iconV).performClick();
		// Item 1 is the gallery choice.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// Serves a 240 × 180 PNG for the picked content URI so the app can copy it.
		shadowOf(app().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(picture("png", 240, 180)));
		shadowOf(login).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));

		// The picked image goes on to the crop screen, started for a result.
		IntentForResult crop = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(CropImageActivity_.class.getName(), crop.intent.getComponent().getClassName());
		Activity cropper = open(crop.intent);
		cropper.findViewById(R.id.rotate).performClick();
		cropper.findViewById(R.id.okBtn).performClick();
		waitFor(cropper::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		// The crop result is handed back to the registration screen, which hides the avatar hint.
		shadowOf(login).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.iconHint).getVisibility());

		String mobile = mobile();
		((EditText) login.findViewById(R.id.nameV)).setText("小周");
		((EditText) login.findViewById(R.id.mobileV)).setText(mobile);
		// Choosing girl is sent as gender 2, checked below.
		login.findViewById(R.id.girl).performClick();
		// The first click, while the register request fails, shows the toast; the next click goes
		// through.
		failsOffline("register", login, () -> login.findViewById(R.id.registerV).performClick(), "注册失败，请重试");
		login.findViewById(R.id.registerV).performClick();
		waitFor(login::isFinishing);
		assertEquals(MainActivity_.class.getName(), nextStarted(login).getComponent().getClassName());

		int userId = PreferencesUtil.getUserId();
		JSONObject onServer = server.user(userId);
		assertEquals("小周", onServer.getString("nickname"));
		assertEquals(mobile, onServer.getString("mobile"));
		assertEquals("杭州", onServer.getString("city"));
		assertEquals(2, onServer.getInt("gender"));
		assertEquals(onServer.getString("token"), PreferencesUtil.getToken());
		assertEquals(onServer.getString("avatar"), localUser(userId).avatar);
		// The uploaded avatar keeps the PNG type of the picked picture.
		assertTrue(call("getUserInfo", "profileId", "" + userId).getJSONObject("data").getString("avatar").endsWith(".png"));
	}

	/** J2: each missing field (no city from a fix without an address) stops the form; the city comes from the dialog. */
	@Test
	public void registrationRefusesMissingFields() throws Exception {
		// A fix with no city name, so the city field starts empty.
		locate(30.27, 120.15, null);
		Activity login = open(new Intent(app(), LoginActivity_.class));
		EditText name = login.findViewById(R.id.nameV), mobile = login.findViewById(R.id.mobileV);
		View register = login.findViewById(R.id.registerV);
		// The checks run in a fixed order, each stopping the form: nickname, mobile, city, then
		// avatar.
		register.performClick();
		assertEquals("昵称不能为空", name.getError().toString());
		name.setText("阿杰");
		register.performClick();
		assertEquals("手机号码不能为空", mobile.getError().toString());
		String number = mobile();
		mobile.setText(number);
		register.performClick();
		assertEquals("所在城市不能为空", ShadowToast.getTextOfLatestToast());

		login.findViewById(R.id.cityV).performClick();
		View picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		ListView provinces = picker.findViewById(R.id.provinceListV), cities = picker.findViewById(R.id.cityListV);
		assertEquals("不限", provinces.getItemAtPosition(0));
		// Index 0 is 不限, so 浙江 is at 12; its first city 杭州市 is shown without 市 once chosen.
		clickItem(provinces, 12);
		assertEquals("浙江", provinces.getItemAtPosition(12));
		assertEquals("杭州市", cities.getItemAtPosition(0));
		clickItem(cities, 0);
		assertEquals("杭州", ((TextView) login.findViewById(R.id.cityV)).getText().toString());

		register.performClick();
		assertEquals("请上传头像", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, login.findViewById(R.id.iconHint).getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(login.isFinishing());
		// Nothing was registered: no token is saved, and the server reports the number as
		// unregistered.
		assertNull(PreferencesUtil.getToken());
		call("getVcode", "mobile", number);
		assertEquals("该手机号尚未注册", call("login", "mobile", number, "vcode", server.vcode(number)).getString("msg"));
	}

	/** J3: "老用户登录" menu, empty mobile, code (failed, then with countdown), wrong code, right code. */
	@Test
	public void logsInWithMobileCode() throws Exception {
		String number = mobile();
		// The user is registered straight through the server API, so only login is exercised here.
		int userId = call("register", "nickname", "老王", "mobile", number, "city", "上海", "gender", "1")
				.getJSONObject("data").getInt("userId");
		Activity login = open(new Intent(app(), LoginActivity_.class));
		MenuBuilder menu = menu(login);
		assertEquals("老用户登录", menu.findItem(R.id.menuPub).getTitle().toString());
		login.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menuPub));
		Intent next = nextStarted(login);
		assertEquals(MobileLoginActivity_.class.getName(), next.getComponent().getClassName());
		Activity ml = open(next);

		EditText mobile = ml.findViewById(R.id.mobileV), code = ml.findViewById(R.id.vcodeV);
		TextView getCode = ml.findViewById(R.id.getVCode);
		getCode.performClick();
		assertEquals("请输入手机号码", mobile.getError().toString());
		mobile.setText(number);
		// The first request fails and toasts; the second gets a code.
		failsOffline("getVcode", ml, getCode::performClick, "获取验证码失败，请重试");
		getCode.performClick();
		// The button stays disabled while the countdown runs.
		waitFor(() -> server.vcode(number) != null && !getCode.isEnabled());
		assertEquals("验证码获取成功，请注意查收短信或者语音来电", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		idle(Duration.ofSeconds(1));
		assertEquals("获取验证码(59)", getCode.getText().toString());
		// The countdown starts at 60 s, so 61 more seconds re-enable the button with its plain
		// label.
		idle(Duration.ofSeconds(61));
		assertTrue(getCode.isEnabled());
		assertEquals("获取验证码", getCode.getText().toString());

		String right = server.vcode(number);
		// Picks a wrong code that differs from the right one: 1001 if the right code is 1000, else
		// 1000.
		code.setText(right.equals("1000") ? "1001" : "1000");
		ml.findViewById(R.id.loginV).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ml.isFinishing());
		code.setText(right);
		ml.findViewById(R.id.loginV).performClick();
		waitFor(ml::isFinishing);
		assertEquals(MainActivity_.class.getName(), nextStarted(ml).getComponent().getClassName());
		assertEquals(userId, PreferencesUtil.getUserId());
		assertEquals(server.user(userId).getString("token"), PreferencesUtil.getToken());
		// The city comes from the server's record into the local row.
		assertEquals("上海", localUser(userId).city);
	}

	/** J4 QQ: the QQ client's answer to the sign-in reaches qqLogin.do (again after a failed post) and the main screen. */
	@Test
	public void signsInWithQq() throws Exception {
		Activity login = open(new Intent(app(), LoginActivity_.class));
		login.findViewById(R.id.qqLogin).performClick();
		// The QQ client's answer is delivered as an activity result carrying these extras.
		Intent answer = new Intent().putExtra("openid", "acct-qq-1").putExtra("access_token", "t")
				.putExtra("nickname", "企鹅").putExtra("gender", "女").putExtra("city", "成都")
				.putExtra("figureurl_qq_2", "http://q.qlogo.cn/acct.png");
		failsOffline("qqLogin", login, () -> shadowOf(login).callOnActivityResult(10100, 10101, answer), "登陆失败，请重试");
		shadowOf(login).callOnActivityResult(10100, 10101, answer);
		waitFor(login::isFinishing);
		assertEquals(MainActivity_.class.getName(), nextStarted(login).getComponent().getClassName());
		JSONObject onServer = server.user(PreferencesUtil.getUserId());
		// The token is the openid with _qq appended, and 女 becomes gender 2.
		assertEquals("acct-qq-1_qq", onServer.getString("token"));
		assertEquals("企鹅", onServer.getString("nickname"));
		assertEquals(2, onServer.getInt("gender"));
		assertEquals("成都", localUser(PreferencesUtil.getUserId()).city);
	}

	/**
	 * J4 WeChat: refused without the client; a refused sign-in, or a code that WeChat's sign-in API
	 * refuses, closes WXEntryActivity; WeChat's answer with a code goes through its sign-in API (the
	 * stand-in) to qqLogin.do (again after a failed post) and the main screen; another code is
	 * another user.
	 */
	@Test
	public void signsInWithWeixin() throws Exception {
		Activity login = open(new Intent(app(), LoginActivity_.class));
		login.findViewById(R.id.weixinLogin).performClick();
		assertEquals("尚未安装微信，请下载安装后再使用该功能", ShadowToast.getTextOfLatestToast());

		installWeChat();
		login.findViewById(R.id.weixinLogin).performClick();
		// An answer with an error code closes WXEntryActivity and leaves the login screen open.
		Activity refused = open(new Intent(app(), WXEntryActivity.class).putExtra("wx_code", "c").putExtra("wx_errCode", -4));
		assertTrue(refused.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(login.isFinishing());
		// An empty code is refused by the sign-in API, closing the entry screen with the toast.
		Activity refusedCode = open(new Intent(app(), WXEntryActivity.class).putExtra("wx_code", ""));
		waitFor(refusedCode::isFinishing);
		assertEquals("微信登陆失败，请重试", ShadowToast.getTextOfLatestToast());
		// Runs a WeChat answer while qqLogin fails, expecting the failure toast; the sign-in is
		// then started again.
		failsOffline("qqLogin", login, () -> Robolectric.buildActivity(WXEntryActivity.class,
				new Intent(app(), WXEntryActivity.class).putExtra("wx_code", "acct-code-1")).setup(), "登陆失败，请重试");
		login.findViewById(R.id.weixinLogin).performClick();

		int first = weixinAnswers(login, "acct-code-1");
		JSONObject onServer = server.user(first);
		// The token is an id starting with o, ending in _wx, e.g. oAbc123_wx.
		assertTrue(onServer.getString("token").matches("o\\w+_wx"));
		assertEquals(onServer.getString("token"), PreferencesUtil.getToken());
		assertTrue(onServer.getString("nickname").startsWith("微信用户"));
		assertEquals(server.weChatUrl() + "sns/headimg.png", onServer.getString("avatar"));

		Activity again = open(new Intent(app(), LoginActivity_.class));
		again.findViewById(R.id.weixinLogin).performClick();
		// A different code signs in as a different user.
		assertNotEquals(first, weixinAnswers(again, "acct-code-2"));
	}

	/** WeChat's client answers the sign-in with a code: WXEntryActivity takes it to the main screen. */
	private static int weixinAnswers(Activity login, String code) throws Exception {
		// Opening the entry screen with the code completes the sign-in; the login screen finishes
		// and the main screen starts.
		Activity entry = open(new Intent(app(), WXEntryActivity.class).putExtra("wx_code", code));
		waitFor(login::isFinishing);
		assertTrue(entry.isFinishing());
		assertEquals(MainActivity_.class.getName(), nextStarted(login).getComponent().getClassName());
		return PreferencesUtil.getUserId();
	}

	private static void idle(Duration d) {
		// Runs every main-looper task that falls due within the given time.
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	private static UserInfo localUser(int userId) {
		// null when no local row has that id.
		return dao(UserInfo.class).queryForId(userId);
	}

	private static String mobile() {
		// 11 digits: 15 plus nine from the microsecond clock, zero-padded; e.g. 1234567 gives
		// 15001234567.
		return "15" + String.format("%09d", System.nanoTime() / 1000 % 1000000000L);
	}

	private static void clickItem(ListView list, int position) {
		// Rows exist only after populateItems; the second call lays out the rows scrolled to by
		// setSelection.
		shadowOf(list).populateItems();
		list.setSelection(position);
		shadowOf(list).populateItems();
		// Child indexes count from the first visible row: position 12 with row 10 first is child
		// 2.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}
}
