package com.dorriro.travelsns;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;

import com.dorriro.travelsns.ui.MainActivity_;

/**
 * The start command of the README, not a test of its own (surefire runs it only when named):
 * starts the launcher activity as the launcher does, follows the screens it hands on to, and
 * prints the one that stays.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		System.out.println("Stub server: " + server.baseUrl());
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = Robolectric.buildActivity(MainActivity_.class, launch).setup().get();
		Intent next;
		while (screen.isFinishing() && (next = nextStarted(screen)) != null)
			screen = open(next);
		System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
		System.out.print(screenText(screen.getWindow().getDecorView()));
	}
}
