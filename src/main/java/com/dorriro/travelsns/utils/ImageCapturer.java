package com.dorriro.travelsns.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets an image from the camera or the gallery for an activity. The activity forwards its results
 * to onCaptureResult; results of other request codes are ignored.
 */
public class ImageCapturer {
	private static final int REQ_CAMERA = 0x3C1;
	private static final int REQ_GALLERY = 0x3C2;

	private Activity activity;
	private CaptureResultCallback callback;
	private File tempFile;

	public ImageCapturer(Activity activity) {
		this.activity = activity;
		File dir = activity.getExternalCacheDir();
		if (dir == null) {
			dir = activity.getCacheDir();
		}
		tempFile = new File(dir, "capture_temp.jpg");
	}

	/**
	 * Lets the user choose the camera or the gallery; the image goes to the callback.
	 */
	public void startCapture(CaptureResultCallback callback) {
		this.callback = callback;
		new AlertDialog.Builder(activity).setTitle("选择图片")
				.setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							tempFile.delete();
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
							activity.startActivityForResult(intent, REQ_CAMERA);
						} else {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							activity.startActivityForResult(intent, REQ_GALLERY);
						}
					}
				}).create().show();
	}

	public void onCaptureResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode != REQ_CAMERA && requestCode != REQ_GALLERY)
				|| resultCode != Activity.RESULT_OK || callback == null) {
			return;
		}
		// The camera writes to tempFile (EXTRA_OUTPUT) and may return no data; the gallery returns
		// the picked image's Uri, which is copied to tempFile.
		if (requestCode == REQ_GALLERY) {
			if (data == null || data.getData() == null) {
				return;
			}
			try {
				copy(data.getData(), tempFile);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		if (!tempFile.exists()) {
			return;
		}
		callback.onResult(tempFile);
		Bitmap bmp = ImageUtil.getScaleDownImage(tempFile.getAbsolutePath());
		if (bmp != null) {
			callback.onResult(bmp);
		}
	}

	private void copy(Uri uri, File dest) throws IOException {
		InputStream in = activity.getContentResolver().openInputStream(uri);
		OutputStream out = new FileOutputStream(dest);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	public static interface CaptureResultCallback {
		void onResult(Bitmap bitmap);

		void onResult(File tempFile);
	}
}
