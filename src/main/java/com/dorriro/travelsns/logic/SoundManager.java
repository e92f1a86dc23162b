package com.dorriro.travelsns.logic;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one sound at a time: a local file or a network resource.
 */
public class SoundManager {
	static MediaPlayer mPlayer;

	public static void playFile(String path, MediaPlayer.OnCompletionListener listener)
			throws IOException {
		MediaPlayer player = newPlayer(listener);
		player.setDataSource(path);
		player.prepare();
		player.start();
	}

	/**
	 * Streams the url; playback starts once it is prepared.
	 */
	public static void playNetResource(String url, MediaPlayer.OnCompletionListener listener) {
		MediaPlayer player = newPlayer(listener);
		try {
			player.setDataSource(url);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		player.prepareAsync();
	}

	private static MediaPlayer newPlayer(MediaPlayer.OnCompletionListener listener) {
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(listener);
		return mPlayer;
	}
}
