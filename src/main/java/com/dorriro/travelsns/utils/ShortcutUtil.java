/*
 * Builds a launcher intent for the calling context's own class and broadcasts it as an
 * install-shortcut request.
 */
package com.dorriro.travelsns.utils;

import android.content.Context;
import android.content.Intent;

public class ShortcutUtil {
	/**
	 * Asks the launcher to add a home-screen shortcut that starts the given screen.
	 */
	public static void createShortCut(Context context, int iconResId, int appNameResId) {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		// context.getClass() is the target, so the context passed must be a launchable activity.
		launch.setClass(context, context.getClass());

		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(appNameResId));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, iconResId));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		// Asks the launcher not to add a second shortcut with the same name.
		shortcut.putExtra("duplicate", false);
		context.sendBroadcast(shortcut);
	}
}
