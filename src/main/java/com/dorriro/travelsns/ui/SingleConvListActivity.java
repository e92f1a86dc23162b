/*
 * Runs a one-to-one chat screen over the local database. init registers the new-message receiver,
 * loads this friend's messages into the adapter, and marks the matching conversation row read. It
 * then asks the server for the friend's current profile so stale avatar and nickname columns can
 * be rewritten. send stores each outgoing message and its conversation before posting it, and sets
 * the message's status once the server answers. init, send and the receiver share userId,
 * conversationId and conversation, and conversationId changes once a conversation row is found or
 * created.
 */
package com.dorriro.travelsns.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.adapter.SingleConvAdapter;
import com.dorriro.travelsns.db.ConversationItem;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.Message;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.utils.GlobalVar;
import com.dorriro.travelsns.utils.LogX;
import com.dorriro.travelsns.utils.PreferencesUtil;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat with one user. Messages are read locally by friendId, oldest first, and new ones arrive
 * through the "com.dorriro.travelsns.recmsg" broadcast.
 */
@EActivity(R.layout.single_conversation_list)
public class SingleConvListActivity extends BaseActivity {
	/**
	 * Friend's user id: it selects messages by friendId, filters broadcasts, and is the target of
	 * the getUserInfo and sendMessage requests.
	 */
	@Extra
	public int userId;
	/**
	 * Conversation row id from the caller; 0 makes init search for the conversation by friend
	 * instead. It is overwritten whenever a conversation is found or created.
	 */
	@Extra
	public int conversationId;
	@Extra
	public String nickname;

	@ViewById
	ListView listV;
	
	@ViewById
	EditText inputV;
	
	@OrmLiteDao(helper = DataHelper.class, model = ConversationItem.class)
	RuntimeExceptionDao<ConversationItem, Integer> conversationItemDao;
	
	@OrmLiteDao(helper = DataHelper.class, model = Message.class)
	RuntimeExceptionDao<Message, Integer> messageDao;
	
	@OrmLiteDao(helper = DataHelper.class, model = UserInfo.class)
	RuntimeExceptionDao<UserInfo, Integer> userInfoDao;
	
	SingleConvAdapter adapter;
	
	/**
	 * This friend's conversation row, or null until init finds one or send or the receiver
	 * supplies one.
	 */
	ConversationItem conversation;
	
	/**
	 * Handles each new-message broadcast; its "userId" extra must equal this screen's friend, so
	 * messages from anyone else are ignored.
	 */
	BroadcastReceiver msgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int msgId = intent.getIntExtra("msgId", 0);
			int fromUser = intent.getIntExtra("userId", 0);
			if (userId == fromUser) {
				// The broadcast carries only the message id, so the message is read back from the
				// database before it is added.
				Message msg = messageDao.queryForId(msgId);
				adapter.addData(msg);
				
				// Opened before any message (from a profile or a travel plan), or its conversation
				// deleted since: the push has just created the conversation; it is taken as read,
				// as init takes an existing one.
				if (conversation == null || conversationItemDao.queryForId(conversationId) == null) {
					conversation = conversationItemDao.queryForEq("refId", userId).get(0);
					conversation.isRead = true;
					conversation.unreadNum = 0;
					conversationId = conversation.id;
				}
				// After the branch conversationId names a row, which is re-read and saved as read;
				// the fields set on conversation above only change the in-memory copy.
				ConversationItem item  = conversationItemDao.queryForId(conversationId);
				item.isRead = true;
				item.unreadNum = 0;
				conversationItemDao.update(item);
			}
		}

	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The title comes from the nickname extra; a later profile refresh does not change it.
		setTitle(nickname);
		
		LogX.print("==onCreate!");
    }
    
    @OptionsItem
    public void homeSelected() {
    	LogX.print("finish!");
    	finish();
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The item has an empty title and a person icon; its menuRefresh id routes taps to
		// menuRefresh.
		menu.add(Menu.NONE, R.id.menuRefresh, Menu.NONE, "")
				.setIcon(R.drawable.person)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@OptionsItem
	public void menuRefresh() {
		// Fetches the friend's profile and opens the summary screen with the profile JSON, plus
		// flags marking the user as a friend and the screen as opened from a chat.
		showLoading();
		RequestParams rParam = new RequestParams();
		rParam.put("profileId", "" + userId);

		RequestFactory.post("getUserInfo.do", rParam,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject json) {
						try {
							// Loading is hidden before parsing, so a reply without a data object
							// still clears it; the JSONException is then caught and no screen
							// opens.
							hideLoading();
							String data = json.getJSONObject("data").toString();
							Intent intent = new Intent(SingleConvListActivity.this,
									PersonInfoSummaryActivity_.class);
							intent.putExtra("userJson", data);
							intent.putExtra("isFriend", true);
							intent.putExtra("isFromTalk", true);
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					protected void handleFailureMessage(Throwable error, String content) {
						super.handleFailureMessage(error, content);
						onReqFail(content);
					}
				});
	}
    @AfterViews
    public void init() {
    	IntentFilter iFilter = new IntentFilter("com.dorriro.travelsns.recmsg");
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(msgReceiver, iFilter);
    	
		adapter = new SingleConvAdapter(this);
		
		// Own profile is read locally by the stored user id, so the adapter can draw the user's
		// own messages.
		UserInfo myInfo = userInfoDao.queryForId(PreferencesUtil.getUserId());
		adapter.setMyInfo(myInfo);
		
    	listV.setAdapter(adapter);
    	
    	// With id 0, the first conversation of type chat whose refId is the friend is used; a
    	// SQLException leaves conversation null.
    	if (conversationId == 0) {
	    	try {
				conversation = conversationItemDao.queryBuilder()
						.where().eq("type", "chat").and().eq("refId", userId)
						.queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
    	} else {
    		conversation = conversationItemDao.queryForId(conversationId);
    	}
    	
    	if (conversation != null) {
    		conversation.isRead = true;
    		conversation.unreadNum = 0;
    		conversationItemDao.update(conversation);
    		// Keeps conversationId in step with the row found, so the receiver re-reads the same
    		// row.
    		conversationId = conversation.id;
		}
    	try {
			List<Message> data = messageDao.queryBuilder().orderBy("indate", true)
					.where().eq("friendId", userId).query();
			// Profile refresh runs only when at least one message exists, since the old avatar and
			// nickname are taken from index 0, the oldest message in this ascending list.
			if (data != null && data.size() > 0) {
				adapter.setData(data);
				
				final String oldAvatar = data.get(0).avatar;
				final String oldName = data.get(0).nickname;
				
				RequestParams rParam = new RequestParams();
				rParam.put("profileId", "" + userId);
		
				RequestFactory.post("getUserInfo.do", rParam,
						new JsonHttpResponseHandler() {
		
							@Override
							public void onSuccess(JSONObject json) {
								try {
									JSONObject data = json.getJSONObject("data");
									LogX.print("userInfo=" + data.toString());
									
									try {
										boolean shouldUpdate = false;
										
										UpdateBuilder<Message, Integer> uBuilder = messageDao.updateBuilder();
										// Server values are compared with the oldest message's:
										// for example, an unchanged avatar with a new nickname
										// rewrites only the nickname column of all this friend's
										// messages.
										if (!data.getString("avatar").equals(oldAvatar)) {
											
											uBuilder.updateColumnValue("avatar", data.getString("avatar"));
											shouldUpdate = true;
										}
										
										if (!data.getString("nickname").equals(oldName)) {
											uBuilder.updateColumnValue("nickname", data.getString("nickname"));
											shouldUpdate = true;
										}
										if (shouldUpdate) {
											uBuilder.where().eq("friendId", userId);
											uBuilder.update();
											
											// Reloaded in the same order so the adapter shows the
											// new avatar and name.
											List<Message> data2 = messageDao.queryBuilder().orderBy("indate", true)
													.where().eq("friendId", userId).query();
											adapter.setData(data2);
											
											// Whenever either value changed, the conversation row
											// gets both icon and title from the server.
											UpdateBuilder<ConversationItem, Integer> uBuilder2 = conversationItemDao.updateBuilder();
											uBuilder2.updateColumnValue("icon", data.getString("avatar"));
											uBuilder2.updateColumnValue("title", data.getString("nickname"));
			
											uBuilder2.where().eq("id", conversationId);
											uBuilder2.update();
										}
									} catch (SQLException e) {
										e.printStackTrace();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
    	
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(msgReceiver);
    }
    
    @Click
    public void send() {
    	if (!TextUtils.isEmpty(inputV.getText())) {
    		final Message msg = new Message();
    		msg.friendId = userId;
    		msg.nickname = nickname;
    		msg.isMyMsg = true;
    		msg.text = inputV.getText().toString();
    		msg.type = 1;
    		msg.indate = new Date();
    		// The message is stored and shown before the network call, so it appears at once
    		// whatever the server replies.
    		messageDao.create(msg);
    		
    		// The first message to this friend builds a conversation row from the message, already
    		// marked read; later ones copy text and time into the existing row.
    		if (conversation == null) {
    			conversation = Message.toConversation(msg);
    			conversation.isRead = true;
    			conversationItemDao.create(conversation);
    			
    			conversationId = conversation.id;
    		} else {
    			conversation.text = msg.text;
    			conversation.indate = msg.indate;
    			int result = conversationItemDao.update(conversation);
    			LogX.print("result==" + result);
    		}

			adapter.addData(msg);
    		
    		RequestParams rParam = new RequestParams();
    		rParam.put("targetId", "" + userId);
    		// The text is read before the field is cleared on the next line; swapping the two
    		// would send an empty text.
    		rParam.put("text", inputV.getText().toString());
    		inputV.setText(null);
    		
    		listV.setSelection(listV.getBottom());
    		
    		RequestFactory.post("sendMessage.do", rParam,
    				new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(JSONObject json) {
							
							// Status 1 is set on the in-memory message the adapter holds and on
							// its row, keyed by msg.msgId; notifyDataSetChanged redraws the list.
							msg.status = 1;
							UpdateBuilder<Message, Integer> uBuilder = messageDao.updateBuilder();
							try {
								uBuilder.updateColumnValue("status", 1);
								uBuilder.where().idEq(msg.msgId);
								uBuilder.update();
							} catch (SQLException e) {
								e.printStackTrace();
							}
							
							adapter.notifyDataSetChanged();
						} 
    					
					});
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// GlobalVar.curConvUserId holds this friend's id while the screen is in front; onPause
    	// sets it back to 0.
    	GlobalVar.curConvUserId = userId;
    }
    
	@Override
	public void onPause() {
		super.onPause();
		GlobalVar.curConvUserId = 0;
	}
}
