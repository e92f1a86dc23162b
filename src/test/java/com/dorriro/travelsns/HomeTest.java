/*
 * Drives the home tab of MainActivity_ under Robolectric against the test server, covering ads,
 * the hot plans, members and journals lists, check-in, the red packet dialog, the drift bottle and
 * the message icon. Each test signs in or logs in a user, starts MainActivity_ and waits for
 * asynchronous loads with waitFor before asserting. Screens opened by taps are checked through
 * nextStarted, which yields the intent the activity started. The main looper only moves when a
 * test calls idle or idleFor, so timed behaviour such as ad rotation happens exactly when the test
 * advances the clock. publish seeds server data as another user.
 */
package com.dorriro.travelsns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorriro.travelsns.db.Advertise;
import com.dorriro.travelsns.db.ConversationItem;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.fragment.HomeFragment;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.ui.ConversationListActivity_;
import com.dorriro.travelsns.ui.FeedbackActivity_;
import com.dorriro.travelsns.ui.JournalDetailsActivity_;
import com.dorriro.travelsns.ui.LocalServiceListActivity_;
import com.dorriro.travelsns.ui.LotteryActivity_;
import com.dorriro.travelsns.ui.MainActivity_;
import com.dorriro.travelsns.ui.PersonDetailsActivity_;
import com.dorriro.travelsns.ui.PersonInfoSummaryActivity_;
import com.dorriro.travelsns.ui.TravelInfoActivity_;
import com.dorriro.travelsns.ui.WebAppActivity_;
import com.dorriro.travelsns.wxapi.WXEntryActivity;
import com.android.internal.view.menu.MenuBuilder;

/** The home tab (jobs J5 to J10): what it shows and where its taps lead. */
public class HomeTest extends AppTestBase {

	/** Another user publishes a plan from the city to 丽江 and a journal in the city; returns the plan's id. */
	private static int publish(int userId, String city, String text) throws Exception {
		// The journal is published first and the plan second. The plan's id comes from the
		// response's data object, so a response without one throws a JSONException instead of
		// returning a wrong id.
		call("pubJournal", "userId", "" + userId, "text", text, "city", city);
		return call("pubTravelInfo", "userId", "" + userId, "fromCity", city, "toCity", "丽江", "startDate", "2030年05月01日",
				"travelWay", "自驾", "payWay", "AA", "days", "3", "findAges", "不限", "findNum", "2", "findGender", "2").getJSONObject("data").getInt("id");
	}

	@Test
	public void adsOfTheCityRotateAndATapOpensThePage() throws Exception {
		JSONObject me = signIn("阿广", "北京");
		ActivityController<MainActivity_> run = startMain();
		MainActivity_ main = run.get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp);
		// The pager gets its adapter only after the ad list arrives, so every count below is
		// checked after this wait.
		waitFor(() -> pager.getAdapter() != null);
		TextView title = (TextView) main.findViewById(R.id.advTitle);
		assertEquals(2, pager.getAdapter().getCount());
		ViewGroup dots = (ViewGroup) main.findViewById(R.id.indicatorLine);
		assertEquals(2, dots.getChildCount());
		assertEquals("精品旅程，约上小伙伴一起出发", title.getText().toString());
		// The ads are also kept locally, so the Advertise table holds the same two rows the pager
		// shows.
		assertEquals(2, dao(Advertise.class).countOf());

		// Tapping page 0 opens a web screen with that ad's URL and title. The click report to the
		// server is asynchronous, so its record is awaited rather than asserted at once.
		pager.getChildAt(0).performClick();
		Intent web = nextStarted(main);
		assertEquals(WebAppActivity_.class.getName(), web.getComponent().getClassName());
		assertEquals(server.baseUrl() + "shahu.html", web.getStringExtra("url"));
		assertEquals("精品旅程，约上小伙伴一起出发", open(web).getTitle().toString());
		waitFor(() -> server.records("advClick").toString().contains("\"userId\":" + me.getInt("userId")));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, pager.getCurrentItem());
		assertEquals("北京周边游，周末说走就走", title.getText().toString());
		assertEquals(R.drawable.price_filter_node_selected, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(0, pager.getCurrentItem());

		// A closed screen rotates no more.
		Handler rotation = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentByTag("home"), "switchImgHandler");
		// Destroying the activity must clear the pending rotation message (what 0) from the
		// fragment's handler fetched above.
		run.destroy();
		assertFalse(rotation.hasMessages(0));
	}

	@Test
	public void hotPlansMembersAndJournalsOpenTheirScreensAndComeFromTheCacheOffline() throws Exception {
		int me = signIn("阿丽", "大理").getInt("userId");
		int other = newUser("小鹿", "大理", 2).getInt("userId");
		int plan = publish(other, "大理", "洱海边的日落");
		MainActivity_ main = startMain().get();
		ListView plans = (ListView) main.findViewById(R.id.travelListV), journals = (ListView) main.findViewById(R.id.articlesListV);
		AdapterView<?> membs = (AdapterView<?>) main.findViewById(R.id.meetMembListV);
		// All three lists load independently, so the test waits until every adapter is set before
		// reading the screen.
		waitFor(() -> plans.getAdapter() != null && membs.getAdapter() != null && journals.getAdapter() != null);
		String screen = screenText(main.getWindow().getDecorView());
		// The screen text is the failure message, so a failed check shows what was actually
		// displayed.
		assertTrue(screen, screen.contains("从大理到丽江") && screen.contains("寻女性小伙伴2同行") && screen.contains("小鹿") && screen.contains("洱海边的日落"));

		// A plan row opens the plan with its id and the publisher's id. A member opens a summary
		// carrying the user as JSON, and a journal row passes the whole journal as JSON.
		plans.performItemClick(plans.getChildAt(0), 0, 0);
		Intent travel = nextStarted(main);
		assertEquals(TravelInfoActivity_.class.getName(), travel.getComponent().getClassName());
		assertEquals(plan, travel.getIntExtra("id", 0));
		assertEquals(other, travel.getIntExtra("userId", 0));
		membs.getChildAt(0).performClick();
		Intent person = nextStarted(main);
		assertEquals(PersonInfoSummaryActivity_.class.getName(), person.getComponent().getClassName());
		assertEquals(other, new JSONObject(person.getStringExtra("userJson")).getInt("userId"));
		journals.performItemClick(journals.getChildAt(0), 0, 0);
		Intent journal = nextStarted(main);
		assertEquals(JournalDetailsActivity_.class.getName(), journal.getComponent().getClassName());
		assertEquals("洱海边的日落", new JSONObject(journal.getStringExtra("dataStr")).getString("text"));

		// Two users are added, one in this city and one elsewhere. The test expects the refresh to
		// add exactly one member, the one from the same city.
		int before = membs.getAdapter().getCount();
		newUser("小雁", "大理", 2);
		newUser("小鸥", "青岛", 2);
		main.findViewById(R.id.refreshMembs).performClick();
		waitFor(() -> membs.getAdapter().getCount() == before + 1);

		// With no active network, a new MainActivity_ must fill its lists from the cache. The
		// cache includes the member added by the refresh above.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity_ offline = startMain().get();
		screen = screenText(offline.getWindow().getDecorView());
		assertTrue(screen, screen.contains("从大理到丽江") && screen.contains("小雁") && screen.contains("洱海边的日落"));

		// Logged in, with the user's row not stored yet: the tab opens and the members refresh.
		dao(UserInfo.class).deleteById(me);
		// There is no assertion here: the step passes if opening the tab and refreshing the
		// members do not throw after the user's stored row is deleted.
		startMain().get().findViewById(R.id.refreshMembs).performClick();
	}

	@Test
	public void checkInShowsTheServersWordAndTheLinksOpenTheirScreens() throws Exception {
		int me = signIn("阿强", "成都").getInt("userId");
		int other = newUser("小鹿", "成都", 2).getInt("userId");
		publish(other, "成都", "宽窄巷子");
		publish(other, "成都", "锦里夜景");
		MainActivity_ main = startMain().get();
		ListView plans = (ListView) main.findViewById(R.id.travelListV), journals = (ListView) main.findViewById(R.id.articlesListV);
		View checkIn = main.findViewById(R.id.checkInV);
		// The first check-in counts as 1, and a second one on the same day is refused.
		checkIn.performClick();
		waitFor(() -> "签到成功，已签到1次".equals(ShadowToast.getTextOfLatestToast()));
		checkIn.performClick();
		waitFor(() -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()));
		// The server record is set to six check-ins with no last date, so the next one is allowed
		// and counts as the seventh, which awards a lottery ticket.
		server.user(me).put("checkIns", 6).remove("lastCheckIn");
		checkIn.performClick();
		waitFor(() -> "签到满7次，获得一张抽奖券".equals(ShadowToast.getTextOfLatestToast()));
		// After two plans and two journals load, the content is more than twice the viewport
		// height. The page must then be scrolled to its bottom: for example, content 2000 px high
		// in an 800 px view gives a scrollY of 1200.
		waitFor(() -> plans.getCount() == 2 && journals.getCount() == 2);
		// the page is over two screens long: it still ends at its bottom
		ViewGroup page = (ViewGroup) main.findViewById(R.id.rootV);
		assertTrue(page.getChildAt(0).getHeight() > 2 * page.getHeight());
		assertEquals(page.getChildAt(0).getHeight() - page.getHeight(), page.getScrollY());
		assertEquals(2, server.user(me).getInt("chances"));

		// links and screens are parallel arrays: tapping links[i] must start screens[i], so both
		// arrays must keep the same length and order.
		int[] links = {R.id.iconV, R.id.feedbackV, R.id.lotteryV, R.id.dipei};
		Class<?>[] screens = {PersonDetailsActivity_.class, FeedbackActivity_.class, LotteryActivity_.class,
				LocalServiceListActivity_.class};
		for (int i = 0; i < links.length; i++) {
			main.findViewById(links[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted(main).getComponent().getClassName());
		}
	}

	@Test
	public void redPacketIsSharedThroughWeChatAndClaimedOnce() throws Exception {
		int me = login("阿红", "杭州").getInt("userId");
		startMain();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现红包啦", shadowOf(first).getTitle().toString());
		// Without WeChat installed, the positive button only shows a toast and shares nothing.
		press(first, DialogInterface.BUTTON_POSITIVE);
		assertEquals("微信未安装，无法分享", ShadowToast.getTextOfLatestToast());

		// A fresh dialog appears on the next start, because nothing was claimed. With WeChat
		// present the positive button shows no toast, so the toast count stays unchanged.
		installWeChat();
		startMain();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(second != first && second.isShowing());
		int toasts = ShadowToast.shownToastCount();
		press(second, DialogInterface.BUTTON_POSITIVE);
		assertEquals(toasts, ShadowToast.shownToastCount());
		// Opening WXEntryActivity with error code 0 stands for WeChat reporting a successful
		// share. That claims the packet: the gift preference isGet is set and the server credits
		// 5.
		Intent answer = new Intent(app(), WXEntryActivity.class).putExtra("wx_errCode", 0);
		open(answer);
		waitFor(() -> app().getSharedPreferences("gift", 0).getBoolean("isGet", false));
		assertEquals("领取成功，请至我的->我的账户中查看", ShadowToast.getTextOfLatestToast());
		assertEquals(5, server.user(me).getInt("money"));
		startMain();
		// Once claimed, starting again shows no new dialog, so the latest dialog is still the
		// second one.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == second);

		// A second success answer is refused by the server, and the balance stays at 5.
		open(answer);
		waitFor(() -> "您已经领取过红包了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, server.user(me).getInt("money"));
	}

	@Test
	public void redPacketIgnoredForeverIsNotShownAgain() throws Exception {
		login("阿白", "杭州");
		startMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button also sets isGet, which keeps the dialog from returning on later
		// starts.
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(app().getSharedPreferences("gift", 0).getBoolean("isGet", false));
		startMain();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog);
	}

	/** A microphone that hears a steady half-loud voice. */
	@Implements(MediaRecorder.class)
	public static class HalfLoudMicrophone extends ShadowMediaRecorder {
		@Implementation
		protected int getMaxAmplitude() {
			// The same amplitude is returned for every poll, so the level indicator settles on one
			// drawable.
			return 16384;
		}
	}

	private static void touch(View v, int action) {
		// The event is at (0,0) with time 0; only the action matters to the view. Idling
		// afterwards runs whatever the touch posted to the main looper.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(shadows = HalfLoudMicrophone.class)
	public void bottleIsRecordedPlayedThrownAndPickedUpByAnotherUser() throws Exception {
		int thrower = signIn("阿海", "厦门").getInt("userId");
		MainActivity_ main = startMain().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Shadows are collected in creation order, so index 0 is the thrower's playback and index
		// 1 is the receiver's.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		MenuBuilder menu = menu(main);
		menu.performItemAction(menu.findItem(R.id.menuPub), 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("漂流瓶", shadowOf(dialog).getTitle().toString());
		View voice = dialog.findViewById(R.id.voiceV), level = dialog.findViewById(R.id.volume_amp),
				play = dialog.findViewById(R.id.playVoiceV);

		// An immediate press and release is rejected as too short, and the play button stays
		// disabled.
		touch(voice, MotionEvent.ACTION_DOWN);
		touch(voice, MotionEvent.ACTION_UP);
		assertEquals("时间太短，请按住说话", ShadowToast.getTextOfLatestToast());
		assertTrue(!play.isEnabled());

		touch(voice, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, level.getVisibility());
		// While the button is held, the level view shows and moves to amp_land_6 under the steady
		// amplitude.
		waitFor(() -> shadowOf(level.getBackground()).getCreatedFromResId() == R.drawable.amp_land_6);
		// A second of wall-clock time, not looper time, passes while the button is held. This time
		// the release is accepted and enables playback.
		Thread.sleep(1000);
		touch(voice, MotionEvent.ACTION_UP);
		assertTrue(play.isEnabled());
		// The recording's path is read by reflection. Known bytes are written over the file so the
		// upload can be compared byte for byte below.
		Field field = HomeFragment.class.getDeclaredField("voicePath");
		field.setAccessible(true);
		String path = (String) field.get(main.getSupportFragmentManager().findFragmentByTag("home"));
		byte[] recorded = "#!AMR\n 阿海的声音".getBytes("UTF-8");
		Files.write(Paths.get(path), recorded);
		// The shadow player can only prepare a source that has registered media info, here 1000 ms
		// long.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(1000, 0));
		play.performClick();
		assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());
		assertTrue(players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "漂流瓶已经投出，一切随缘啦~".equals(ShadowToast.getTextOfLatestToast()));

		// A user in another city draws a bottle through the API. It must come from the thrower,
		// and its voice file on the server must equal the bytes written above.
		JSONObject thrown = call("getBottle", "userId", "" + newUser("阿三", "青岛", 1).getInt("userId")).getJSONObject("data");
		assertEquals(thrower, thrown.getInt("userId"));
		String url = server.baseUrl() + "files/" + thrown.getString("voice");
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(recorded, in.readAllBytes());
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(1000, 0));

		ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
		// The popup seen before the new sign-in is remembered, so the wait below can detect the
		// bottle popup shown to the new user on start.
		PopupWindow earlier = host.getLatestPopupWindow();
		signIn("阿洋", "青岛");
		MainActivity_ other = startMain().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> host.getLatestPopupWindow() != earlier);
		View bottle = host.getLatestPopupWindow().getContentView();
		// The popup text starts with the thrower's city, and its play and avatar buttons act on
		// that bottle.
		assertTrue(screenText(bottle).startsWith("我来自 厦门,"));
		bottle.findViewById(R.id.playVoiceV).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataSource.toDataSource(url), players.get(1).getDataSource());
		assertTrue(players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
		bottle.findViewById(R.id.avatarV).performClick();
		Intent profile = nextStarted(other);
		assertEquals(PersonInfoSummaryActivity_.class.getName(), profile.getComponent().getClassName());
		assertEquals(thrower, profile.getIntExtra("userId", 0));

		// A third user leaves at once with two back presses. After every task in the request
		// client's thread pool has finished, no new popup may have appeared.
		PopupWindow shown = host.getLatestPopupWindow();
		signIn("阿江", "青岛");
		MainActivity_ left = startMain().get();
		left.onBackPressed();
		left.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The pool is reached through the static client field of RequestFactory, so the wait
		// covers requests still running after the activity has gone.
		ThreadPoolExecutor pool = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(RequestFactory.class, "client"), "threadPool");
		waitFor(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
		assertSame(shown, host.getLatestPopupWindow());
	}

	private static int icon(MenuItem item) {
		// Returns the resource id the item's icon drawable was built from, which tells the unread
		// icon apart from the empty one.
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	@Test
	public void messageIconShowsUnreadConversationsAndMessagesAndOpensTheList() throws Exception {
		signIn("阿月", "西安");
		MainActivity_ main = startMain().get();
		MenuBuilder menu = menu(main);
		MenuItem messages = menu.getItem(1);
		assertEquals("消息", messages.getTitle().toString());
		// The test expects unread conversations right after sign-in, so the messages item at index
		// 1 shows the unread icon.
		assertEquals(R.drawable.widget_msg4, icon(messages));
		menu.performItemAction(messages, 0);
		assertEquals(ConversationListActivity_.class.getName(), nextStarted(main).getComponent().getClassName());

		// Marking every stored conversation read makes a new start show the empty icon.
		for (ConversationItem c : dao(ConversationItem.class).queryForAll()) {
			c.isRead = true;
			dao(ConversationItem.class).update(c);
		}
		messages = menu(startMain().get()).getItem(1);
		assertEquals(R.drawable.widget_msg_empty4, icon(messages));
		// The received-message broadcast switches the same item back to the unread icon once the
		// looper runs.
		app().sendBroadcast(new Intent("com.dorriro.travelsns.recmsg"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.widget_msg4, icon(messages));
	}
}
