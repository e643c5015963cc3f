package com.pelverel.nvideo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.ShareState;

public final class BitmapHelper {
	private Context context;

	public BitmapHelper() {
		super();
	}

	public BitmapHelper(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Writes a JPEG at quality 80. Returns the same file, or null if an IOException occurred.
	 */
	public static File saveBitmap(File file, Bitmap bitmap) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			out.close();
		} catch (IOException e1) {
			file = null;
		}
		return file;
	}

	@SuppressWarnings("deprecation")
	public Bitmap decodeFileScaled(String fileName, float targetHeight, float targetWidth) {
		Bitmap bmp = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);
		options.inJustDecodeBounds = false;
		final int rawWidth = options.outWidth;
		final int rawHeight = options.outHeight;

		int scale = 1;
		// Example: a 4000×3000 image with targetWidth 1000 gives scale 4. Integer truncation makes
		// 1900/1000 give 1. Square images, and failed bounds decodes where both sizes are -1, keep
		// scale 1.
		if (rawWidth > rawHeight && rawWidth > targetWidth) {
			scale = (int) (options.outWidth / targetWidth);
		} else if (rawWidth < rawHeight && rawHeight > targetHeight) {
			scale = (int) (options.outHeight / targetHeight);
		}
		options.inSampleSize = scale > 0 ? scale : 1;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPurgeable = true;
		options.inInputShareable = true;
		// Any decode failure, including running out of memory, returns null.
		try {
			bmp = BitmapFactory.decodeFile(fileName, options);
		} catch (Throwable e) {
		}
		return bmp;
	}

	@SuppressWarnings("deprecation")
	public Bitmap decodeBytesScaled(byte[] datas, float targetHeight, float targetWidth) {
		Bitmap bmp = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(datas, 0, datas.length, options);
		options.inJustDecodeBounds = false;
		final int rawWidth = options.outWidth;
		final int rawHeight = options.outHeight;

		int scale = 1;
		if (rawWidth > rawHeight && rawWidth > targetWidth) {
			scale = (int) (options.outWidth / targetWidth);
		} else if (rawWidth < rawHeight && rawHeight > targetHeight) {
			scale = (int) (options.outHeight / targetHeight);
		}
		options.inSampleSize = scale > 0 ? scale : 1;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPurgeable = true;
		options.inInputShareable = true;
		// Unlike decodeFileScaled, decode errors propagate to the caller here.
		bmp = BitmapFactory.decodeByteArray(datas, 0, datas.length, options);
		return bmp;
	}

	/**
	 * Saves the bitmap as JPEG on a background thread and uploads the file.
	 */
	public void saveAsync(final Bitmap bitmap, final File target, boolean recycle, Handler handler) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				File f = saveBitmap(target, bitmap);
				if (f != null) {
					// The upload happens only if the save succeeded. A non-numeric relativeId
					// makes parseLong throw, ending this thread.
					ServerMessageDispatcher.uploadFile(Long.parseLong(ShareState.relativeId), f.getAbsolutePath());
				}
			}
		}).start();
	}
}
