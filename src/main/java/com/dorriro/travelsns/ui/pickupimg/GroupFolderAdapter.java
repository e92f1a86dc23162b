/*
 * Adapter listing image folders from ImageBean entries, each row showing the folder's cover
 * thumbnail, its name and its image count in brackets.
 */
package com.dorriro.travelsns.ui.pickupimg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorriro.travelsns.R;

import java.util.List;

/**
 * Image folders for the action-bar drop-down: cover, name and count.
 */
public class GroupFolderAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<ImageBean> list;

	public GroupFolderAdapter(Context context, List<ImageBean> list) {
		mInflater = LayoutInflater.from(context);
		this.list = list;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflated only when there is no view to recycle; every field below is rewritten, so
			// nothing of the previous folder stays.
			view = mInflater.inflate(R.layout.group_folder_item, parent, false);
		}
		ImageBean bean = list.get(position);
		ImageView imgV = (ImageView) view.findViewById(R.id.group_image);
		TextView titleV = (TextView) view.findViewById(R.id.group_title);
		TextView countV = (TextView) view.findViewById(R.id.group_count);
		titleV.setText(bean.getFolderName());
		// E.g. a folder with 12 images shows (12).
		countV.setText("(" + bean.getImageCounts() + ")");
		if (bean.getTopImagePath() != null) {
			ImageLoader.getInstance().displayImage("file://" + bean.getTopImagePath(), imgV);
		} else {
			// Clearing the image keeps a recycled row from showing another folder's cover when
			// this one has none.
			imgV.setImageDrawable(null);
		}
		return view;
	}
}
