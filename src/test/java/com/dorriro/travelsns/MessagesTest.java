/*
 * Drives the app's messaging under Robolectric and checks what it leaves behind. Each push is sent
 * as the push library's received-message broadcast, then the main looper is idled. The tests then
 * check the stored Message and ConversationItem rows, unread counts, notifications, the app's own
 * recmsg rebroadcast, and the conversation list, chat and system-message screens. Helpers build
 * the push extras (type 1 chat from a user, type 3 system with url and pid) and set the task
 * reported as foreground. Each test calls me() first so a logged-in profile exists before any
 * push.
 */
package com.dorriro.travelsns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.dorriro.travelsns.db.ConversationItem;
import com.dorriro.travelsns.db.Message;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.ui.ConversationListActivity_;
import com.dorriro.travelsns.ui.MainActivity_;
import com.dorriro.travelsns.ui.MeetUserListActivity_;
import com.dorriro.travelsns.ui.PersonDetailsActivity_;
import com.dorriro.travelsns.ui.PersonInfoSummaryActivity_;
import com.dorriro.travelsns.ui.SingleConvListActivity_;
import com.dorriro.travelsns.ui.SystemMsgListActivity_;

/** Messages (J24-J27): pushes as the push service delivers them, the conversation list, chat and system messages. */
public class MessagesTest extends AppTestBase {

	/** Logs in; the own profile row holds the nickname, as the launch after a login leaves it. */
	private static JSONObject me(String nickname) throws Exception {
		// The nickname is written into the local UserInfo row because later checks read it, for
		// example as the own name dropped from a meet text; the row is looked up by the userId
		// that login returned.
		JSONObject user = login(nickname, "北京");
		UserInfo info = dao(UserInfo.class).queryForId(user.getInt("userId"));
		info.nickname = nickname;
		dao(UserInfo.class).update(info);
		return user;
	}

	/** The push service delivers a message: the broadcast the app's receiver is registered for. */
	private static void push(String contentType, String text, JSONObject extra) {
		// The extra goes in as its JSON text rather than as an object, alongside the content type
		// and the message text.
		Intent i = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		i.putExtra(JPushInterface.EXTRA_CONTENT_TYPE, contentType);
		i.putExtra(JPushInterface.EXTRA_MESSAGE, text);
		i.putExtra(JPushInterface.EXTRA_EXTRA, extra.toString());
		app().sendBroadcast(i);
		// Idling the main looper runs the receiver and anything it posts before the caller
		// asserts; without it, the rows, broadcasts and notifications would not exist yet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Extra for a chat push: type 1, the sender's id as from, the nickname and an empty avatar.
	 * The from object must carry a nickname key, which friend() adds.
	 */
	private static JSONObject chat(JSONObject from) throws Exception {
		return new JSONObject().put("type", 1).put("from", from.getInt("userId"))
				.put("nickname", from.getString("nickname")).put("avatar", "");
	}

	/**
	 * Extra for a system push: type 3, a fixed sender name and icon, the action url and pid. The
	 * pid is a single id for profile actions or comma-joined ids for a meet action.
	 */
	private static JSONObject system(String url, String pid) throws Exception {
		return new JSONObject().put("type", 3).put("nickname", "小途助手").put("avatar", "msg_icon.png")
				.put("url", url).put("pid", pid);
	}

	/** The host's foreground task. */
	private static void foreground(Class<?> activity) {
		// Replaces the shadow ActivityManager's task list with one task topped by the given class.
		// Each call overwrites the previous list rather than adding to it.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), activity);
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		tasks.add(task);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static JSONObject friend(String nickname) throws Exception {
		// Puts the nickname into the returned object so chat() can read it with getString.
		JSONObject f = newUser(nickname, "北京", 2);
		return f.put("nickname", nickname);
	}

	/**
	 * Builds the row fresh through the adapter with no recycled view and flattens it with
	 * screenText. Tests match its start and end, e.g. a chat row ends with the text and then the
	 * unread count, as in "你好\n1\n".
	 */
	private static String row(ListView list, int position) {
		return screenText(list.getAdapter().getView(position, null, list));
	}

	private static void tap(ListView list, int position) {
		// performItemClick needs a view, so a freshly built row serves as the clicked child.
		// Idling afterwards lets the started screen or the list update happen before the caller
		// checks.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen an implicit intent opens, as the system resolves it from the manifest. */
	private static Intent resolved(Intent implicit) {
		// MATCH_DEFAULT_ONLY keeps to activities declaring the DEFAULT category, as startActivity
		// would. A null result fails the test and names the action.
		ResolveInfo info = app().getPackageManager().resolveActivity(implicit, PackageManager.MATCH_DEFAULT_ONLY);
		assertNotNull("nothing handles " + implicit.getAction(), info);
		// The copy keeps the action and extras and gains the resolved class name, so it can be
		// opened as an explicit intent.
		return new Intent(implicit).setClassName(info.activityInfo.packageName, info.activityInfo.name);
	}

	@Test
	public void pushStoresMessageRaisesUnreadNotifiesAndBroadcasts() throws Exception {
		me("小明");
		JSONObject ann = friend("安妮");
		List<Intent> sent = new ArrayList<>();
		// Collects every broadcast of the app's recmsg action so the test can count them and read
		// their extras.
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, new IntentFilter("com.dorriro.travelsns.recmsg"));

		// the first while the app has no task, as after it was closed
		push("chat", "你好", chat(ann));
		// The second and third pushes arrive with MainActivity_ as the top of the task.
		foreground(MainActivity_.class);
		push("chat", "在吗", chat(ann));
		push("system", "有人看了你的资料", system("com.dorriro.travelsns.personInfo", "" + ann.getInt("userId")));

		// Both chat pushes from ann are stored under her id, and the first stored row is the first
		// push.
		List<Message> fromAnn = dao(Message.class).queryForEq("friendId", ann.getInt("userId"));
		assertEquals(2, fromAnn.size());
		assertEquals("你好", fromAnn.get(0).text);
		// Both chat pushes fold into one conversation, unread 2, whose text is the newer message.
		List<ConversationItem> chats = dao(ConversationItem.class).queryForEq("type", "chat");
		assertEquals(1, chats.size());
		assertEquals(2, chats.get(0).unreadNum);
		assertEquals("在吗", chats.get(0).text);
		// the welcome conversation holds two unread messages from the first start
		ConversationItem system = dao(ConversationItem.class).queryForEq("type", "system").get(0);
		// 2 welcome messages + 1 system push = 3 unread, matching three Message rows stored under
		// friendId -1.
		assertEquals(3, system.unreadNum);
		assertEquals(3, dao(Message.class).queryForEq("friendId", -1).size());

		// One rebroadcast per push. The first carries ann's id and the stored msgId; the system
		// one carries userId -1.
		assertEquals(3, sent.size());
		assertEquals(ann.getInt("userId"), sent.get(0).getIntExtra("userId", 0));
		assertEquals(fromAnn.get(0).msgId, sent.get(0).getIntExtra("msgId", 0));
		assertEquals(-1, sent.get(2).getIntExtra("userId", 0));
		// Exactly one notification remains, and it is the system push's, shown by its ticker text.
		assertEquals(1, shadowOf(notifications()).size());
		assertEquals("有人看了你的资料", shadowOf(notifications()).getAllNotifications().get(0).tickerText.toString());
	}

	@Test
	public void conversationListNewestFirstRefreshesOpensAndDeletes() throws Exception {
		me("小明");
		JSONObject ann = friend("安妮"), bob = friend("鲍勃");
		foreground(MainActivity_.class);
		// Only ann has written; bob has no conversation yet.
		push("chat", "你好", chat(ann));

		ConversationListActivity_ screen = open(new Intent(app(), ConversationListActivity_.class));
		ListView list = screen.getListView();
		// Two rows, newest first: ann's chat with 1 unread, then the system conversation ending
		// with its 2 unread welcome messages.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(row(list, 0).startsWith("安妮"));
		assertTrue(row(list, 0).endsWith("你好\n1\n"));
		assertTrue(row(list, 1).startsWith("小途助手"));
		assertTrue(row(list, 1).endsWith("2\n"));

		// A push while the list is open updates it in place. Bob's conversation becomes row 0 and
		// ann's moves to row 1.
		push("chat", "周末去爬山吗", chat(bob));
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(row(list, 0).contains("周末去爬山吗"));

		// Tapping ann's row opens her chat with her id and nickname. It also marks her
		// conversation read, so the row no longer ends with an unread count.
		tap(list, 1);
		Intent chat = nextStarted(screen);
		assertEquals(SingleConvListActivity_.class.getName(), chat.getComponent().getClassName());
		assertEquals(ann.getInt("userId"), chat.getIntExtra("userId", 0));
		assertEquals("安妮", chat.getStringExtra("nickname"));
		assertTrue(dao(ConversationItem.class).queryForEq("refId", ann.getInt("userId")).get(0).isRead);
		assertFalse(row(list, 1).endsWith("1\n"));
		// Row 2 is the system conversation, and its screen is opened with userId -1.
		tap(list, 2);
		Intent sys = nextStarted(screen);
		assertEquals(SystemMsgListActivity_.class.getName(), sys.getComponent().getClassName());
		assertEquals(-1, sys.getIntExtra("userId", 0));

		// Long-clicking ann's row and confirming removes her conversation and all her messages.
		// Bob's single message stays.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(listText(list).contains("安妮"));
		assertTrue(dao(ConversationItem.class).queryForEq("refId", ann.getInt("userId")).isEmpty());
		assertTrue(dao(Message.class).queryForEq("friendId", ann.getInt("userId")).isEmpty());
		assertEquals(1, dao(Message.class).queryForEq("friendId", bob.getInt("userId")).size());
	}

	@Test
	public void chatReceivesSendsShowsHistoryAndOpensProfile() throws Exception {
		JSONObject me = me("小明");
		JSONObject ann = friend("安妮");
		int annId = ann.getInt("userId");
		// opened from a profile or a travel plan, before any message
		ActivityController<SingleConvListActivity_> chatScreen = Robolectric.buildActivity(SingleConvListActivity_.class,
				new Intent(app(), SingleConvListActivity_.class).putExtra("userId", annId).putExtra("nickname", "安妮"))
				.setup();
		// setup() has run create, start and resume. The chat opened by id and nickname is titled
		// with the nickname and lists nothing yet.
		Activity screen = chatScreen.get();
		assertEquals("安妮", screen.getTitle().toString());
		ListView list = screen.findViewById(R.id.listV);
		assertEquals(0, list.getAdapter().getCount());

		// her message while this chat is on screen: shown here, no notification
		foreground(SingleConvListActivity_.class);
		push("chat", "你好", chat(ann));
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(row(list, 0).endsWith("你好\n"));
		assertEquals(0, shadowOf(notifications()).size());
		assertTrue(dao(ConversationItem.class).queryForEq("refId", annId).get(0).isRead);

		// The server's message record count is taken first, so the new post is found at that index
		// afterwards.
		int before = server.records("message").length();
		((EditText) screen.findViewById(R.id.inputV)).setText("你好呀");
		screen.findViewById(R.id.send).performClick();
		// Until the server answers, row 1 shows the text with a sending suffix. The wait then sees
		// the post arrive and the suffix drop.
		assertEquals("你好呀-发送中...\n", row(list, 1));
		waitFor(() -> server.records("message").length() > before && row(list, 1).equals("你好呀\n"));
		JSONObject posted = server.records("message").getJSONObject(before);
		assertEquals(me.getInt("userId"), posted.getInt("from"));
		assertEquals(annId, posted.getInt("to"));
		assertEquals("你好呀", posted.getString("text"));
		// The sent text is stored as an own message with status 1. Ann's single conversation now
		// shows it and stays read.
		Message mine = dao(Message.class).queryForEq("text", "你好呀").get(0);
		assertTrue(mine.isMyMsg);
		assertEquals(1, mine.status);
		List<ConversationItem> conversations = dao(ConversationItem.class).queryForEq("refId", annId);
		assertEquals(1, conversations.size());
		assertEquals("你好呀", conversations.get(0).text);
		assertTrue(conversations.get(0).isRead);

		// While getUserInfo is unreachable, refresh only has to close its loading dialog.
		// back.run() sits in finally so it runs even if the wait times out.
		Runnable back = unreachable("getUserInfo");
		try {
			menu(screen, R.id.menuRefresh);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			back.run();
		}
		// With the server reachable again, refresh opens ann's profile summary, built from her
		// user JSON and flagged isFromTalk.
		menu(screen, R.id.menuRefresh);
		Intent profile = waitForStarted(screen);
		assertEquals(PersonInfoSummaryActivity_.class.getName(), profile.getComponent().getClassName());
		assertEquals("安妮", new JSONObject(profile.getStringExtra("userJson")).getString("nickname"));
		assertTrue(profile.getBooleanExtra("isFromTalk", false));

		// she writes in the open chat and again after it was left: one unread; the conversation list, the history
		push("chat", "到了吗", chat(ann));
		chatScreen.pause().stop().destroy();
		foreground(MainActivity_.class);
		push("chat", "在吗", chat(ann));
		ConversationListActivity_ all = open(new Intent(app(), ConversationListActivity_.class));
		// Only the message sent after leaving the chat counts, so the row ends with 在吗 and 1
		// unread.
		assertTrue(row(all.getListView(), 0).endsWith("在吗\n1\n"));
		tap(all.getListView(), 0);
		ListView again = open(nextStarted(all)).findViewById(R.id.listV);
		// The reopened chat holds all four messages oldest first: 你好, 你好呀, 到了吗, 在吗.
		assertEquals(4, again.getAdapter().getCount());
		assertTrue(row(again, 0).endsWith("你好\n"));
		assertEquals("你好呀\n", row(again, 1));

		// her conversation deleted in a list while the chat stays open: her next message is read here
		all.onItemLongClick(null, null, 0, 0);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		push("chat", "还在吗", chat(ann));
		// Her next push still reaches the open chat, now 5 rows, and the recreated conversation is
		// stored as read.
		assertEquals(5, again.getAdapter().getCount());
		assertTrue(dao(ConversationItem.class).queryForEq("refId", annId).get(0).isRead);
	}

	@Test
	public void systemMessagesFireTheirActions() throws Exception {
		// The own nickname contains parentheses; the meet push below checks that it is still
		// removed from the text.
		me("小明(Tom)");
		JSONObject ann = friend("安妮"), bob = friend("鲍勃");
		// Only ann gets a stored position; bob never reports one.
		call("getNearbyPeople", "userId", "" + ann.getInt("userId"), "lat", "39.91", "lng", "116.40");
		foreground(MainActivity_.class);

		ConversationListActivity_ conversations = open(new Intent(app(), ConversationListActivity_.class));
		// Only the system conversation exists, so row 0 opens the system-message screen.
		tap(conversations.getListView(), 0);
		Activity screen = open(nextStarted(conversations));
		assertEquals("小途助手", screen.getTitle().toString());
		ListView list = screen.findViewById(R.id.mListV);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(row(list, 0).startsWith("Hi, 亲爱的用户你好"));
		assertTrue(row(list, 1).startsWith("恭喜您获得一张抽奖券"));

		// The first welcome message starts an implicit myprofile intent, which the manifest
		// resolves to PersonDetailsActivity_. The second welcome message starts nothing.
		tap(list, 0);
		Intent action = nextStarted(screen);
		assertEquals("com.dorriro.travelsns.myprofile", action.getAction());
		assertEquals(PersonDetailsActivity_.class.getName(), resolved(action).getComponent().getClassName());
		tap(list, 1);
		assertNull(nextStarted(screen));

		// its conversation deleted in the list while this screen stays open
		conversations.onItemLongClick(null, null, 0, 0);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		push("system", "安妮看了你的资料", system("com.dorriro.travelsns.personInfo", "" + ann.getInt("userId")));
		assertEquals(3, list.getAdapter().getCount());
		tap(list, 2);
		// The personInfo action resolves to PersonInfoSummaryActivity_, which loads the user named
		// by pid until ann's name shows.
		Activity person = open(resolved(nextStarted(screen)));
		assertEquals(PersonInfoSummaryActivity_.class, person.getClass());
		waitFor(() -> screenText(person.getWindow().getDecorView()).contains("安妮"));

		String ids = ann.getInt("userId") + "," + bob.getInt("userId");
		// The push text starts with the own nickname; the row starts with "安妮,鲍勃", so "小明(Tom),"
		// was dropped whole.
		push("system", "小明(Tom),安妮,鲍勃和你擦肩而过", system("com.dorriro.travelsns.meet", ids));
		assertTrue(row(list, 3).startsWith("安妮,鲍勃和你擦肩而过"));
		tap(list, 3);
		Intent meetIntent = resolved(nextStarted(screen));
		// The meet intent carries the pushed id list unchanged as userIds.
		assertEquals(ids, meetIntent.getStringExtra("userIds"));
		MeetUserListActivity_ meet = open(meetIntent);
		// only a user with a known position is met
		waitFor(() -> meet.getListAdapter() != null);
		ListAdapter met = meet.getListAdapter();
		assertEquals(1, met.getCount());
		View first = met.getView(0, null, meet.getListView());
		assertTrue(screenText(first).startsWith("安妮"));
	}
}
