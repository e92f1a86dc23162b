package com.dorriro.travelsns.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
	/** Longest side of a scaled-down image. */
	private static final int MAX_SIDE = 1024;
	/** Upload size limit of createImgLimitSize. */
	private static final int MAX_UPLOAD_SIZE = 200 * 1024;

	/**
	 * Decodes an image file down-sampled so that its longest side is near MAX_SIDE, to avoid
	 * running out of memory.
	 */
	public static Bitmap getScaleDownImage(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_SIDE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Writes the bitmap as a JPEG of at most MAX_UPLOAD_SIZE bytes (lowering the quality) to a
	 * new temp file for upload.
	 */
	public static File createImgLimitSize(Bitmap bmp) throws FileNotFoundException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int quality = 90;
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		while (bos.size() > MAX_UPLOAD_SIZE && quality > 10) {
			quality -= 10;
			bos.reset();
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		}
		File file = new File(GlobalVar.appContext.getCacheDir(), "upload_" + System.nanoTime() + ".jpg");
		writeFile(file, bos.toByteArray());
		return file;
	}

	/**
	 * Saves the bitmap as a JPEG in the pictures folder of the external storage.
	 */
	public static File saveFile(Bitmap bmp) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "TravelSNS");
		dir.mkdirs();
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		try {
			writeFile(file, bos.toByteArray());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return file;
	}

	public static byte[] bitmapToBytes(Bitmap bmp) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return bos.toByteArray();
	}

	private static void writeFile(File file, byte[] data) throws FileNotFoundException {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
