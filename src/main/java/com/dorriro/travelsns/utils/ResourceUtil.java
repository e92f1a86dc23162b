package com.dorriro.travelsns.utils;

import android.content.Context;
import android.widget.TextView;

import com.dorriro.travelsns.R;

public class ResourceUtil {
	/** Icons in the order of R.array.ways. */
	private static final int[] WAY_ICONS = { R.drawable.way_plane, R.drawable.way_train,
			R.drawable.way_car, R.drawable.way_bus, R.drawable.way_bike, R.drawable.way_walk };

	/**
	 * Puts the icon of a travel way (a label of R.array.ways) to the left of the text; an unknown
	 * way shows none.
	 */
	public static void combineWayIcon(Context context, TextView tv, String travelWay) {
		String[] ways = context.getResources().getStringArray(R.array.ways);
		int icon = 0;
		for (int i = 0; i < ways.length; i++) {
			if (ways[i].equals(travelWay)) {
				icon = WAY_ICONS[i];
			}
		}
		tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
	}
}
