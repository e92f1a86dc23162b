package com.dorriro.travelsns.utils;

import android.content.Context;
import android.media.MediaRecorder;

import com.dorriro.travelsns.ui.OnVolumeChangeListener;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to a file in the app's cache folder and reports the volume as 0..10.
 */
public class Recorder {
	private static final int MAX_AMPLITUDE = 32767;

	private Context context;
	private MediaRecorder mRecorder;
	private OnVolumeChangeListener volumeListener;
	private volatile boolean recording;

	public Recorder(Context context) {
		this.context = context;
	}

	public void setVolumeChangeListener(OnVolumeChangeListener listener) {
		this.volumeListener = listener;
	}

	/**
	 * Starts recording.
	 * 
	 * @param reportVolume whether the volume listener is told the volume while recording
	 * @return the path of the file being recorded
	 */
	public String start(boolean reportVolume) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		String path = new File(dir, "voice_" + System.currentTimeMillis() + ".amr").getAbsolutePath();
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(path);
		try {
			mRecorder.prepare();
			mRecorder.start();
			recording = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (reportVolume && recording) {
			new Thread() {
				public void run() {
					while (recording) {
						int level;
						synchronized (Recorder.this) {
							if (!recording) {
								break;
							}
							level = mRecorder.getMaxAmplitude() * 10 / MAX_AMPLITUDE;
						}
						if (volumeListener != null) {
							volumeListener.onVolumeChange(Math.min(10, Math.max(0, level)));
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			}.start();
		}
		return path;
	}

	/**
	 * Stops recording and finishes the file.
	 */
	public synchronized void stop() {
		recording = false;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stop() throws when nothing was recorded yet
			e.printStackTrace();
		}
		mRecorder.release();
	}
}
