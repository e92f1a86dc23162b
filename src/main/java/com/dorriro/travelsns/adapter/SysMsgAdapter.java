/*
 * Lists system messages as rows of avatar, human-readable time and text. The rows come from a
 * Message list that setData replaces and addData extends by one, each followed by a refresh.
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
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class SysMsgAdapter extends BaseAdapter {

	/**
	 * addData appends to the list last given to setData, so that list is shared with the caller.
	 */
	List<Message> array = new ArrayList<Message>();
	LayoutInflater mInflater;
	Context mContext;

	public SysMsgAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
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
		return array.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message msg = array.get(position);
		
		// A fresh row is inflated with no parent on each call.
		View view = mInflater.inflate(R.layout.sysmsg_item, null);
		ImageView iconV = (ImageView) view.findViewById(R.id.iconV);
		AvatarManager.setHttpAvatar(iconV, msg.avatar);
		TextView tv = (TextView) view.findViewById(R.id.textV);
		TextView timeV = (TextView) view.findViewById(R.id.timeV);
		
		// indate is a Date, and its millisecond value is what TimeUtil formats.
		timeV.setText(TimeUtil.getHumanTime(msg.indate.getTime()));
		
		tv.setText(msg.text);
		return view;
	}

}
