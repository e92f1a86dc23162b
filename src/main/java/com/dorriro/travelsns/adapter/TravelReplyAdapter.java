/*
 * Shows the replies to a travel post from a JSON array, each row with nickname, content, avatar,
 * relative time and a reply button. setData replaces the data, addData appends and addToFront
 * prepends one item, each followed by a refresh. Clicking a row's reply button passes that row's
 * JSON object to the callback from setReplyCallBack, if one is set.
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
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.utils.TimeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelReplyAdapter extends BaseAdapter {

	LayoutInflater mInflater;
	Context mContext;
	JSONArray data = new JSONArray();
	/**
	 * May stay null, and the click handler checks for that before calling it.
	 */
	ReplyMembInterf callBack;
	
	public TravelReplyAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}
	public void setReplyCallBack(ReplyMembInterf callBack){
		this.callBack = callBack;
	}
	
	/**
	 * Returns the live array, so the caller's changes reach the list shown.
	 */
	public JSONArray getData() {
		return data;
	}
	
	public void setData(JSONArray array) {
		this.data = array;
		notifyDataSetChanged();
	}
	
	/**
	 * Appends after existing replies.
	 */
	public void addData(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			try {
				data.put(array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		JSONObject jsonObject = null;
		try {
			jsonObject = data.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = mInflater.inflate(R.layout.travel_reply_item, null);
		TextView nameV = (TextView) itemView.findViewById(R.id.nameV);
		ImageView iconV = (ImageView) itemView.findViewById(R.id.iconV);
		TextView timeV = (TextView) itemView.findViewById(R.id.timeV);
		TextView contentV = (TextView) itemView.findViewById(R.id.textV);
		TextView replyV = (TextView) itemView.findViewById(R.id.replyV);
		
		try {
			// Final so the click listener can capture the object for this row.
			final JSONObject item = data.getJSONObject(position);
			nameV.setText(item.getString("nickname"));
			contentV.setText(item.getString("content"));
			AvatarManager.setHttpAvatar(iconV, item.getString("avatar"));
			timeV.setText(TimeUtil.getHumanTime(item.getLong("indate")));
			replyV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Clicks before setReplyCallBack is called do nothing.
					if(callBack!=null){
						callBack.reply(item);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return itemView;
	}
	
	/**
	 * Builds a new array with the item first and the old items after it, so [a, b] with x gives
	 * [x, a, b]. The earlier array object is left as it was.
	 */
	public void addToFront(JSONObject item){
		JSONArray newData = new JSONArray();
		newData.put(item);
		for (int i = 0; i < data.length(); i++) {
			try {
				newData.put(this.data.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		this.data = newData;
		notifyDataSetChanged();
	}
	
	/**
	 * Receives the JSON object of the reply whose button was clicked.
	 */
	public interface ReplyMembInterf{
		public void reply(JSONObject item);
	}
}
