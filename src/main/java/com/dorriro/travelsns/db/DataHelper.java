/*
 * Opens the SQLite database through ORMLite and creates all seven entity tables on first creation.
 * It then seeds provinces and cities from bundled JSON assets and adds two welcome messages from
 * the system sender. Both messages share a single "system" conversation entry. The seeding runs
 * only from onCreate, after every createTable call, because it writes into those tables. The DAO
 * fields are filled by the seeding methods themselves. onUpgrade only prints, so raising
 * DATABASE_VERSION leaves existing tables unchanged.
 */
package com.dorriro.travelsns.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.dorriro.travelsns.jpush.MyReceiver;
import com.dorriro.travelsns.utils.LogX;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataHelper extends OrmLiteSqliteOpenHelper {

	// name of the database file
	private static final String DATABASE_NAME = "TravelSNS.db";
	/**
	 * Read once, in the constructor; changing it later does not affect a helper that already
	 * exists.
	 */
	public static int DATABASE_VERSION = 1;
	/**
	 * Used by initCityData to open the bundled asset files.
	 */
	Context context;
	/**
	 * These DAO fields stay null until initCityData or insertWelcomeMsg looks them up.
	 */
	private RuntimeExceptionDao<Message, Integer> messageDao;
	private RuntimeExceptionDao<ConversationItem, Integer> conversationItemDao;
	private RuntimeExceptionDao<Province, Integer> provinceDao;
	private RuntimeExceptionDao<City, Integer> cityDao;

	public DataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {

		// The inner catch handles the checked java.sql.SQLException from createTable: one failing
		// table skips the later tables and the seeding, yet the success line is still logged. The
		// outer catch only handles Android's unchecked SQLException.
		try {
			Log.e(DataHelper.class.getName(), "开始创建数据库");
			try {
				TableUtils.createTable(connectionSource, UserInfo.class);
				TableUtils.createTable(connectionSource, Advertise.class);
				TableUtils.createTable(connectionSource, Message.class);
				TableUtils.createTable(connectionSource, ConversationItem.class);
				TableUtils.createTable(connectionSource, Province.class);
				TableUtils.createTable(connectionSource, City.class);
				TableUtils.createTable(connectionSource, JournalItem.class);
				initData();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			Log.e(DataHelper.class.getName(), "创建数据库成功");

		} catch (android.database.SQLException e) {
			Log.e(DataHelper.class.getName(), "创建数据库失败", e);
			e.printStackTrace();
		}

	}

	/**
	 * Cities are seeded first, then the welcome messages; neither step depends on the other.
	 */
	private void initData() {
		initCityData();
		insertWelcomeMsg();
	}

	// onUpgrade() - called when your application is upgraded to a new version
	// of your database
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		System.out.println("onUpgrade()...");
	}

	@Override
	public void close() {
		super.close();
	}

	/**
	 * Each asset is read fully into a string, parsed as a JSON array and inserted inside
	 * callBatchTasks. An error opening or parsing either file is printed and ends the method, so a
	 * bad city.json leaves the provinces already inserted.
	 */
	private void initCityData() {

		provinceDao = getRuntimeExceptionDao(Province.class);
		cityDao = getRuntimeExceptionDao(City.class);

		InputStream ins;
		try {

			ins = context.getAssets().open("data/province.json");

			char[] buffer = new char[1024];
			StringBuffer sb = new StringBuffer();
			BufferedReader bReader = new BufferedReader(new InputStreamReader(
					ins));
			int n;
			// read returns the number of chars it filled, so only that many are appended: a
			// 2500-char file arrives as 1024, 1024, then 452.
			while ((n = bReader.read(buffer)) != -1) {
				sb.append(buffer, 0, n);
			}
			// Closing the BufferedReader also closes the underlying asset stream.
			bReader.close();
			final JSONArray array = new JSONArray(sb.toString());

			provinceDao.callBatchTasks(new Callable<Province>() {
				@Override
				public Province call() throws Exception {
					// Every element needs the keys ProID, name, ProSort and ProRemark; getInt and
					// getString throw when a key is missing.
					for (int i = 0; i < array.length(); i++) {
						JSONObject jobj = array.getJSONObject(i);

						Province p = new Province();
						// ProID becomes the primary key, so a repeated ProID makes create fail.
						p.proId = jobj.getInt("ProID");
						p.name = jobj.getString("name");
						p.sort = jobj.getInt("ProSort");
						p.remark = jobj.getString("ProRemark");
						provinceDao.create(p);
						LogX.print("add " + p.name);
					}
					return null;
				}
			});

			// city

			ins = context.getAssets().open("data/city.json");

			buffer = new char[1024];
			sb = new StringBuffer();
			bReader = new BufferedReader(new InputStreamReader(ins));
			while ((n = bReader.read(buffer)) != -1) {
				sb.append(buffer, 0, n);
			}
			bReader.close();
			final JSONArray cityArray = new JSONArray(sb.toString());

			// Cities are keyed by CityID and point to their province by ProID.
			cityDao.callBatchTasks(new Callable<Province>() {
				@Override
				public Province call() throws Exception {
					for (int i = 0; i < cityArray.length(); i++) {
						JSONObject jobj = cityArray.getJSONObject(i);
						City city = new City();
						city.cityId = jobj.getInt("CityID");
						city.name = jobj.getString("name");
						city.sort = jobj.getInt("CitySort");
						city.proId = jobj.getInt("ProID");
						cityDao.create(city);
						LogX.print("add city=" + city.name);

					}
					return null;
				}
			});

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts two system messages. The first block creates or updates the conversation entry
	 * matched by refId and type; the second block updates that same entry.
	 */
	private void insertWelcomeMsg() {
		messageDao = getRuntimeExceptionDao(Message.class);
		conversationItemDao = getRuntimeExceptionDao(ConversationItem.class);

		// The same type value is stored on the entry and used to look it up, so both must match.
		String cType = "system";
		Message msg = new Message();
		msg.type = MyReceiver.TYPE_INTENT_ACTION;// 系统跳转链接
		msg.friendId = MyReceiver.SYSTEM_TYPE_ID;// aka system
		msg.nickname = "小途助手";
		msg.url = "com.dorriro.travelsns.myprofile";
		msg.avatar = "msg_icon.png";
		msg.text = "Hi, 亲爱的用户你好！我是小Ta助手，我会一直在你身边为您服务。先去完善您的个人信息吧，以便我为您推荐旅途中的好朋友哦。";
		msg.status = 1;// UNREAD
		msg.indate = new Date();
		// create fills in msg's generated msgId.
		messageDao.create(msg);

		ConversationItem item = new ConversationItem();
		item.type = cType;
		item.refId = msg.friendId;
		item.icon = msg.avatar;
		item.indate = msg.indate;
		item.title = msg.nickname;
		item.text = msg.text;

		try {
			// On a fresh database this finds nothing, so a new entry starts with unreadNum 1 and
			// isRead false.
			List<ConversationItem> list = conversationItemDao.queryBuilder()
					.where().eq("refId", msg.friendId).and().eq("type", cType)
					.query();
			if (list.size() == 0) {
				item.unreadNum = 1;
				conversationItemDao.create(item);
			} else {
				// Only the first match is updated if several entries share this refId and type.
				ConversationItem oldItem = list.get(0);
				oldItem.isRead = false;
				oldItem.title = item.title;
				oldItem.text = item.text;
				oldItem.indate = item.indate;
				oldItem.unreadNum++;
				conversationItemDao.update(oldItem);
			}

		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// reward info
		Message rewardMsg = new Message();
		rewardMsg.type = MyReceiver.TYPE_PLAIN_TEXT;// 幸运大抽奖
		rewardMsg.friendId = MyReceiver.SYSTEM_TYPE_ID;// aka system
		rewardMsg.nickname = "小途助手";
		rewardMsg.avatar = "msg_icon.png";
		rewardMsg.text = "恭喜您获得一张抽奖券，马尔代夫双人游，云南大理丽江5日游，iphone6等你来拿。 点击首页底部幸运大抽奖菜单参与，快去试试运气吧。";
		rewardMsg.status = 1;// UNREAD
		rewardMsg.indate = new Date();

		messageDao.create(rewardMsg);

		// This item only carries values to copy onto the existing entry; it is never inserted.
		item = new ConversationItem();
		item.type = cType;
		item.refId = rewardMsg.friendId;
		item.icon = rewardMsg.avatar;
		item.indate = rewardMsg.indate;
		item.title = rewardMsg.nickname;
		item.text = rewardMsg.text;
		try {
			// Relies on the entry from the first block: an empty result makes get(0) throw
			// IndexOutOfBoundsException, which neither catch handles.
			ConversationItem oldItem = conversationItemDao.queryBuilder()
					.where().eq("refId", rewardMsg.friendId).and().eq("type", cType)
					.query().get(0);
			oldItem.isRead = false;
			oldItem.title = item.title;
			oldItem.text = item.text;
			oldItem.indate = item.indate;
			// After both messages on a fresh database, unreadNum goes from 1 to 2.
			oldItem.unreadNum++;
			conversationItemDao.update(oldItem);

		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
