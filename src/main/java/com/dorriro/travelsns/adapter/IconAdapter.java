/*
 * Adapter that shows one avatar per entry of a string array, handing each entry to
 * AvatarManager.setHttpAvatar to load into the row's image view.
 */
package com.dorriro.travelsns.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorriro.travelsns.R;
import com.dorriro.travelsns.logic.AvatarManager;

/**
 * Small avatars, e.g. of the users who liked a journal.
 */
public class IconAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	String[] avatars;

	public IconAdapter(Context context, String[] avatars) {
		mInflater = LayoutInflater.from(context);
		this.avatars = avatars;
	}

	@Override
	public int getCount() {
		return avatars.length;
	}

	@Override
	public Object getItem(int position) {
		return avatars[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates its own icon_item row and loads avatars[position] into it, so the
		// icon matches the position it is drawn for.
		View view = mInflater.inflate(R.layout.icon_item, parent, false);
		ImageView iconV = (ImageView) view.findViewById(R.id.iconV);
		AvatarManager.setHttpAvatar(iconV, avatars[position]);
		return view;
	}
}
