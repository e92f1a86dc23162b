/*
 * Exercises the local guide list, the lottery wheel, the travel coupon roll, the store's
 * reservations and the connectivity listener against the test server. Tests seed data with call()
 * or by editing server.operator() settings, and each such edit is restored in a finally block.
 * Waiting differs per screen: most use waitFor, and the lottery advances the looper clock by a
 * fixed span so the wheel animation ends. The coupon screen steps the looper a task at a time
 * because its digits keep reposting work.
 */
package com.dorriro.travelsns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.dorriro.travelsns.ui.LocalIdentityActivity_;
import com.dorriro.travelsns.ui.LocalServiceListActivity_;
import com.dorriro.travelsns.ui.LotteryActivity_;
import com.dorriro.travelsns.ui.StoreActivity_;
import com.dorriro.travelsns.ui.UserTicketActivity_;
import com.dorriro.travelsns.ui.WebAppActivity_;
import com.dorriro.travelsns.utils.GlobalVar;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** Local guides, lottery, travel coupon, store (J28-J31) and the network state (J32). */
public class OtherScreensTest extends AppTestBase {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the city dialog and lets pickCity choose province then city. It then checks the dialog
	 * closed, which it does once a city was taken.
	 */
	private static void chooseCity(Activity screen, String province, String city) {
		screen.findViewById(R.id.cityV).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		pickCity(province, city);
		assertFalse(dialog.isShowing());
	}

	/**
	 * Creates a user and registers them as a guide with money 0, which the list is expected to
	 * show as free.
	 */
	private static JSONObject guide(String nickname, String city, int gender, String mobile) throws Exception {
		JSONObject u = newUser(nickname, city, gender);
		call("submitMyLocalIdentity", "userId", "" + u.getInt("userId"), "job", "导游", "money", "0", "mobile", mobile);
		return u;
	}

	@Test
	public void localGuidesByCityAndGenderDialAndBecomeOne() throws Exception {
		login("小明", "北京");
		guide("卓玛", "拉萨市", 2, "13900000001");
		guide("阿海", "三亚", 1, "13900000002");
		// Unfiltered, the list shows both guides once loaded.
		LocalServiceListActivity_ screen = open(new Intent(app(), LocalServiceListActivity_.class));
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.pullListV)).getRefreshableView();
		waitFor(() -> listText(list).contains("卓玛") && listText(list).contains("阿海"));

		// The city label shows 拉萨 for the chosen 拉萨市, and the list narrows to the guide of that
		// city.
		chooseCity(screen, "西藏", "拉萨市");
		assertEquals("拉萨", text(screen, R.id.cityV));
		waitFor(() -> listText(list).contains("卓玛") && !listText(list).contains("阿海"));
		assertTrue(listText(list).contains("免费"));
		// Choosing 不限 for both levels clears the city filter, and both guides return.
		chooseCity(screen, "不限", "不限");
		waitFor(() -> listText(list).contains("卓玛") && listText(list).contains("阿海"));

		screen.findViewById(R.id.genderV).performClick();
		// Gender item 1 is 男, which leaves only the male guide.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("男", text(screen, R.id.genderV));
		waitFor(() -> !listText(list).contains("卓玛") && listText(list).contains("阿海"));

		// Row order is not asserted, so every row is searched for the guide's name before its call
		// button is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (screenText(row).contains("阿海"))
				row.findViewById(R.id.callV).performClick();
		}
		Intent dial = nextStarted(screen);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent carries the guide's mobile as a tel: URI.
		assertEquals("tel:13900000002", dial.getDataString());

		// The first options item is the "become a guide" entry and opens LocalIdentityActivity_.
		MenuBuilder menu = menu(screen);
		MenuItem become = menu.getItem(0);
		assertEquals("我要做地陪", become.getTitle().toString());
		menu.performItemAction(become, 0);
		assertEquals(LocalIdentityActivity_.class.getName(), nextStarted(screen).getComponent().getClassName());
	}

	/**
	 * Taps start while the operator's prizes let the server draw only the given one; returns the
	 * angle the wheel stops at once the spin is over.
	 */
	private static float spin(Activity screen, int prize) throws Exception {
		// The wheel's current animation is kept so the wait below can tell when a new one was set.
		View wheel = screen.findViewById(R.id.content);
		Object before = wheel.getAnimation();
		// The chosen prize gets weight 1 and all others 0. The array's JSON text is saved first so
		// finally can put it back even if the wait fails.
		JSONArray prizes = server.operator().getJSONArray("prizes");
		String saved = prizes.toString();
		try {
			for (int i = 0; i < prizes.length(); i++)
				prizes.getJSONObject(i).put("weight", i == prize ? 1 : 0);
			screen.findViewById(R.id.start).performClick();
			// A new animation on the wheel means the server's draw came back.
			waitFor(() -> wheel.getAnimation() != before);
		} finally {
			server.operator().put("prizes", new JSONArray(saved));
		}
		// Advancing the looper clock 9 seconds lets the spin animation finish and run whatever it
		// posts at its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		// mToDegrees is the animation's end angle, read by reflection.
		return ReflectionHelpers.getField(wheel.getAnimation(), "mToDegrees");
	}

	@Test
	public void lotterySpinUsesAChanceAndShowsTheResult() throws Exception {
		int me = login("小明", "北京").getInt("userId");
		Activity screen = open(new Intent(app(), LotteryActivity_.class));
		View start = screen.findViewById(R.id.start);
		// A fresh user has one chance, and start is enabled once the count has loaded.
		waitFor(() -> text(screen, R.id.chance).equals("您共有1张抽奖券"));
		assertTrue(start.isEnabled());

		// nothing drawn: the wheel stops at slot 0
		assertEquals(3615f, spin(screen, 0), 0);
		// After the spin the chance count drops to 0, start is disabled, and the server both
		// zeroes chances and records a lottery row for this user.
		assertEquals("您共有0张抽奖券", text(screen, R.id.chance));
		assertFalse(start.isEnabled());
		waitFor(() -> server.user(me).getInt("chances") == 0);
		boolean rolled = false;
		for (int i = 0; i < server.records("lottery").length(); i++)
			rolled |= server.records("lottery").getJSONObject(i).getInt("userId") == me;
		assertTrue(rolled);
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("抽奖结果", shadowOf(result).getTitle().toString());
		assertTrue(shadowOf(result).getMessage().toString().contains("签到满7次可以再获得一张抽奖券"));

		// A reopened screen reads the zero count again and keeps start disabled.
		Activity again = open(new Intent(app(), LotteryActivity_.class));
		waitFor(() -> text(again, R.id.chance).equals("您共有0张抽奖券"));
		assertFalse(again.findViewById(R.id.start).isEnabled());

		// a prize drawn: the wheel stops at its slot (2) and the result tells the win
		login("小红", "北京");
		Activity won = open(new Intent(app(), LotteryActivity_.class));
		waitFor(() -> won.findViewById(R.id.start).isEnabled());
		// Each slot adds 36 degrees. Prize 1 stops at slot 2, so 2 * 36 + 3615 = 3687.
		assertEquals(2 * 36 + 3615f, spin(won, 1), 0);
		assertEquals("恭喜您，抽中啦！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Runs the main looper a task at a time: the spinning digits post themselves without end. */
	private static void spinUntil(Callable<Boolean> condition) throws Exception {
		// A 10 second wall-clock deadline. Each round checks the condition, runs up to 30 queued
		// tasks, then sleeps 20 ms so the request thread can answer.
		long deadline = System.currentTimeMillis() + 10_000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out");
			for (int i = 0; i < 30; i++)
				shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(20);
		}
	}

	@Test
	public void travelCouponRollsSharesAndLeadsToTheStore() throws Exception {
		int me = login("小明", "北京").getInt("userId");
		Activity screen = open(new Intent(app(), UserTicketActivity_.class));
		TextView startV = screen.findViewById(R.id.startV);
		// While rolling, the button reads 停止.
		startV.performClick();
		assertEquals("停止", startV.getText().toString());
		// Once the button is enabled again the server's ticket exists, so its money can be read
		// next.
		spinUntil(() -> startV.isEnabled());
		int money = server.user(me).getJSONObject("ticket").getInt("money");
		// The second click stops the roll.
		startV.performClick();
		idle();
		assertEquals("开始", startV.getText().toString());
		assertFalse(startV.isEnabled());
		// The three digit views show the money zero-padded, e.g. 18 gives "018".
		String digits = text(screen, R.id.number1) + text(screen, R.id.number2) + text(screen, R.id.number3);
		assertEquals(String.format("%03d", money), digits);
		assertTrue(text(screen, R.id.resultV).startsWith("恭喜您已获得" + money + "元旅游券"));

		// Sharing sends text that includes the amount.
		screen.findViewById(R.id.shareV).performClick();
		Intent share = nextStarted(screen);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("￥" + money + "元"));
		// The result text opens the store with the money as an extra.
		screen.findViewById(R.id.resultV).performClick();
		Intent store = nextStarted(screen);
		assertEquals(StoreActivity_.class.getName(), store.getComponent().getClassName());
		assertEquals(money, store.getIntExtra("money", 0));

		// a ticket already held, expired yesterday: shown, not rolled again, and no longer a discount
		JSONObject operator = server.operator();
		int days = operator.getInt("ticketDays");
		JSONObject held = login("小红", "北京");
		try {
			operator.put("ticketDays", -1);
			call("rollMoney", "userId", "" + held.getInt("userId"));
		} finally {
			operator.put("ticketDays", days);
		}
		int heldMoney = server.user(held.getInt("userId")).getJSONObject("ticket").getInt("money");
		// The held ticket is shown without rolling; start only repeats it in a toast.
		Activity second = open(new Intent(app(), UserTicketActivity_.class));
		waitFor(() -> text(second, R.id.resultV).startsWith("恭喜您已获得" + heldMoney + "元旅游券"));
		second.findViewById(R.id.startV).performClick();
		assertEquals("您已获得旅游券￥" + heldMoney + "元", ShadowToast.getTextOfLatestToast());
		second.findViewById(R.id.resultV).performClick();
		// The expired ticket is not passed to the store as a discount.
		assertFalse(nextStarted(second).hasExtra("money"));
	}

	@Test
	public void travelCouponDrawThatFailsCanBeRetriedAndSpinningEndsWithTheScreen() throws Exception {
		login("小明", "北京");
		ActivityController<UserTicketActivity_> c = Robolectric.buildActivity(UserTicketActivity_.class).setup();
		TextView startV = (TextView) c.get().findViewById(R.id.startV);
		// rollMoney is unreachable during the roll; the button turning enabled again marks the
		// failure as handled.
		Runnable back = unreachable("rollMoney");
		try {
			startV.performClick();
			spinUntil(() -> startV.isEnabled());
		} finally {
			back.run();
		}
		// After the failure the label is back to 开始 and a retry toast shows.
		assertEquals("开始", startV.getText().toString());
		assertEquals("抽取失败，请重试", ShadowToast.getTextOfLatestToast());

		// A roll started just before the screen is destroyed must leave no what-1 message on the
		// screen's handler, so nothing keeps spinning.
		startV.performClick();
		c.pause().stop().destroy();
		assertFalse(((Handler) ReflectionHelpers.getField(c.get(), "mHandler")).hasMessages(1));
	}

	/** Picks a day in the store's date dialog and confirms the reservation. */
	private static void reserve(Activity store, LocalDate day) {
		store.findViewById(R.id.reserve).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// updateDate takes a zero-based month, hence getMonthValue() - 1. The confirm text uses
		// two-digit month and day, e.g. 03月07日.
		picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		press(picker, AlertDialog.BUTTON_POSITIVE);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format("您确定要预定%02d月%02d日的行程吗?", day.getMonthValue(), day.getDayOfMonth()),
				shadowOf(confirm).getMessage().toString());
		press(confirm, AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Counts the server's reserve records belonging to the given user.
	 */
	private static int reservations(int userId) throws Exception {
		int n = 0;
		for (int i = 0; i < server.records("reserve").length(); i++)
			n += server.records("reserve").getJSONObject(i).getInt("userId") == userId ? 1 : 0;
		return n;
	}

	@Test
	public void storeReservesADateListsReservedMembersDialsAndShowsDetails() throws Exception {
		int me = login("小明", "北京").getInt("userId");
		// With an 18 coupon the price shows 400. Opened without money it shows 418, so the coupon
		// is subtracted from 418.
		Activity screen = open(new Intent(app(), StoreActivity_.class).putExtra("money", 18));
		assertEquals("需支付: ￥400元", text(screen, R.id.payV));
		LocalDate day = LocalDate.now().plusDays(3);
		reserve(screen, day);
		waitFor(() -> "预定成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, reservations(me));
		// Reserving the same day again is refused by a toast.
		reserve(screen, day);
		waitFor(() -> "您已经预定过这一天了".equals(ShadowToast.getTextOfLatestToast()));
		// The third reservation runs with reserve unreachable and fails with a retry toast.
		// back.run() in finally restores access.
		Runnable back = unreachable("reserve");
		try {
			reserve(screen, day.plusDays(1));
			waitFor(() -> "预定失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			back.run();
		}
		// After the failure the loading dialog is no longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Activity again = open(new Intent(app(), StoreActivity_.class));
		assertEquals("需支付: ￥418元", text(again, R.id.payV));
		View members = again.findViewById(R.id.membLayout);
		// The members area appears once loaded and lists the reserved date.
		waitFor(() -> members.getVisibility() == View.VISIBLE);
		assertTrue(screenText(members).contains(String.format("%02d月%02d日", day.getMonthValue(), day.getDayOfMonth())));

		// The call button dials a fixed number, and details opens WebAppActivity_ on shahu.html
		// under the server's base URL.
		again.findViewById(R.id.call).performClick();
		Intent dial = nextStarted(again);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel://10000000000", dial.getDataString());
		again.findViewById(R.id.details).performClick();
		Intent details = nextStarted(again);
		assertEquals(WebAppActivity_.class.getName(), details.getComponent().getClassName());
		Activity page = open(details);
		assertEquals("旅程详情", page.getTitle().toString());
		assertEquals(server.baseUrl() + "shahu.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.webV)).getLastLoadedUrl());
	}

	/**
	 * Sets the shadow ConnectivityManager's active network to a connected wifi one, or to none. It
	 * then broadcasts CONNECTIVITY_ACTION as the system would and idles so the receiver has run.
	 */
	private static void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@Test
	public void connectivityChangesReachTheListenerAndGateRequests() throws Exception {
		int me = login("小明", "北京").getInt("userId");
		Activity store = open(new Intent(app(), StoreActivity_.class));
		// While offline the global flag is false, and the reservation for day +5 is not sent.
		network(false);
		assertFalse(GlobalVar.isNetworkConnected);
		reserve(store, LocalDate.now().plusDays(5));

		network(true);
		assertTrue(GlobalVar.isNetworkConnected);
		// Back online, the day +6 reservation succeeds.
		reserve(store, LocalDate.now().plusDays(6));
		waitFor(() -> "预定成功".equals(ShadowToast.getTextOfLatestToast()));
		// only the request made while connected reached the server
		assertEquals(1, reservations(me));
	}
}
