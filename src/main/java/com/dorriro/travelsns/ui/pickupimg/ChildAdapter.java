/*
 * Grid adapter for choosing local images: each cell loads its file path into a thumbnail and binds
 * a check box to mSelectMap, keyed by grid position. A click writes the box's new state into the
 * map, counts the selected positions with getSelectItems and posts that count to the handler given
 * by setHandler, which must be set before any click.
 */
package com.dorriro.travelsns.ui.pickupimg;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorriro.travelsns.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Grid of image thumbnails. The check box of a cell selects it; every change sends
 * UPDATE_SELECTED_COUNT with the number selected to the handler.
 */
public class ChildAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<String> list;
	private Handler mHandler;
	/** Grid position to selected. */
	private HashMap<Integer, Boolean> mSelectMap = new HashMap<Integer, Boolean>();

	public ChildAdapter(Context context, List<String> list, GridView gridView) {
		mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void setSelected(HashMap<Integer, Boolean> selectMap) {
		// The caller's map itself is kept, so clicks update it and the caller reads the selection
		// from it.
		mSelectMap = selectMap;
	}

	/**
	 * @return the selected grid positions, in grid order
	 */
	public List<Integer> getSelectItems() {
		List<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < list.size(); i++) {
			// Absent and false entries both count as unselected; keys at or beyond list.size() are
			// never returned.
			if (Boolean.TRUE.equals(mSelectMap.get(i))) {
				items.add(i);
			}
		}
		return items;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.child_grid_item, parent, false);
		}
		ImageView imgV = (ImageView) view.findViewById(R.id.child_image);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.child_checkbox);
		ImageLoader.getInstance().displayImage("file://" + list.get(position), imgV);
		// Recycled cells get their check state and click listener reset for the new position.
		checkBox.setChecked(Boolean.TRUE.equals(mSelectMap.get(position)));
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// By onClick the box has already toggled, so isChecked is the new state; e.g. with
				// 2 and 5 checked, checking 7 sends arg1 = 3.
				mSelectMap.put(position, ((CheckBox) v).isChecked());
				Message msg = mHandler.obtainMessage(MultiPickImageActivity.UPDATE_SELECTED_COUNT);
				msg.arg1 = getSelectItems().size();
				msg.sendToTarget();
			}
		});
		return view;
	}
}
