/*
 * Lists stored conversations, newest first by "indate", through ORMLite DAOs that
 * AndroidAnnotations injects. The list reloads on every resume and on each
 * "com.dorriro.travelsns.recmsg" broadcast while the screen is in front, because the receiver is
 * registered in onResume and removed in onPause. A tap marks a conversation read and opens the
 * chat or system-message screen. A long press asks before deleting the conversation, and deleting
 * a chat also removes that friend's stored messages.
 */
package com.dorriro.travelsns.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.dorriro.travelsns.adapter.ConversationAdapter;
import com.dorriro.travelsns.db.ConversationItem;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.Message;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.utils.PreferencesUtil;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OrmLiteDao;

@EActivity
public class ConversationListActivity extends SherlockListActivity implements
		AdapterView.OnItemLongClickListener {
	List<ConversationItem> array;
	ConversationAdapter adapter;
	@OrmLiteDao(helper = DataHelper.class, model = ConversationItem.class)
	RuntimeExceptionDao<ConversationItem, Integer> conversationItemDao;
	@OrmLiteDao(helper = DataHelper.class, model = UserInfo.class)
	RuntimeExceptionDao<UserInfo, Integer> userInfoDao;
	@OrmLiteDao(helper = DataHelper.class, model = Message.class)
	RuntimeExceptionDao<Message, Integer> messageDao;

	/**
	 * If the query throws, array keeps its earlier value and the adapter receives it again.
	 */
	BroadcastReceiver msgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				array = conversationItemDao.queryBuilder()
						.orderBy("indate", false).query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			adapter.setData(array);
		}

	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("消息列表");
		// The adapter gets the record of the user whose id is kept in preferences.
		adapter = new ConversationAdapter(this,
				userInfoDao.queryForId(PreferencesUtil.getUserId()));
		setListAdapter(adapter);
		getListView().setOnItemLongClickListener(this);
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(msgReceiver, new IntentFilter(
				"com.dorriro.travelsns.recmsg"));
		try {
			array = conversationItemDao.queryBuilder()
					.orderBy("indate", false).query();
			adapter.setData(array);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(msgReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		ConversationItem item = adapter.getItem(position);
		// The read flag is set on the displayed item before saving, so the row refreshes without a
		// requery.
		item.isRead = true;
		adapter.notifyDataSetChanged();
		conversationItemDao.update(item);
		Intent intent;

		// Only type "chat" opens the one-to-one chat; every other type opens the system message
		// list, and both get the same extras.
		if ("chat".equals(item.type)) {
			intent = new Intent(this, SingleConvListActivity_.class);
		} else {
			intent = new Intent(this, SystemMsgListActivity_.class);
		}
		intent.putExtra("userId", item.refId);
		intent.putExtra("nickname", item.title);
		intent.putExtra("avatar", item.icon);
		intent.putExtra("conversationId", item.id);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			int position, long arg3) {
		final ConversationItem item = adapter.getItem(position);
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("您确认要删除这个会话吗?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteConversation(item);
							}
						}).setNegativeButton("取消", null).create().show();
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	private void deleteConversation(ConversationItem item) {
		// The conversation row is deleted first; for a chat, every Message whose friendId equals
		// refId is deleted after it.
		conversationItemDao.delete(item);
		if ("chat".equals(item.type)) {
			DeleteBuilder<Message, Integer> builder = messageDao
					.deleteBuilder();
			try {
				builder.where().eq("friendId", item.refId);
				builder.delete();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// The in-memory list is trimmed instead of queried again.
		array.remove(item);
		adapter.notifyDataSetChanged();
	}
}
