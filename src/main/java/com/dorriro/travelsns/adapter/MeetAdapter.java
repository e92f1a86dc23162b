/*
 * Shows a JSONArray of nearby users in the meet_item layout, inflating a new row on every getView
 * call. Each row shows the nickname with a gender icon, an optional distance line, an optional
 * sign and a verified badge. The avatar is loaded from its URL.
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
import com.dorriro.travelsns.utils.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetAdapter extends BaseAdapter {

	Context context;
	JSONArray array = new JSONArray();
	/**
	 * Distance is shown unless disableDistance is called; rows drawn afterwards then hide the
	 * distance view.
	 */
	boolean withDistance = true;

	public MeetAdapter(Context context, JSONArray array) {
		this.context = context;
		this.array = array;
	}
	public void disableDistance(){
		this.withDistance=false;
	}
	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public Object getItem(int position) {
		JSONObject jsonObject=null;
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
		View view = LayoutInflater.from(context).inflate(R.layout.meet_item,
				null);
		ImageView iconV = (ImageView) view.findViewById(R.id.iconV);
		TextView nameV = (TextView) view.findViewById(R.id.nameV);
		TextView distanceV = (TextView) view.findViewById(R.id.distanceV);
		TextView signV = (TextView) view.findViewById(R.id.signV);
		ImageView verifyV = (ImageView) view.findViewById(R.id.verifyV);

		try {
			JSONObject data = array.getJSONObject(position);
			int gender = data.getInt("gender");
			nameV.setText(data.getString("nickname")
					+ ViewUtils.getGenderIcon(gender));
			if(withDistance){
				// "distance" is read as an integer and placed inside fixed text; a missing key
				// throws and skips the sign, badge and avatar for that row.
				distanceV.setText("距离" + data.getInt("distance") + "米");
			}else{
				distanceV.setVisibility(View.GONE);
			}
			if(data.has("sign")){
			signV.setText(data.getString("sign"));
			}
			// The badge is shown only when "identity" exactly equals this literal; any other value
			// hides it.
			if ("已认证".equals(data.getString("identity"))) {
				verifyV.setVisibility(View.VISIBLE);
			} else {
				verifyV.setVisibility(View.GONE);
			}
			AvatarManager
					.setHttpAvatar(iconV, data.getString("avatar"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}

}
