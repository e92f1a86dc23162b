package com.dorriro.travelsns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.ui.MainActivity_;
import com.dorriro.travelsns.utils.GlobalVar;
import com.dorriro.travelsns.utils.PreferencesUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import stubserver.StubServer;

/**
 * Shared set-up of the app's tests: one stub server on 127.0.0.1 for the whole run, which the
 * app reaches through the travelsns.server setting (and its WeChat sign-in stand-in through
 * travelsns.wechat), and the small steps every job test needs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final StubServer server;
	private static final AtomicInteger mobiles = new AtomicInteger();

	static {
		try {
			server = StubServer.start(0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("travelsns.server", server.baseUrl());
		System.setProperty("travelsns.wechat", server.weChatUrl());
	}

	/** OrmLite keeps its helper across tests: each test gets the database of its own app. */
	@After
	public void releaseDatabase() {
		OpenHelperManager.setHelper(null);
	}

	/** A location fix of one test must not reach the next test's screens. */
	@After
	public void forgetFix() {
		GlobalVar.currentCity = null;
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets the main looper run until the condition holds (HTTP replies arrive on it), at most 10 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10_000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Posts a form to the stub server as the app would and returns its reply. */
	protected static JSONObject call(String endpoint, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2)
			body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + endpoint + ".do").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** Registers a new user on the server; returns the reply's data (userId, token, ...). */
	protected static JSONObject newUser(String nickname, String city, int gender) throws Exception {
		String mobile = "13" + String.format("%09d", (System.nanoTime() / 1000 + mobiles.incrementAndGet()) % 1000000000L);
		return call("register", "nickname", nickname, "mobile", mobile, "city", city, "gender", "" + gender)
				.getJSONObject("data");
	}

	/**
	 * Registers a user and stores the login and the local row as registration does (no nickname: the
	 * token login at the next start fills it in), past the first-launch welcome.
	 */
	protected static JSONObject login(String nickname, String city) throws Exception {
		JSONObject user = newUser(nickname, city, 1);
		PreferencesUtil.saveLoginInfo(user.getString("token"), user.optString("mobile"), user.getInt("userId"));
		app().getSharedPreferences("ui.MainActivity_", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstUse", false).commit();
		UserInfo row = new UserInfo();
		row.userId = user.getInt("userId");
		row.token = user.getString("token");
		row.gender = 1;
		row.mobile = server.user(row.userId).getString("mobile");
		row.avatar = user.getString("avatar");
		row.city = city;
		dao(UserInfo.class).createIfNotExists(row);
		return user;
	}

	/** Logs in (see login) with the red packet seen, so the home tab opens without its dialog. */
	protected static JSONObject signIn(String nickname, String city) throws Exception {
		JSONObject user = login(nickname, city);
		app().getSharedPreferences("gift", 0).edit().putBoolean("isGet", true).commit();
		return user;
	}

	protected static <T> RuntimeExceptionDao<T, Integer> dao(Class<T> type) {
		return OpenHelperManager.getHelper(app(), DataHelper.class).getRuntimeExceptionDao(type);
	}

	/** Builds and starts the main screen. */
	protected static ActivityController<MainActivity_> startMain() {
		return Robolectric.buildActivity(MainActivity_.class).setup();
	}

	/** Clicks a bottom tab, lets the fragment transaction run and returns the view of the tab's fragment. */
	protected static View tab(MainActivity_ main, int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ((Fragment) ReflectionHelpers.getField(main, "mContent")).getView();
	}

	/** Builds and starts (created, resumed, visible) the activity that an intent names. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next activity the given one started, or null. */
	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The visible texts of a screen, one line each: what a person sees. */
	protected static String screenText(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	/** The visible texts of a list's rows, top to bottom. */
	protected static String listText(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			sb.append(screenText(list.getAdapter().getView(i, null, list)));
		return sb.toString();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for the next activity the given one starts. */
	protected static Intent waitForStarted(Activity a) throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted(a)) != null);
		return next[0];
	}

	/**
	 * The options menu as the window builds it (ActionBarSherlock: see BUILD-NOTES.md); a tap on an
	 * item goes to the activity first.
	 */
	protected static MenuBuilder menu(Activity a) {
		MenuBuilder m = new MenuBuilder(a);
		m.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
				return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}

			@Override
			public void onMenuModeChange(MenuBuilder menu) {
			}
		});
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	/** Selects an options-menu item as the action bar would. */
	protected static void menu(Activity a, int id) {
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(a).findItem(id));
	}

	/** Presses a dialog's button; its listener runs through the main looper. */
	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a province, then a city whose name starts with the given text, in the latest city dialog. */
	protected static void pickCity(String province, String city) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		clickRow(d.findViewById(R.id.provinceListV), province);
		clickRow(d.findViewById(R.id.cityListV), city);
	}

	/** Taps the first row of a list whose item starts with the text. */
	protected static void clickRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().startsWith(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		fail("no row " + text);
	}

	/** A fix of the GPS provider and, for a city, the Geocoder's address for it, as the device would give them. */
	protected static void locate(double lat, double lng, String city) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		if (city == null)
			return;
		Address address = new Address(Locale.CHINA);
		address.setLocality(city);
		address.setAddressLine(0, city + "古城");
		Geocoder geocoder = ReflectionHelpers.getField(((MyApplication) app()).mLocationClient, "geocoder");
		shadowOf(geocoder).setFromLocation(List.of(address));
	}

	/** WeChat's client, installed on the host. */
	protected static void installWeChat() {
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(app().getPackageManager()).installPackage(weChat);
	}

	/** A picture of the given format ("jpg", "png") and size, as a camera or gallery would hold it. */
	protected static byte[] picture(String format, int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	/**
	 * Takes an endpoint off the stub server until the returned step puts it back: the app's requests to
	 * it fail (HTTP 404), as on a broken network.
	 */
	protected static Runnable unreachable(String endpoint) {
		Map<String, Object> routes = ReflectionHelpers.getField(server, "routes");
		Object route = routes.remove(endpoint);
		return () -> routes.put(endpoint, route);
	}

	/** With the endpoint off the network the step ends in the toast; the loading dialog is gone, the screen stays. */
	protected static void failsOffline(String endpoint, Activity a, Runnable step, String toast) throws Exception {
		Runnable back = unreachable(endpoint);
		try {
			step.run();
			waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			back.run();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());
	}

	/** The HTTP status of a path on the stub server. */
	protected static int status(String path) throws Exception {
		return ((HttpURLConnection) new URL(server.baseUrl() + path).openConnection()).getResponseCode();
	}

	/** Posts a form with pictures (pics[0], ... named p0.format, ...) as multipart, as another user's phone would. */
	protected static void postPictures(String endpoint, String format, byte[][] pictures, String... keyValues)
			throws Exception {
		String b = "b" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + endpoint + ".do").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		try (OutputStream out = c.getOutputStream()) {
			for (int i = 0; i < keyValues.length; i += 2)
				out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + keyValues[i] + "\"\r\n\r\n"
						+ keyValues[i + 1] + "\r\n").getBytes("UTF-8"));
			for (int i = 0; i < pictures.length; i++) {
				out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"pics[" + i + "]\"; filename=\"p" + i
						+ "." + format + "\"\r\nContent-Type: image/" + format.replace("jpg", "jpeg") + "\r\n\r\n")
						.getBytes("UTF-8"));
				out.write(pictures[i]);
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + b + "--\r\n").getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
	}

	/**
	 * The host's media store: images and their thumbnails in two tables; asked by the platform when a
	 * camera intent names a file, it hands the file back.
	 */
	public static class Media extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table media (_id integer primary key, _data text, mime_type text, date_modified integer)");
			db.execSQL("create table thumbnails (_id integer primary key, image_id integer, _data text)");
			return true;
		}

		static String table(Uri uri) {
			return uri.getLastPathSegment().equals("thumbnails") ? "thumbnails" : "media";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query(table(uri), projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, "" + db.insert(table(uri), null, values));
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
