/*
 * Shows a JSON array of reservation entries as list rows, each with an avatar loaded by URL and a
 * month-day date. setData replaces the whole array and refreshes the list. getView builds each row
 * from the array element at its position.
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

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleMembAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Starts empty, so getCount returns 0 until setData is called.
	 */
	JSONArray array = new JSONArray();
	
	public SimpleMembAdapter(Context context) {
		this.mInflater = LayoutInflater.from(context);
	}
	
	public void setData(JSONArray array) {
		this.array = array;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public Object getItem(int position) {
		JSONObject jsonObject = null;
		try {
			jsonObject = array.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated on every call, and convertView is not reused.
		View view = mInflater.inflate(R.layout.reserve_mitem, parent, false);
		ImageView imgV = (ImageView) view.findViewById(R.id.iconV);
		TextView dateV = (TextView) view.findViewById(R.id.dateV);
		try {
			JSONObject data = array.getJSONObject(position);
			AvatarManager.setHttpAvatar(imgV, data.getString("userAvatar"));
			// reserveDate is read as epoch milliseconds and shown as month and day, e.g. 03月15日. A
			// missing key throws JSONException, which is printed, and the row is still returned
			// with whatever was set before it.
			dateV.setText(new SimpleDateFormat("MM月dd日").format(new Date(data.getLong("reserveDate"))));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}

}
