/*
 * Adapter over a JSONArray of reply objects, each rendered as one text row built from its nickname
 * and text fields.
 */
package com.dorriro.travelsns.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorriro.travelsns.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replies of a journal, one row each: "nickname: text". The text may hold an HTML @ prefix.
 */
public class ReplyAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	JSONArray data;

	public ReplyAdapter(Context context, JSONArray replies) {
		mInflater = LayoutInflater.from(context);
		data = replies;
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		// optJSONObject gives null for a non-object entry instead of throwing.
		return data.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.reply_item, parent, false);
		TextView textV = (TextView) view.findViewById(R.id.textV);
		try {
			JSONObject item = data.getJSONObject(position);
			// The whole string, nickname included, is parsed as HTML, so markup in either field is
			// rendered rather than shown as text.
			textV.setText(Html.fromHtml(item.getString("nickname") + ": " + item.getString("text")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}
}
