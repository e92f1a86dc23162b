/*
 * Drives the travel tab, the publish form and a plan's details screen against the stub server.
 * Users, plans, applications and replies are seeded through call, and the tests check both what
 * the screens show and what the server then holds. Offline branches sit between unreachable(name)
 * and a finally that runs the Runnable it returned, so the Runnable runs even when an assertion
 * fails, and the steps after it expect the server to answer again. The static helpers read list
 * rows as JSON items, fire pull-to-refresh listeners by reflection, and drive menus, dialogs and
 * EditFieldActivity results by hand.
 */
package com.dorriro.travelsns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;

import com.dorriro.travelsns.ui.MainActivity_;
import com.dorriro.travelsns.ui.PersonInfoSummaryActivity_;
import com.dorriro.travelsns.ui.PubTravelActivity_;
import com.dorriro.travelsns.ui.SingleConvListActivity_;
import com.dorriro.travelsns.ui.TravelReplyListActivity_;
import com.dorriro.travelsns.utils.PreferencesUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meetme.android.horizontallistview.HorizontalListView;

/** Travel plans: the travel tab (J11), publishing (J12) and a plan's details (J13). */
public class TravelTest extends AppTestBase {

	@Test
	public void travelTabListsNewestFirstPagesAndFilters() throws Exception {
		// User a gets 11 plans from 拉萨 and b gets 10 from 那曲, published after a's. Only plan 11
		// wants gender 2, and only plan 10 goes to 山南 with ages 26-30岁, so each later filter
		// narrows to one known row.
		JSONObject a = newUser("阿甲", "拉萨", 1), b = newUser("阿乙", "拉萨", 2);
		for (int i = 1; i <= 11; i++)
			plan(a, "拉萨", i == 10 ? "山南" : "林芝", i == 11 ? 2 : 1, i == 10 ? "26-30岁" : "18-25岁", "拉萨" + i);
		for (int i = 1; i <= 10; i++)
			plan(b, "那曲", "昌都", 1, "18-25岁", "那曲" + i);
		signIn("看客", "拉萨");

		ActivityController<MainActivity_> main = startMain();
		View tab = tab(main.get(), R.id.travelTab);
		PullToRefreshListView pull = tab.findViewById(R.id.pullListV);
		ListView list = pull.getRefreshableView();
		// Unfiltered, the first page is b's ten newest plans, 那曲10 down to 那曲1, so a page holds
		// ten rows.
		expect(list, range("那曲", 10, 1));

		// The departure city from the dialog replaces the list and is remembered.
		tab.findViewById(R.id.fromV).performClick();
		pickCity("西藏", "拉萨");
		// range("拉萨", 11, 2) gives ten names, 拉萨11 through 拉萨2: the newest page of a's plans once
		// the departure filter applies.
		expect(list, range("拉萨", 11, 2));
		assertEquals("从拉萨", screenText(tab.findViewById(R.id.fromV)).trim());

		// Pulling up pages older plans of the filtered list, until there are none.
		pull(pull, Mode.PULL_FROM_END);
		// The older page adds only 拉萨1, making eleven rows; the next pull finds nothing older.
		expect(list, range("拉萨", 11, 1));
		pull(pull, Mode.PULL_FROM_END);
		assertEquals("没有数据了", ShadowToast.getTextOfLatestToast());
		// Pulling down asks for newer ones.
		plan(b, "拉萨", "林芝", 1, "18-25岁", "拉萨12");
		// b's new plan 拉萨12, pulled from the start, goes on top, giving twelve rows.
		pull(pull, Mode.PULL_FROM_START);
		assertEquals("拉萨12", rows(list).get(0));
		assertEquals(12, rows(list).size());

		tab.findViewById(R.id.genderV).performClick();
		// Gender item 2 leaves only 拉萨11, the one plan with gender 2. Item 0 then lets 拉萨10, which
		// has gender 1, through again, and the destination 山南 leaves only it. Age item 1 then
		// leaves no rows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		expect(list, "拉萨11");
		tab.findViewById(R.id.genderV).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		tab.findViewById(R.id.toV).performClick();
		pickCity("西藏", "山南");
		expect(list, "拉萨10");
		tab.findViewById(R.id.ageV).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		expect(list);
		// Off the network a pull and a filter still end.
		Runnable back = unreachable("getTravelList");
		// Only the end of the loading dialog is awaited here; the list content is not checked.
		try {
			pull(pull, Mode.PULL_FROM_START);
			tab.findViewById(R.id.ageV).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			back.run();
		}

		// The next start filters by the remembered city; "不限" clears it.
		View again = tab(startMain().get(), R.id.travelTab);
		ListView list2 = ((PullToRefreshListView) again.findViewById(R.id.pullListV)).getRefreshableView();
		assertEquals("从拉萨", screenText(again.findViewById(R.id.fromV)).trim());
		// Twelve plans from 拉萨 now exist, counting b's 拉萨12, so the remembered filter's first page
		// runs from 拉萨12 to 拉萨3.
		expect(list2, range("拉萨", 12, 3));
		again.findViewById(R.id.fromV).performClick();
		// 不限 for both province and city removes the filter, so b's 那曲 plans come back and the
		// chosenCity key must be gone from the cookies preferences.
		pickCity("不限", "不限");
		waitFor(() -> rows(list2).contains("那曲10"));
		assertFalse(app().getSharedPreferences("cookies", 0).contains("chosenCity"));
	}

	@Test
	public void publishingAPlanRefusesMissingFieldsThenListsIt() throws Exception {
		signIn("阿游", "三亚");
		ActivityController<MainActivity_> main = startMain();
		ListView list = ((PullToRefreshListView) tab(main.get(), R.id.travelTab).findViewById(R.id.pullListV)).getRefreshableView();
		// The 发布 menu item starts PubTravelActivity_, and choose returns the intent it started.
		Intent next = choose(main.get(), "发布");
		assertEquals(PubTravelActivity_.class.getName(), next.getComponent().getClassName());
		Activity pub = open(next);

		// Each 完成 with a field missing is refused with a toast naming the first missing one, in
		// the order date, departure city, target city, travel way.
		choose(pub, "完成");
		assertEquals("请选择出发日期", ShadowToast.getTextOfLatestToast());
		pub.findViewById(R.id.dateV).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Date picker months count from zero, so month 5 is June, read back below as 2030年06月01日.
		date.updateDate(2030, 5, 1);
		press(date, DialogInterface.BUTTON_POSITIVE);
		choose(pub, "完成");
		assertEquals("请选择出发城市", ShadowToast.getTextOfLatestToast());
		pub.findViewById(R.id.fromV).performClick();
		pickCity("海南", "三亚");
		choose(pub, "完成");
		assertEquals("请填写目标城市", ShadowToast.getTextOfLatestToast());
		editField(pub, R.id.toV, "蜈支洲岛");
		choose(pub, "完成");
		assertEquals("请选择出行方式", ShadowToast.getTextOfLatestToast());

		// Each pair is a view id and the position of the dialog item picked for it; the stored
		// values these picks lead to are read back in the joined string below.
		int[][] picks = { { R.id.wayV, 2 }, { R.id.ageV, 2 }, { R.id.countV, 1 }, { R.id.daysV, 2 },
				{ R.id.payWayV, 0 }, { R.id.gender2V, 1 } };
		for (int[] p : picks) {
			pub.findViewById(p[0]).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(p[1]);
		}
		editField(pub, R.id.viewPointV, "亚龙湾");
		// Ticking the guide box shows the guide pay field, which must be visible before it is
		// typed into.
		pub.findViewById(R.id.guideVal).performClick();
		assertTrue(pub.findViewById(R.id.payVal).isShown());
		((EditText) pub.findViewById(R.id.payVal)).setText("200");
		((EditText) pub.findViewById(R.id.remarkV)).setText("一起看海");
		// The photo, picked in the gallery.
		pub.findViewById(R.id.myImg).performClick();
		// Item 1 of the photo dialog starts the gallery. The picked image's URI is given a 64 by
		// 48 JPEG stream in the shadow content resolver, and the result is handed back as the
		// gallery's answer.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = nextStarted(pub);
		Uri photo = Uri.parse("content://media/external/images/media/5");
		shadowOf(app().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(picture("jpg", 64, 48)));
		shadowOf(pub).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));

		// Off the network the form stays, with word of the failure.
		Runnable back = unreachable("pubTravelInfo");
		try {
			// The failed publish leaves the activity open, which the later successful 完成 on the
			// same screen relies on.
			choose(pub, "完成");
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertEquals("发布失败，请重试", ShadowToast.getTextOfLatestToast());
		} finally {
			back.run();
		}
		choose(pub, "完成");
		waitFor(pub::isFinishing);
		assertEquals("发布成功!", ShadowToast.getTextOfLatestToast());
		// The newest plan from 三亚 on the server is the one just published. Its needGuide 1 and
		// guidePay 200 come from the guide tick and the typed pay.
		JSONObject held = call("getTravelList", "fromCity", "三亚").getJSONArray("data").getJSONObject(0);
		assertEquals("蜈支洲岛|亚龙湾|自驾|26-30岁|2人|3天|AA制|1|1|200|一起看海",
				String.join("|", held.getString("toCity"), held.getString("intrests"), held.getString("travelWay"),
						held.getString("findAges"), held.getString("findNum"), held.getString("days"),
						held.getString("payWay"), held.getString("findGender"), held.getString("needGuide"),
						held.getString("guidePay"), held.getString("remark")));
		assertEquals("2030年06月01日", new SimpleDateFormat("yyyy年MM月dd日").format(new Date(held.getLong("startDate"))));
		// The plan's stored picture name must answer with status 200 under files/.
		assertEquals(200, status("files/" + held.getString("pic")));

		// Back on the travel tab the new plan comes first.
		main.pause().resume();
		waitFor(() -> rows(list).size() > 0 && rows(list).get(0).equals("一起看海"));
		// The position skips header rows, so the row drawn is the first plan, whose text begins
		// with the route line.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertTrue(screenText(row).startsWith("从三亚到蜈支洲岛\n"));
	}

	@Test
	public void planDetailsApplyReplyLeadToPeopleAndTheOwnerDeletes() throws Exception {
		// The owner has gender 2 and the fan gender 1. The fan applies once and leaves eleven
		// replies, 第1条 to 第11条, so the details show 想去(1) and 评论(11).
		JSONObject owner = newUser("阿主", "海口", 2), fan = newUser("阿粉", "海口", 1);
		int id = call("pubTravelInfo", "userId", owner.getString("userId"), "fromCity", "海口", "toCity", "文昌",
				"startDate", "2030年05月01日", "travelWay", "骑行", "payWay", "面议", "days", "2天", "findAges",
				"18-25岁", "findNum", "3人", "findGender", "0", "needGuide", "1", "guidePay", "150",
				"intrests", "铜鼓岭", "remark", "环岛骑行").getJSONObject("data").getInt("id");
		call("applyTravel", "userId", fan.getString("userId"), "travelId", "" + id);
		for (int i = 1; i <= 11; i++)
			call("replyTravel", "userId", fan.getString("userId"), "travelId", "" + id, "content", "第" + i + "条");
		signIn("阿客", "海口");

		// The newest plan is at the top of the travel tab; a tap opens it.
		MainActivity_ main = startMain().get();
		ListView list = ((PullToRefreshListView) tab(main, R.id.travelTab).findViewById(R.id.pullListV)).getRefreshableView();
		waitFor(() -> rows(list).contains("环岛骑行"));
		// The position passed to performItemClick counts header rows, as the adapter does.
		int at = list.getHeaderViewsCount() + rows(list).indexOf("环岛骑行");
		assertTrue(screenText(list.getAdapter().getView(at, null, list)).contains("\n寻18-25岁小伙伴3人同行\n"));
		list.performItemClick(list.getAdapter().getView(at, null, list), at, 0);
		Intent detailsIntent = nextStarted(main);
		Activity details = open(detailsIntent);
		waitFor(() -> text(details, R.id.nameV).length() > 0);
		// Lets main-looper work posted up to 300 ms ahead run before the scroll view must be
		// shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(details.findViewById(R.id.scrollV).isShown());
		int[] fields = { R.id.nameV, R.id.genderV, R.id.fromV, R.id.toV, R.id.dateV, R.id.daysV, R.id.wayV,
				R.id.gender2V, R.id.ageV, R.id.countV, R.id.payWayV, R.id.guideVal, R.id.payVal, R.id.viewPointV,
				R.id.notes, R.id.applyNum, R.id.replyNum };
		StringBuilder shown = new StringBuilder();
		for (int f : fields)
			shown.append(text(details, f)).append('|');
		// Owner gender 2 reads 女, findGender 0 reads 不限 and needGuide 1 reads 是. The viewer is not
		// the owner, so the menu has no 删除 item.
		assertEquals("阿主|女|海口|文昌|2030年05月01日|2天|骑行|不限|18-25岁|3人|面议|是|150|铜鼓岭|环岛骑行|想去(1)|评论(11)|",
				shown.toString());
		assertFalse(titles(details).contains("删除"));

		// "我想去" once; a second time the server's answer shows.
		HorizontalListView applicants = details.findViewById(R.id.applyListV);
		// The viewer's application makes two applicants, the fan and the viewer; a second tap gets
		// the server's refusal as a toast.
		details.findViewById(R.id.apply).performClick();
		waitFor(() -> applicants.getAdapter().getCount() == 2);
		assertEquals("已经发起申请，请等待对方消息", ShadowToast.getTextOfLatestToast());
		details.findViewById(R.id.apply).performClick();
		waitFor(() -> "您已经申请过了".equals(ShadowToast.getTextOfLatestToast()));

		// A reply, and a reply to a replier, come first.
		ListView replies = details.findViewById(R.id.replyListV);
		details.findViewById(R.id.reply).performClick();
		send(details, "我也去");
		waitFor(() -> content(replies, 0).equals("我也去"));
		// With the new reply at position 0, position 1 is the fan's newest reply. Its reply button
		// addresses the next reply to the fan, which the server's toUserId confirms.
		replies.getAdapter().getView(1, null, replies).findViewById(R.id.replyV).performClick();
		assertEquals("回复 阿粉:", ((EditText) details.findViewById(R.id.inputV)).getHint().toString());
		send(details, "几号走");
		waitFor(() -> content(replies, 0).equals("回复 阿粉:几号走"));
		JSONObject last = call("getTravelReplyList", "travelId", "" + id).getJSONArray("data").getJSONObject(0);
		assertEquals(fan.getInt("userId"), last.getInt("toUserId"));

		// Chat with the owner, the owner's and an applicant's profiles.
		details.findViewById(R.id.chat).performClick();
		Intent chat = nextStarted(details);
		assertEquals(SingleConvListActivity_.class.getName(), chat.getComponent().getClassName());
		assertEquals(owner.getInt("userId"), chat.getIntExtra("userId", 0));
		assertEquals("阿主", chat.getStringExtra("nickname"));
		details.findViewById(R.id.personLy).performClick();
		assertEquals(owner.getInt("userId"), new JSONObject(nextStarted(details).getStringExtra("userJson")).getInt("userId"));
		// Off the network an applicant's tap ends its loading.
		Runnable noInfo = unreachable("getUserInfo");
		try {
			// Applicant 0 is the fan. Offline, only the end of the loading is checked; online, the
			// profile starts after the answer, hence waitForStarted.
			applicants.performItemClick(applicants.getChildAt(0), 0, 0);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			noInfo.run();
		}
		applicants.performItemClick(applicants.getChildAt(0), 0, 0);
		Intent fanProfile = waitForStarted(details);
		assertEquals(PersonInfoSummaryActivity_.class.getName(), fanProfile.getComponent().getClassName());
		assertEquals("阿粉", new JSONObject(fanProfile.getStringExtra("userJson")).getString("nickname"));

		// "More" lists every reply: older ones page in, and a reply can be written there too.
		replies.getAdapter().getView(replies.getAdapter().getCount() - 1, null, replies).performClick();
		Activity all = open(nextStarted(details));
		PullToRefreshListView pull = all.findViewById(R.id.pullListV);
		ListView allList = pull.getRefreshableView();
		waitFor(() -> allList.getCount() - allList.getHeaderViewsCount() - allList.getFooterViewsCount() == 13);
		assertEquals("第1条", content(allList, allList.getAdapter().getCount() - allList.getFooterViewsCount() - 1));
		// All replies came in one page, so paging older finds none.
		pull(pull, Mode.PULL_FROM_END);
		assertEquals("没有数据了", ShadowToast.getTextOfLatestToast());
		// Off the network, or with no replies given, a pull still ends.
		Runnable noPage = unreachable("getTravelReplyList");
		try {
			pull(pull, Mode.PULL_FROM_END);
			assertEquals("加载失败，请重试", ShadowToast.getTextOfLatestToast());
		} finally {
			noPage.run();
		}
		// A reply list given "[]" as initData is pulled only to show that the pull still ends.
		pull(open(new Intent(app(), TravelReplyListActivity_.class).putExtra("initData", "[]")).findViewById(R.id.pullListV), Mode.PULL_FROM_END);
		choose(all, "评论");
		send(all, "收到");
		waitFor(() -> content(allList, allList.getHeaderViewsCount()).equals("收到"));
		// 收到 goes on top, and the server counts 14 replies: 11 seeded, 2 from the details screen
		// and 1 here.
		assertEquals(14, call("getTravelDatails", "id", "" + id).getJSONObject("data").getInt("replyCnt"));

		// "我想去" before the details come in (here they fail) holds; a failed one ends its loading.
		JSONObject late = newUser("阿迟", "海口", 1);
		PreferencesUtil.saveLoginInfo(late.getString("token"), "", late.getInt("userId"));
		Runnable noDetails = unreachable("getTravelDatails"), noApply = unreachable("applyTravel");
		try {
			Activity early = open(detailsIntent);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			early.findViewById(R.id.apply).performClick();
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			noApply.run();
			early.findViewById(R.id.apply).performClick();
			waitFor(() -> "已经发起申请，请等待对方消息".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			noDetails.run();
			noApply.run();
		}

		// The owner deletes the plan; a try off the network ends its loading.
		PreferencesUtil.saveLoginInfo(owner.getString("token"), owner.optString("mobile"), owner.getInt("userId"));
		Activity mine = open(detailsIntent);
		Runnable noCancel = unreachable("cancelTravel");
		try {
			choose(mine, "删除");
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			noCancel.run();
		}
		choose(mine, "删除");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(mine::isFinishing);
		assertEquals("您行程已取消", ShadowToast.getTextOfLatestToast());
		// Once the plan is deleted, the server answers a details call with code error.
		assertEquals("error", call("getTravelDatails", "id", "" + id).getString("code"));
	}

	/**
	 * Publishes through the server with date, way, pay, days, count and no guide fixed. Only the
	 * route, wanted gender, ages and the remark that names the row vary, and the plan's data
	 * object is returned.
	 */
	static JSONObject plan(JSONObject user, String from, String to, int gender, String ages, String remark)
			throws Exception {
		return call("pubTravelInfo", "userId", user.getString("userId"), "fromCity", from, "toCity", to,
				"startDate", "2030年05月01日", "travelWay", "自驾", "payWay", "AA制", "days", "3天",
				"findAges", ages, "findNum", "2人", "findGender", "" + gender, "needGuide", "0",
				"remark", remark).getJSONObject("data");
	}

	/** The remarks of a travel list's rows, top to bottom. */
	static List<String> rows(ListView list) {
		// Items between headers and footers are JSON plans; an item without a remark adds an empty
		// string through optString.
		List<String> out = new ArrayList<>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			out.add(((JSONObject) list.getAdapter().getItem(i)).optString("remark"));
		return out;
	}

	/**
	 * Counts down: range("拉萨", 12, 3) has 12 - 3 + 1 = 10 entries, 拉萨12 first and 拉萨3 last. from
	 * one below to gives an empty array, and anything lower gives a NegativeArraySizeException.
	 */
	static String[] range(String prefix, int from, int to) {
		String[] out = new String[from - to + 1];
		for (int i = 0; i < out.length; i++)
			out[i] = prefix + (from - i);
		return out;
	}

	/**
	 * Waits until the rows equal the remarks exactly and in order; with no remarks, it waits for
	 * an empty list.
	 */
	static void expect(ListView list, String... remarks) throws Exception {
		try {
			waitFor(() -> rows(list).equals(Arrays.asList(remarks)));
		} catch (AssertionError e) {
			// If the wait gives up with an AssertionError, the same check is repeated with
			// assertEquals, so the failure shows the expected and actual lists.
			assertEquals(Arrays.asList(remarks), rows(list));
		}
	}

	/** A pull from one end, as the list reports it to the listener the screen registered. */
	@SuppressWarnings("unchecked")
	static void pull(PullToRefreshListView pull, Mode from) throws Exception {
		// The mode is set to the pulled end so the listener sees that direction, then restored for
		// later pulls.
		Mode kept = pull.getMode();
		pull.setMode(from);
		// Passing false enters the refreshing state without scrolling the header into view.
		pull.setRefreshing(false);
		// The listener the screen registered is private in PullToRefreshBase, so it is read by
		// reflection and called directly; the field name must match the library's.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener<ListView>) f.get(pull)).onRefresh(pull);
		// The screen's handler must end the refresh on success and on failure alike, or this wait
		// fails.
		waitFor(() -> !pull.isRefreshing());
		pull.setMode(kept);
	}

	static String content(ListView list, int position) throws Exception {
		// getString throws when the item has no content, so such a row fails the test.
		return ((JSONObject) list.getAdapter().getItem(position)).getString("content");
	}

	static void send(Activity a, String text) {
		((EditText) a.findViewById(R.id.inputV)).setText(text);
		a.findViewById(R.id.send).performClick();
	}

	/** Types into EditFieldActivity opened by a tap, ends it with "完成" and hands its result back. */
	static void editField(Activity a, int id, String value) throws Exception {
		a.findViewById(id).performClick();
		Intent edit = nextStarted(a);
		Activity field = open(edit);
		((EditText) field.findViewById(R.id.inputV)).setText(value);
		choose(field, "完成");
		// Robolectric does not pass a finished activity's result back by itself, so the field
		// screen's result code and intent go to the caller through receiveResult with the intent
		// that started it.
		shadowOf(a).receiveResult(edit, shadowOf(field).getResultCode(), shadowOf(field).getResultIntent());
	}

	static List<String> titles(Activity a) {
		// The titles come in menu order, as menu(a) holds them.
		MenuBuilder m = menu(a);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < m.size(); i++)
			out.add(m.getItem(i).getTitle().toString());
		return out;
	}

	/** Taps the menu item whose title starts with the text; returns the activity it started, if any. */
	static Intent choose(Activity a, String title) {
		MenuBuilder m = menu(a);
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).getTitle().toString().startsWith(title)) {
				m.performItemAction(m.getItem(i), 0);
				// nextStarted may give null when the item starts nothing, for example when 完成 is
				// refused.
				return nextStarted(a);
			}
		// A missing item fails the test here, not with a later NullPointerException.
		throw new AssertionError("no menu item " + title);
	}
}
