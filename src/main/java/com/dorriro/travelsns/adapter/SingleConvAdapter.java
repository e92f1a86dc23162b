/*
 * Shows one conversation's messages as chat rows. The user's own messages use a self layout with
 * myInfo's avatar, and other messages use a second layout with the message's own avatar. setData
 * replaces the list and addData appends one message, each followed by a refresh. A row's time
 * label shows only for the first message or after a gap of more than an hour since the one before.
 */
package com.dorriro.travelsns.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorriro.travelsns.R;
import com.dorriro.travelsns.db.Message;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.utils.LogX;
import com.dorriro.travelsns.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 单一会话界面
 * 
 */
public class SingleConvAdapter extends BaseAdapter {
	/**
	 * addData appends to whichever list setData last supplied, so that list is shared with the
	 * caller.
	 */
	List<Message> array = new ArrayList<Message>();
	Context context;
	UserInfo friendInfo;
	UserInfo myInfo;

	public SingleConvAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Has to be set before any own message is drawn, because getView reads myInfo.avatar for those
	 * rows.
	 */
	public void setMyInfo(UserInfo info) {
		this.myInfo = info;
	}

	public void setData(List<Message> array) {
		this.array = array;
		notifyDataSetChanged();
	}

	public void addData(Message msg) {
		array.add(msg);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return array.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so callers cannot get a message through getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message msg = array.get(position);
		View view = null;

		// Both layouts hold two avatar slots and only one is shown. INVISIBLE keeps the space of
		// the hidden slot.
		if (msg.isMyMsg) {
			view = LayoutInflater.from(context).inflate(R.layout.msg_item_self, null);
			ImageView iconV = (ImageView) view.findViewById(R.id.iconV);
			ImageView iconV2 = (ImageView) view.findViewById(R.id.icon2V);
			iconV2.setVisibility(View.VISIBLE);
			iconV.setVisibility(View.INVISIBLE);
			AvatarManager.setHttpAvatar(iconV2, myInfo.avatar);
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.msg_item, null);
			ImageView iconV = (ImageView) view.findViewById(R.id.iconV);
			ImageView iconV2 = (ImageView) view.findViewById(R.id.icon2V);
			iconV.setVisibility(View.VISIBLE);
			iconV2.setVisibility(View.INVISIBLE);
			AvatarManager.setHttpAvatar(iconV, msg.avatar);
		}
		TextView tv = (TextView) view.findViewById(R.id.textV);
		TextView timeV = (TextView) view.findViewById(R.id.timeV);
		LogX.print("getview==" + msg.text);
		
		// type 1: text, type 2: image
		if(msg.type == 1){
			tv.setText(msg.text);
		}else if(msg.type == 2){
			
		}
		
		// show the time only when more than an hour has passed since the previous message
		if (position != 0
				&& (position <= 0
				|| array.get(position).indate.getTime()
						- array.get(position - 1).indate.getTime() <= 60 * 60
						* 1000)) {
			// Reached when this message came within 3,600,000 ms of the previous one. Messages at
			// 10:00 and 10:59 hide the second time, while 10:00 and 11:01 show it. Position 0
			// always takes the else branch.
			timeV.setVisibility(View.GONE);
		} else {
			timeV.setVisibility(View.VISIBLE);
			timeV.setText(TimeUtil.getMsgTime(array.get(position).indate));
		}
		
		// status 0: sending, 1: sent, otherwise failed
		if (msg.status == 0) {
			// Overwrites any text set by the type check above, so every row ends as msg.text plus
			// a status suffix.
			tv.setText(msg.text + "-发送中...");
		} else if (msg.status == 1) {
			tv.setText(msg.text);
		} else {
			// Any status other than 0 or 1 is shown as failed.
			tv.setText(msg.text + "-失败");
		}
		return view;
	}

}
