/*
 * Shows travel posts from a JSON array as compact rows: route with a travel-way icon, departure
 * time, the kind of companion sought, publish time and the poster's avatar. setData replaces the
 * data, addData puts new items ahead of the current ones and appendData puts them after, each
 * followed by a refresh. getView reads the element at its position from whichever array is
 * current.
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
import com.dorriro.travelsns.utils.ResourceUtil;
import com.dorriro.travelsns.utils.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleTravelAdapter extends BaseAdapter {

	/**
	 * Starts empty, so the list shows nothing before data arrives.
	 */
	private JSONArray array = new JSONArray();
	Context context;

	public SimpleTravelAdapter(Context context) {
		this.context = context;
	}

	public void setData(JSONArray array) {
		this.array = array;
		notifyDataSetChanged();
	}

	/**
	 * Copies the current items onto the end of the passed array and then adopts that array, so the
	 * new items come first. For current [a, b] and passed [c], the result is [c, a, b]. The
	 * caller's array is changed in place.
	 */
	public void addData(JSONArray array) {
		try {
			for (int i = 0; i < this.array.length(); i++) {
				array.put(this.array.getJSONObject(i));
			}
			this.array = array;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	/**
	 * Adds the passed items after the current ones in the adapter's own array. An element that is
	 * not a JSON object throws, is printed and skipped, and the loop goes on.
	 */
	public void appendData(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			try {
				this.array.put(array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// Stays null when the position holds no JSON object.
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
		// Inflated with no parent on every call. The ViewHolder only groups this call's views and
		// is not stored on the row.
		View view = LayoutInflater.from(context).inflate(R.layout.travel_info_item_simple, null);

		ViewHolder vHolder = new ViewHolder();
		vHolder.destV = (TextView) view.findViewById(R.id.destV);
		vHolder.wayV = (TextView) view.findViewById(R.id.wayV);
		vHolder.dateV = (TextView) view.findViewById(R.id.dateV);
		vHolder.fellowV = (TextView) view.findViewById(R.id.fellowV);
		vHolder.pubDateV = (TextView) view.findViewById(R.id.pubDateV);
		vHolder.iconV = (ImageView) view.findViewById(R.id.iconV);

		try {
			JSONObject data = array.getJSONObject(position);
			vHolder.destV.setText("从" + data.getString("fromCity") + "到"
					+ data.getString("toCity"));
			String travelWay = data.getString("travelWay");
			ResourceUtil.combineWayIcon(context, vHolder.destV, travelWay);

			// startDate is epoch milliseconds, which TimeUtil turns into a future-time phrase
			// before 出发 is added.
			vHolder.dateV.setText(TimeUtil.getFutureTime(data
					.getLong("startDate")) + "出发");
			
			// findGender 0 means any gender, 1 gives 男, any other value 女. Ages of 不限 drop the age
			// part, so with findNum "3" the text is 寻小伙伴3同行 for gender 0, 寻男性小伙伴3同行 for 1.
			int gender = data.getInt("findGender");
			String ages = data.getString("findAges");
			String desc = "";
			if ("不限".equals(ages)) {
				desc = "寻小伙伴";
			}else{
				// Reads findAges again instead of using ages, and gets the same value.
				desc = "寻" + data.getString("findAges") + "小伙伴";
			}
			if (gender == 0) {
				vHolder.fellowV.setText(desc + data.getString("findNum") + "同行");
			} else {
				// For gender 2, ages "20-30" and findNum "3", 寻20-30小伙伴 becomes 寻20-30女性小伙伴3同行.
				vHolder.fellowV.setText(desc.replace("小伙伴", (gender == 1 ? "男" : "女")
						+ "性小伙伴") + data.getString("findNum") + "同行");
			}
			SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd HH:mm");
			// indate is epoch milliseconds shown as month/day and time, e.g. 03/15 09:30.
			vHolder.pubDateV.setText(sdf2.format(new Date(data.getLong("indate"))));
			String avatar = data.getString("avatar");
			if (avatar != null) {
				AvatarManager.setHttpAvatar(vHolder.iconV, avatar);
			}
		} catch (JSONException e) {
			// A missing or mistyped field stops filling at that point. Views set earlier keep
			// their text and the row is still returned.
			e.printStackTrace();
		}
		return view;
	}

	class ViewHolder {
		TextView destV;
		TextView wayV;
		TextView dateV;
		TextView fellowV;
		TextView pubDateV;
		ImageView iconV;
	}
}
