/*
 * ArrayAdapter that paints one row, checkedPosition, light grey and the rest transparent;
 * setCheckedPosition only stores the index, and the new highlight shows when the list next calls
 * getView.
 */
package com.dorriro.travelsns.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * ArrayAdapter that highlights the checked row; row 0 is checked at first.
 */
public class MyArrayAdapter<T> extends ArrayAdapter<T> {
	private static final int CHECKED_COLOR = 0xFFDDDDDD;

	int checkedPosition = 0;

	public MyArrayAdapter(Context context, int resource, T[] objects) {
		super(context, resource, objects);
	}

	public void setCheckedPosition(int position) {
		checkedPosition = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Every row's background is set, so a recycled view loses an old highlight.
		view.setBackgroundColor(position == checkedPosition ? CHECKED_COLOR : Color.TRANSPARENT);
		return view;
	}
}
