/*
 * Shows a JSONArray of local service providers in the local_item layout, inflating a new row each
 * time getView is called. Each row reads gender, nickname, city, money, job and avatar as required
 * keys, plus an optional comment and mobile. A mobile number enables a call button that opens the
 * dialer.
 */
package com.dorriro.travelsns.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

public class LocalServiceAdapter extends BaseAdapter {

	Context context;
	JSONArray array = new JSONArray();

	public LocalServiceAdapter(Context context, JSONArray array) {
		this.context = context;
		this.array = array;
	}

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the JSONObject at the position, or null if that element is not an object.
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
		View view = LayoutInflater.from(context).inflate(R.layout.local_item,
				null);
		ImageView iconV = (ImageView) view.findViewById(R.id.iconV);
		TextView nameV = (TextView) view.findViewById(R.id.nameV);
		TextView cityV = (TextView) view.findViewById(R.id.cityV);
		TextView commentV = (TextView) view.findViewById(R.id.commentV);
		TextView moneyV = (TextView) view.findViewById(R.id.moneyV);
		TextView jobV = (TextView) view.findViewById(R.id.jobV);
		TextView callV = (TextView) view.findViewById(R.id.callV);

		try {
			JSONObject data = array.getJSONObject(position);
			// Required keys are read with getInt/getString, which throw when a key is missing; the
			// catch only logs, so fields after the failing key stay as the layout left them.
			int gender = data.getInt("gender");
			nameV.setText(data.getString("nickname")
					+ ViewUtils.getGenderIcon(gender));
			if (data.has("comment")) {
				commentV.setText(data.getString("comment"));
			}
			cityV.setText(data.getString("city"));
			final int money = data.getInt("money");
			// A money value of zero shows a fixed label instead of an amount; any other value is
			// shown as the integer followed by a unit suffix.
			if (money == 0) {
				moneyV.setText("免费");
			} else {
				moneyV.setText(data.getInt("money") + "元");
			}
			jobV.setText(data.getString("job"));
			AvatarManager
					.setHttpAvatar(iconV, data.getString("avatar"));
			// isNull is true for both a missing key and a JSON null, so either case hides the call
			// button.
			final String mobile=data.isNull("mobile") ? null : data.getString("mobile");
			if (mobile==null) {
				callV.setVisibility(View.GONE);
			} else {
				callV.setVisibility(View.VISIBLE);
				callV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// ACTION_DIAL opens the dialer with the number filled in but does not
						// place the call.
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + mobile));
						context.startActivity(intent);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}

}
