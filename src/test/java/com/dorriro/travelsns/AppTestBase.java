package com.dorriro.travelsns;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorriro.travelsns.utils.PreferencesUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import stubserver.StubServer;

/**
 * Shared set-up of the app's tests: one stub server on 127.0.0.1 for the whole run, which the
 * app reaches through the travelsns.server setting, and the small steps every job test needs.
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
	}

	/** OrmLite keeps its helper across tests: each test gets the database of its own app. */
	@After
	public void releaseDatabase() {
		OpenHelperManager.setHelper(null);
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

	/** Registers a user and stores the login as the app does, past the first-launch welcome. */
	protected static JSONObject login(String nickname, String city) throws Exception {
		JSONObject user = newUser(nickname, city, 1);
		PreferencesUtil.saveLoginInfo(user.getString("token"), user.optString("mobile"), user.getInt("userId"));
		app().getSharedPreferences("ui.MainActivity_", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstUse", false).commit();
		return user;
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
