package com.dorriro.travelsns.utils;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ViewUtils {
	/**
	 * Gender symbol appended to a nickname: 1 male, 2 female.
	 */
	public static String getGenderIcon(int gender) {
		if (gender == 1) {
			return "♂";
		} else if (gender == 2) {
			return "♀";
		}
		return "";
	}

	/**
	 * Sets the list's height to the sum of its rows, so that inside a ScrollView or another list
	 * every row shows.
	 */
	public static void adjustListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int width = listView.getWidth();
		int widthSpec = MeasureSpec.makeMeasureSpec(width,
				width > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED);
		int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		if (adapter.getCount() > 1) {
			totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight;
		listView.setLayoutParams(params);
	}
}
