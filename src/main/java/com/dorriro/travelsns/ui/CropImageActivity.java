/*
 * Lets the user crop the image file named by the file extra in a fixed-aspect crop view, rotate
 * it, and return the encoded crop to the caller. init decodes a scaled-down bitmap into the crop
 * view. okBtn then runs the crop and the encoding off the UI thread, with a loading dialog shown
 * the whole time. The bytes come back in the result intent under "data" with RESULT_OK. cancelBtn
 * finishes without setting a result.
 */
package com.dorriro.travelsns.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.ViewTreeObserver;

import com.actionbarsherlock.app.SherlockActivity;
import com.edmodo.cropper.CropImageView;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.utils.DialogUtil;
import com.dorriro.travelsns.utils.ImageUtil;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_crop_image)
public class CropImageActivity extends SherlockActivity {
	/**
	 * Byte limit for the encoded crop: 1024 * 100 = 102400. A larger crop is re-encoded at WIDTH x
	 * HEIGHT.
	 */
	public static final int DEST_IMG_SIZE = 1024 * 100;
	public static final int WIDTH = 120;
	public static final int HEIGHT = 120;
	@Extra
	String file;
	@ViewById
	CropImageView cropImageView;
	ProgressDialog dialog;

	long originalSize;

	@AfterViews
	public void init() {
		cropImageView.setFixedAspectRatio(true);

		// With no file extra the crop view stays empty and originalSize stays 0.
		if (file != null) {

			Bitmap bmp = ImageUtil.getScaleDownImage(file);

			final int width = bmp.getWidth();
			final int height = bmp.getHeight();

			cropImageView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
						}
					});
			cropImageView.setImageBitmap(bmp);

			originalSize = new File(file).length();
		}
	}

	@Click
	public void rotate() {
		// Each click turns the image a further 90 degrees, so four clicks bring it back to where
		// it started.
		cropImageView.rotateImage(90);
	}

	@Click
	public void okBtn() {
		// AsyncTask runs onPreExecute on the UI thread before doInBackground starts, so dialog is
		// already assigned when onPostExecute dismisses it.
		AsyncTask<Object, Object, byte[]> task = new AsyncTask<Object, Object, byte[]>() {

			@Override
			protected byte[] doInBackground(Object... arg0) {
				System.gc();
				Bitmap bmp = cropImageView.getCroppedImage();

				byte[] data = ImageUtil.bitmapToBytes(bmp);

				// For example, a 150000-byte encoding exceeds 102400, so the crop is scaled to
				// 120x120 and encoded again. The size of that second result is not checked.
				if (data.length > DEST_IMG_SIZE) {
					data = ImageUtil.bitmapToBytes(Bitmap.createScaledBitmap(
							bmp, WIDTH, HEIGHT, true));
				}
				return data;
			}

			@Override
			protected void onPostExecute(byte[] data) {
				super.onPostExecute(data);
				dialog.dismiss();
				Intent intent = new Intent();
				intent.putExtra("data", data);
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = DialogUtil.showLoading(CropImageActivity.this, "正在裁剪...");
			}
		};
		task.execute();

	}

	@Click
	public void cancelBtn() {
		// No setResult call is made here, so the caller receives RESULT_CANCELED and no data.
		finish();
	}
}
