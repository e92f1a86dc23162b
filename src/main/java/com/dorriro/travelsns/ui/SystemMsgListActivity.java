/*
 * Lists the system messages stored under one sender id and opens the screen each tapped message
 * points to. As in the chat screen, the conversation is marked read on open and on each matching
 * broadcast, and the sender id is published through GlobalVar while the screen is in front. There
 * is no sending, and no conversation row is ever created here.
 */
package com.dorriro.travelsns.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.adapter.SysMsgAdapter;
import com.dorriro.travelsns.db.ConversationItem;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.Message;
import com.dorriro.travelsns.jpush.MyReceiver;
import com.dorriro.travelsns.utils.GlobalVar;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_sys_msg)
public class SystemMsgListActivity extends BaseActivity {
	@Extra
	public int userId;
	@Extra
	public int conversationId;
	@Extra
	public String nickname;

	@ViewById
	ListView mListV;
	
	@OrmLiteDao(helper = DataHelper.class, model = ConversationItem.class)
	RuntimeExceptionDao<ConversationItem, Integer> conversationItemDao;
	
	@OrmLiteDao(helper = DataHelper.class, model = Message.class)
	RuntimeExceptionDao<Message, Integer> messageDao;
	
	SysMsgAdapter adapter;
	
	ConversationItem conversation;
	
	BroadcastReceiver msgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int msgId = intent.getIntExtra("msgId", 0);
			int fromUser = intent.getIntExtra("userId", 0);
			// Only broadcasts whose "userId" extra matches this screen's sender are shown; the
			// message itself is read back by id.
			if (userId == fromUser) {
				Message msg = messageDao.queryForId(msgId);
				adapter.addData(msg);
				
				// As in init, a conversation id without a row marks nothing read.
				ConversationItem item  = conversationItemDao.queryForId(conversationId);
				if (item != null) {
					item.isRead = true;
					item.unreadNum = 0;
					conversationItemDao.update(item);
				}
			}
		}

	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(nickname);
    }
    
    @OptionsItem
    public void homeSelected() {
    	finish();
    }

    @AfterViews
    public void init() {
    	IntentFilter iFilter = new IntentFilter("com.dorriro.travelsns.recmsg");
		registerReceiver(msgReceiver, iFilter);
    	
		adapter = new SysMsgAdapter(this);
		
		// The conversation is looked up only by the id passed in; there is no search by sender as
		// in the chat screen.
		conversation = conversationItemDao.queryForId(conversationId);
		
		if (conversation != null) {
			conversation.isRead = true;
			conversation.unreadNum = 0;
			conversationItemDao.update(conversation);
		}
				
		try {
			// Messages come oldest first, so the newest ends up at the bottom of the list.
			List<Message> data = messageDao.queryBuilder().orderBy("indate", true)
					.where().eq("friendId", userId).query();
			if (data != null) {
				adapter.setData(data);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		mListV.setAdapter(adapter);
		// Jumps to the last item so the newest message is in view on open.
		mListV.setSelection(mListV.getCount() - 1);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(msgReceiver);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	GlobalVar.curConvUserId = userId;
    }
    
	@Override
	public void onPause() {
		super.onPause();
		GlobalVar.curConvUserId = 0;
	}
    
	@ItemClick
	public void mListVItemClicked(Message msg) {
		// type 1: travel info, type 3: jump to the action named in url
		if (msg.type == MyReceiver.TYPE_TRAVEL_INFO) {
			Intent intent = new Intent(this, TravelInfoActivity_.class);
			// extraVal holds the travel id as text and is parsed to an int for the id extra.
			intent.putExtra("id", Integer.valueOf(msg.extraVal));
			startActivity(intent);
		} else if (msg.type == MyReceiver.TYPE_INTENT_ACTION) {
			// The message url is used as the intent action, and setPackage limits the match to
			// this app's own components. For the meet action extraVal goes through as the userIds
			// string, for personInfo it is parsed to an int userId, and any other action gets no
			// extra; other message types do nothing on tap.
			Intent intent = new Intent(msg.url);
			intent.setPackage(getPackageName());
			if ("com.dorriro.travelsns.meet".equals(msg.url)) {
				intent.putExtra("userIds", msg.extraVal);
			} else if ("com.dorriro.travelsns.personInfo".equals(msg.url)) {
				intent.putExtra("userId", Integer.valueOf(msg.extraVal));
			}
			startActivity(intent);
		}
	}

}
