/*
 * Covers the people features through the app's screens against the test server. These are the meet
 * and me tabs, editing the own profile and avatar, the identity upload, the local guide identity,
 * the own lists, another user's profile, reports and feedback. Tests seed other users and data
 * with call() or postPictures(), then drive views, menus and dialogs. They check the server's user
 * and record JSON as well as the local UserInfo, Message and ConversationItem rows. Submitting
 * forms follows one order: the refused input, then failsOffline, then the submit that succeeds.
 */
package com.dorriro.travelsns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorriro.travelsns.db.ConversationItem;
import com.dorriro.travelsns.db.Message;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.ui.CropImageActivity_;
import com.dorriro.travelsns.ui.EditFieldActivity_;
import com.dorriro.travelsns.ui.FeedbackActivity_;
import com.dorriro.travelsns.ui.LocalIdentityActivity_;
import com.dorriro.travelsns.ui.MainActivity_;
import com.dorriro.travelsns.ui.MyFriendsActivity_;
import com.dorriro.travelsns.ui.MyJournalListActivity_;
import com.dorriro.travelsns.ui.MyTravelListActivity_;
import com.dorriro.travelsns.ui.PersonDetailsActivity_;
import com.dorriro.travelsns.ui.PersonInfoSummaryActivity_;
import com.dorriro.travelsns.ui.ReportActivity_;
import com.dorriro.travelsns.ui.SingleConvListActivity_;
import com.dorriro.travelsns.ui.VerifyIdentityActivity_;
import com.dorriro.travelsns.utils.PreferencesUtil;

/** People and profiles (jobs J17 to J23): the meet and me tabs, the own and others' profiles, feedback. */
public class PeopleTest extends AppTestBase {

	/** J17: nearby people for the fix, nearest first; refresh, also after the device moved; a row opens the profile. */
	@Test
	public void meetTabListsPeopleNearTheFixNearestFirst() throws Exception {
		int me = signIn("行者");
		// Both users sit north of the device position at 29.65. One degree of latitude is about
		// 111.2 km, so 0.002° gives about 222 m and 0.02° about 2224 m.
		int far = newUser("远客", "拉萨", 2).getInt("userId"), near = newUser("近邻", "拉萨", 1).getInt("userId");
		call("getNearbyPeople", "userId", "" + far, "lat", "29.6700", "lng", "91.1300");
		call("getNearbyPeople", "userId", "" + near, "lat", "29.6520", "lng", "91.1300");
		// Puts the device at 29.65, 91.13 with no further argument.
		locate(29.65, 91.13, null);
		MainActivity_ main = startMain().get();

		ListView list = (ListView) tab(main, R.id.meetTab).findViewById(android.R.id.list);
		assertEquals("身边偶遇", main.getTitle().toString());
		// The adapter stays null until the nearby list has loaded; by then the own latitude has
		// reached the server.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(29.65, server.user(me).getDouble("lat"), 1e-9);
		// Rows come nearest first, each name carrying its gender mark and then the distance.
		assertEquals("近邻♂|距离222米|远客♀|距离2224米|", rows(list, 2));

		int newcomer = newUser("新来的", "拉萨", 2).getInt("userId");
		// 0.0001° north is about 11 m, so after refresh the newcomer leads.
		call("getNearbyPeople", "userId", "" + newcomer, "lat", "29.6501", "lng", "91.1300");
		menu(main, R.id.menuRefresh);
		waitFor(() -> list.getAdapter().getCount() >= 3 && rows(list, 1).startsWith("新来的"));
		assertEquals("新来的♀|距离11米|近邻♂|距离222米|远客♀|距离2224米|", rows(list, 3));

		// Position 1 after the refresh is 近邻, whose profile summary opens with name, gender and
		// city.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent profile = nextStarted(main);
		assertEquals(PersonInfoSummaryActivity_.class.getName(), profile.getComponent().getClassName());
		Activity summary = open(profile);
		assertEquals("近邻", ((TextView) summary.findViewById(R.id.nameV)).getText().toString());
		assertEquals("男", ((TextView) summary.findViewById(R.id.genderV)).getText().toString());
		assertEquals("拉萨", ((TextView) summary.findViewById(R.id.cityV)).getText().toString());

		// the device moves: the fix of the next scan span is what the next refresh sends
		locate(29.66, 91.13, null);
		// Advancing 5 seconds lets the next scan span pick up the moved position before refresh
		// sends it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		menu(main, R.id.menuRefresh);
		waitFor(() -> rows(list, 1).startsWith("近邻"));
		assertEquals(29.66, server.user(me).getDouble("lat"), 1e-9);
	}

	/** J18: the me tab shows the own name, sign and the server's balance; its links open their screens. */
	@Test
	public void meTabShowsOwnSummaryAndBalanceAndItsLinksOpenTheirScreens() throws Exception {
		int me = signIn("小满");
		call("profileUpdate", "userId", "" + me, "sign", "在路上");
		// The balance is set straight on the server's user so the tab must read it from there.
		server.user(me).put("money", 88);
		MainActivity_ main = startMain().get();
		// Starting the main screen brings the server's sign into the local row.
		waitFor(() -> "在路上".equals(dao(UserInfo.class).queryForId(me).sign));

		View center = tab(main, R.id.personTab);
		TextView money = (TextView) center.findViewById(R.id.moneyV);
		// The balance text stays empty until the server answers.
		waitFor(() -> money.getText().length() > 0);
		assertEquals("88", money.getText().toString());
		assertEquals("小满", ((TextView) center.findViewById(R.id.nicknameV)).getText().toString());
		assertEquals("在路上", ((TextView) center.findViewById(R.id.signV)).getText().toString());

		// Links and screens pair by index, and each click is checked against the next started
		// intent.
		int[] links = { R.id.detailsV, R.id.myTravel, R.id.myJournal, R.id.myFriends, R.id.dipei };
		Class<?>[] screens = { PersonDetailsActivity_.class, MyTravelListActivity_.class, MyJournalListActivity_.class,
				MyFriendsActivity_.class, LocalIdentityActivity_.class };
		for (int i = 0; i < links.length; i++) {
			center.findViewById(links[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted(main).getComponent().getClassName());
		}
	}

	/** J19: each field edited on the own profile reaches the server and the local row and shows on return. */
	@Test
	public void profileEditsAreSavedOnServerAndLocallyAndShownOnReturn() throws Exception {
		int me = signIn("旧名");
		ActivityController<MainActivity_> mainC = startMain();
		MainActivity_ main = mainC.get();
		// Waits until the main screen has written the own row, since the details screen reads from
		// it.
		waitFor(() -> "旧名".equals(dao(UserInfo.class).queryForId(me).nickname));
		View center = tab(main, R.id.personTab);
		center.findViewById(R.id.detailsV).performClick();
		Activity details = open(nextStarted(main));
		assertEquals("旧名", text(details, R.id.nicknameV));

		edit(details, R.id.nameLine, "昵称", "旧名", "新名");
		// The mobile line's old value is whatever the server assigned at sign-in.
		edit(details, R.id.mobileLine, "手机号码", server.user(me).getString("mobile"), "13900001111");
		edit(details, R.id.signLine, "个性签名", "", "说走就走");
		details.findViewById(R.id.birthLine).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate's month is zero-based, so 2 means March: 1990-03-05.
		date.updateDate(1990, 2, 5);
		press(date, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> server.user(me).has("birthdate"));
		details.findViewById(R.id.cityLine).performClick();
		// City item 6 is expected to be 杭州, and gender item 1 is 女, stored as 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
		waitFor(() -> "杭州".equals(server.user(me).getString("city")));
		details.findViewById(R.id.genderLine).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> server.user(me).getInt("gender") == 2 && dao(UserInfo.class).queryForId(me).gender == 2);

		// The server and local row hold the birthdate as epoch millis of midnight, parsed here in
		// the default time zone.
		long birth = new SimpleDateFormat("yyyy-MM-dd").parse("1990-03-05").getTime();
		JSONObject onServer = server.user(me);
		assertEquals("新名|13900001111|说走就走|" + birth, onServer.getString("nickname") + "|" + onServer.getString("mobile")
				+ "|" + onServer.getString("sign") + "|" + onServer.getLong("birthdate"));
		UserInfo row = dao(UserInfo.class).queryForId(me);
		assertEquals("新名|13900001111|说走就走|" + birth + "|杭州", row.nickname + "|" + row.mobile + "|" + row.sign + "|"
				+ row.birthdate + "|" + row.city);

		details.finish();
		Activity again = open(new Intent(app(), PersonDetailsActivity_.class));
		assertEquals("新名|13900001111|说走就走|1990-03-05|杭州|女", text(again, R.id.nicknameV) + "|" + text(again, R.id.mobileV)
				+ "|" + text(again, R.id.signV) + "|" + text(again, R.id.birthV) + "|" + text(again, R.id.cityV) + "|"
				+ text(again, R.id.genderV));
		// Pausing and resuming the main screen makes the me tab show the edited name and sign.
		mainC.pause().resume();
		assertEquals("新名", ((TextView) center.findViewById(R.id.nicknameV)).getText().toString());
		assertEquals("说走就走", ((TextView) center.findViewById(R.id.signV)).getText().toString());
	}

	/** J19: a photographed avatar goes through the crop screen to the server; an identity photo puts it under review. */
	@Test
	public void croppedAvatarIsUploadedAndIdentityPhotoPutsTheProfileUnderReview() throws Exception {
		int me = signIn("阿影");
		// Registers Media under the MediaStore authority so the capture and pick flows can resolve
		// media URIs.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		startMain();
		waitFor(() -> "阿影".equals(dao(UserInfo.class).queryForId(me).nickname));
		ActivityController<PersonDetailsActivity_> detailsC = Robolectric.buildActivity(PersonDetailsActivity_.class).setup();
		PersonDetailsActivity_ details = detailsC.get();
		assertEquals("未认证", text(details, R.id.identityV));

		details.findViewById(R.id.iconV).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Item 0 asks the camera for a photo. The test writes a 200x150 PNG to the requested
		// output path and returns RESULT_OK with no data.
		IntentForResult camera = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(output.getPath()).toPath(), picture("png", 200, 150));
		shadowOf(details).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The photo then goes to CropImageActivity_. Its OK button finishes it, and its result is
		// handed back by hand.
		IntentForResult crop = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(CropImageActivity_.class.getName(), crop.intent.getComponent().getClassName());
		Activity cropper = open(crop.intent);
		cropper.findViewById(R.id.okBtn).performClick();
		waitFor(cropper::isFinishing);
		shadowOf(details).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		// The upload is done when the server's avatar ends in .png and the local row holds the
		// same name.
		waitFor(() -> server.user(me).getString("avatar").endsWith(".png")
				&& server.user(me).getString("avatar").equals(dao(UserInfo.class).queryForId(me).avatar));

		details.findViewById(R.id.identityLine).performClick();
		Intent verifyIntent = nextStarted(details);
		assertEquals(VerifyIdentityActivity_.class.getName(), verifyIntent.getComponent().getClassName());
		// The details screen is stopped while verifying so it can be restarted afterwards, as when
		// returning to it.
		detailsC.pause().stop();
		Activity verify = open(verifyIntent);
		menu(verify, R.id.menuPub);
		// Publishing before a photo was chosen only shows a toast.
		assertEquals("请先上传手持证件照片", ShadowToast.getTextOfLatestToast());
		verify.findViewById(R.id.myImg).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(verify).getNextStartedActivityForResult();
		// Item 1 picks from the gallery. The content URI is served by a stream registered on the
		// shadow resolver.
		Uri photo = Uri.parse("content://media/external/images/media/31");
		shadowOf(app().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(picture("png", 200, 150)));
		shadowOf(verify).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		failsOffline("uploadIdentity", verify, () -> menu(verify, R.id.menuPub), "提交失败，请重试");
		menu(verify, R.id.menuPub);
		// Success sets the server identity to 审核中 and shows a dialog whose confirm finishes the
		// screen.
		waitFor(() -> "审核中".equals(server.user(me).getString("identity")) && dialog("恭喜您，证件照提交成功，我们会在2-3个工作日内为您审核。") != null);
		assertTrue(server.user(me).has("identityUpload"));
		press(dialog("恭喜您，证件照提交成功，我们会在2-3个工作日内为您审核。"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(verify.isFinishing());
		// Restarting the details screen shows the new identity state, which the local row now
		// holds too.
		detailsC.restart().resume();
		assertEquals("审核中", text(details, R.id.identityV));
		assertEquals("审核中", dao(UserInfo.class).queryForId(me).identity);
	}

	/** J20: an empty job is refused; the submitted entries are saved and loaded on the next visit. */
	@Test
	public void localGuideIdentityIsSubmittedAndLoadedAgain() throws Exception {
		int me = signIn("地陪张");
		String mobile = server.user(me).getString("mobile");
		Activity form = open(new Intent(app(), LocalIdentityActivity_.class));
		// The mobile field is prefilled from the server's user.
		assertEquals(mobile, text(form, R.id.mobileV));
		form.findViewById(R.id.submit).performClick();
		// An empty job is caught on the screen itself; a single space passes that check and the
		// server refuses it.
		assertEquals("不能为空", ((EditText) form.findViewById(R.id.jobV)).getError().toString());
		submitRefused((EditText) form.findViewById(R.id.jobV), "job", form.findViewById(R.id.submit)::performClick);

		((EditText) form.findViewById(R.id.jobV)).setText("导游");
		((EditText) form.findViewById(R.id.commentV)).setText("熟悉西湖周边");
		failsOffline("submitMyLocalIdentity", form, form.findViewById(R.id.submit)::performClick, "提交失败，请重试");
		form.findViewById(R.id.submit).performClick();
		// The money field keeps its default of 0 when left untouched.
		assertEquals("0", text(form, R.id.moneyV));
		waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject saved = call("getMyLocalIdentity", "userId", "" + me).getJSONObject("data");
		assertEquals("导游|熟悉西湖周边|0|" + mobile, saved.getString("job") + "|" + saved.getString("comment") + "|"
				+ saved.getInt("money") + "|" + saved.getString("mobile"));

		// Values changed on the server directly are loaded into the form on the next visit.
		call("submitMyLocalIdentity", "userId", "" + me, "job", "摄影师", "comment", "会拍照", "money", "200", "mobile", "13800002222");
		Activity again = open(new Intent(app(), LocalIdentityActivity_.class));
		waitFor(() -> text(again, R.id.jobV).equals("摄影师"));
		assertEquals("会拍照|200|13800002222", text(again, R.id.commentV) + "|" + text(again, R.id.moneyV) + "|"
				+ text(again, R.id.mobileV));
	}

	/** J21: my travels, journals and friends list what the server holds, or the empty view; a friend's row offers a message. */
	@Test
	public void myListsShowWhatTheServerHoldsOrTheEmptyView() throws Exception {
		int me = signIn("老周");
		int friend = newUser("阿秋", "上海", 2).getInt("userId");
		call("addFriend", "userId", "" + me, "friendId", "" + friend);
		call("pubTravelInfo", "userId", "" + me, "fromCity", "上海", "toCity", "黄山", "startDate", "2030年05月01日",
				"travelWay", "自驾", "payWay", "AA", "days", "3", "findAges", "不限", "findNum", "2");

		Activity travels = open(new Intent(app(), MyTravelListActivity_.class));
		ListView travelList = (ListView) travels.findViewById(R.id.travelListV);
		waitFor(() -> travelList.getAdapter() != null);
		assertEquals(1, travelList.getAdapter().getCount());
		assertTrue(screenText(travels.getWindow().getDecorView()).contains("从上海到黄山"));
		// With one travel the empty view is hidden.
		assertEquals(View.GONE, travels.findViewById(R.id.emptyV).getVisibility());

		Activity journals = open(new Intent(app(), MyJournalListActivity_.class));
		// With no journals the empty view shows. After pubJournal, a new screen lists the journal
		// and hides it.
		waitFor(() -> journals.findViewById(R.id.emptyV).getVisibility() == View.VISIBLE);
		call("pubJournal", "userId", "" + me, "text", "黄山看日出", "city", "上海");
		Activity journals2 = open(new Intent(app(), MyJournalListActivity_.class));
		ListView journalList = (ListView) journals2.findViewById(R.id.listV);
		waitFor(() -> journalList.getAdapter() != null);
		assertEquals(View.GONE, journals2.findViewById(R.id.emptyV).getVisibility());
		assertTrue(screenText(journals2.getWindow().getDecorView()).contains("黄山看日出"));

		Activity friends = open(new Intent(app(), MyFriendsActivity_.class));
		ListView friendList = (ListView) friends.findViewById(R.id.listV);
		waitFor(() -> friendList.getAdapter() != null);
		// A friend row shows no distance, so rows() prints only the name and gender.
		assertEquals("阿秋♀|", rows(friendList, 1));
		assertEquals(View.GONE, friendList.getChildAt(0).findViewById(R.id.distanceV).getVisibility());
		friendList.performItemClick(friendList.getChildAt(0), 0, 0);
		Intent profile = nextStarted(friends);
		// The friend flag hides the greeting button and turns the add button into 发送消息, which
		// opens the chat.
		assertTrue(profile.getBooleanExtra("isFriend", false));
		Activity summary = open(profile);
		assertEquals(View.GONE, summary.findViewById(R.id.sayHi).getVisibility());
		assertEquals("发送消息", text(summary, R.id.addFriend));
		summary.findViewById(R.id.addFriend).performClick();
		Intent chat = nextStarted(summary);
		assertEquals(SingleConvListActivity_.class.getName(), chat.getComponent().getClassName());
		assertEquals(friend, chat.getIntExtra("userId", 0));
		assertEquals("阿秋", chat.getStringExtra("nickname"));
		// the first message from there starts a conversation under her name
		Activity talk = open(chat);
		((EditText) talk.findViewById(R.id.inputV)).setText("在吗");
		// Sending the first message creates a conversation titled with her nickname.
		talk.findViewById(R.id.send).performClick();
		assertEquals("阿秋", dao(ConversationItem.class).queryForEq("refId", friend).get(0).title);
	}

	/** J22: a profile by id shows the user and the last gallery pictures; say hi (once per 30 s), add friend, report. */
	@Test
	public void profileByIdGreetsOnceAddsFriendAndReports() throws Exception {
		int me = signIn("阿木");
		int other = newUser("小红", "成都", 2).getInt("userId");
		call("profileUpdate", "userId", "" + other, "sign", "爱吃火锅", "birthdate", "1995-06-01");
		byte[] png = picture("png", 200, 150);
		postPictures("pubJournal", "png", new byte[][] { png, png }, "userId", "" + other, "text", "宽窄巷子");
		Activity summary = open(new Intent(app(), PersonInfoSummaryActivity_.class).putExtra("userId", other));
		// Two pictures fill img3 and img4, while img1 and img2 stay hidden.
		waitFor(() -> text(summary, R.id.nameV).length() > 0 && summary.findViewById(R.id.img3).getVisibility() == View.VISIBLE);
		assertEquals("小红|女|1995-06-01|成都|未认证|爱吃火锅", text(summary, R.id.nameV) + "|" + text(summary, R.id.genderV) + "|"
				+ text(summary, R.id.birthV) + "|" + text(summary, R.id.cityV) + "|" + text(summary, R.id.identityV) + "|"
				+ text(summary, R.id.signV));
		assertEquals(View.GONE, summary.findViewById(R.id.img1).getVisibility());
		assertEquals(View.GONE, summary.findViewById(R.id.img2).getVisibility());
		assertEquals(View.VISIBLE, summary.findViewById(R.id.img4).getVisibility());

		summary.findViewById(R.id.sayHi).performClick();
		waitFor(() -> "招呼已经发出，请等待对方回应".equals(ShadowToast.getTextOfLatestToast()));
		String greeting = "\"from\":" + me + ",\"to\":" + other;
		// count() finds the greeting's from/to pair once in the message records.
		assertEquals(1, count(server.records("message").toString(), greeting));
		Message sent = dao(Message.class).queryForEq("friendId", other).get(0);
		// The greeting is stored locally with status 1 and her nickname, and one conversation is
		// created.
		assertEquals("Hi,你好啊！|1|小红", sent.text + "|" + sent.status + "|" + sent.nickname);
		assertEquals(1, dao(ConversationItem.class).queryForEq("refId", other).size());
		// A second greeting right away is refused by a toast, and no message is stored.
		summary.findViewById(R.id.sayHi).performClick();
		assertEquals("操作过于频繁，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertEquals(1, dao(Message.class).queryForEq("friendId", other).size());

		summary.findViewById(R.id.addFriend).performClick();
		waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(call("getMyFriends", "userId", "" + me).toString().contains("\"friendId\":" + other));
		// Adding her as a friend sends no further greeting.
		assertEquals(1, count(server.records("message").toString(), greeting));

		summary.findViewById(R.id.report).performClick();
		Intent reportIntent = nextStarted(summary);
		assertEquals(ReportActivity_.class.getName(), reportIntent.getComponent().getClassName());
		Activity report = open(reportIntent);
		int reports = server.records("report").length();
		// With empty text the report screen stays open. A blank text is refused by the server, an
		// offline try fails, and then the report is filed.
		menu(report, R.id.menuFinish);
		assertFalse(report.isFinishing());
		submitRefused((EditText) report.findViewById(R.id.inputV), "text", () -> menu(report, R.id.menuFinish));
		((EditText) report.findViewById(R.id.inputV)).setText("发广告");
		failsOffline("reportUser", report, () -> menu(report, R.id.menuFinish), "提交失败，请重试");
		menu(report, R.id.menuFinish);
		waitFor(report::isFinishing);
		JSONObject filed = server.records("report").getJSONObject(reports);
		assertEquals(me + "|" + other + "|发广告", filed.getInt("userId") + "|" + filed.getInt("targetUserId") + "|"
				+ filed.getString("text"));

		// A summary opened with the own user JSON finishes itself and opens PersonDetailsActivity_
		// instead.
		Activity own = open(new Intent(app(), PersonInfoSummaryActivity_.class)
				.putExtra("userJson", call("getUserInfo", "profileId", "" + me).getJSONObject("data").toString()));
		assertTrue(own.isFinishing());
		assertEquals(PersonDetailsActivity_.class.getName(), nextStarted(own).getComponent().getClassName());
	}

	/** J23: empty feedback is refused; text and contact reach the server. */
	@Test
	public void feedbackReachesTheServerAndEmptyTextIsRefused() throws Exception {
		int me = signIn("热心人");
		Activity feedback = open(new Intent(app(), FeedbackActivity_.class));
		int before = server.records("feedback").length();
		menu(feedback, R.id.menuPub);
		// Empty feedback is caught on the screen with an error on the input.
		assertEquals("请填写意见", ((EditText) feedback.findViewById(R.id.inputV)).getError().toString());
		submitRefused((EditText) feedback.findViewById(R.id.inputV), "text", () -> menu(feedback, R.id.menuPub));
		((EditText) feedback.findViewById(R.id.inputV)).setText("希望增加夜间模式");
		((EditText) feedback.findViewById(R.id.contactV)).setText("qq 12345");
		failsOffline("submitFeedback", feedback, () -> menu(feedback, R.id.menuPub), "提交失败，请重试");
		menu(feedback, R.id.menuPub);
		String thanks = "反馈已经收到，感谢您的宝贵意见!";
		// Success shows a thanks dialog and adds exactly one record. Confirming the dialog
		// finishes the screen.
		waitFor(() -> dialog(thanks) != null);
		assertEquals(before + 1, server.records("feedback").length());
		JSONObject got = server.records("feedback").getJSONObject(before);
		assertEquals(me + "|希望增加夜间模式|qq 12345", got.getInt("userId") + "|" + got.getString("text") + "|"
				+ got.getString("contact"));
		press(dialog(thanks), DialogInterface.BUTTON_POSITIVE);
		assertTrue(feedback.isFinishing());
	}

	// --- helpers ---

	/** Signs in (see signIn) as a new user of Shanghai; returns the user's id. */
	private static int signIn(String nickname) throws Exception {
		return signIn(nickname, "上海").getInt("userId");
	}

	/** Edits one profile line through EditFieldActivity and waits until the server holds the value. */
	private static void edit(Activity details, int line, String field, String old, String value) throws Exception {
		details.findViewById(line).performClick();
		// The line starts EditFieldActivity_ for a result, passing the field name and the current
		// value as extras.
		IntentForResult req = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(EditFieldActivity_.class.getName(), req.intent.getComponent().getClassName());
		assertEquals(field, req.intent.getStringExtra("field"));
		assertEquals(old, req.intent.getStringExtra("value"));
		Activity editor = open(req.intent);
		assertEquals(field, editor.getTitle().toString());
		((EditText) editor.findViewById(R.id.inputV)).setText(value);
		menu(editor, R.id.menuPub);
		assertTrue(editor.isFinishing());
		// The editor's result code and intent are handed back to the details screen by hand.
		shadowOf(details).receiveResult(req.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		int me = PreferencesUtil.getUserId();
		// Passes once any key of the server's user holds exactly this string value.
		waitFor(() -> server.user(me).toString().contains(":\"" + value + "\""));
	}

	/** Submits a text of a space alone, which the server refuses: its reason is shown and the loading dialog goes. */
	private static void submitRefused(EditText input, String field, Runnable submit) throws Exception {
		input.setText(" ");
		submit.run();
		// The expected toast is 请填写 followed by the field key, e.g. 请填写job.
		waitFor(() -> ("请填写" + field).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Name and distance of the first n rows, each followed by "|". */
	private static String rows(ListView list, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			View row = list.getAdapter().getView(i, null, list);
			sb.append(((TextView) row.findViewById(R.id.nameV)).getText()).append('|');
			TextView distance = (TextView) row.findViewById(R.id.distanceV);
			// A hidden distance is skipped, e.g. a friend row yields only "阿秋♀|".
			if (distance.getVisibility() == View.VISIBLE)
				sb.append(distance.getText()).append('|');
		}
		return sb.toString();
	}

	private static int count(String s, String part) {
		// Limit -1 keeps trailing empty pieces, so pieces minus one is the number of occurrences:
		// "a,b," split on "," gives 3 pieces, so 2. Pattern.quote makes the part match literally.
		return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** The latest shown dialog if it carries that message, else null. */
	private static AlertDialog dialog(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a missing message into "null", so a dialog without a message never
		// matches.
		return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage())) ? d : null;
	}
}
