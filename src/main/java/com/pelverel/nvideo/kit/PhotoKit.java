/*
 * Both decode overloads first read only the image bounds, pick a sample step with sampleSize and
 * then decode again at that step, so a large photo is never decoded at full size.
 * uploadFileOfImage compresses the bitmap once and uses the same JPEG bytes for the file and for
 * the request.
 */
package com.pelverel.nvideo.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;

import com.pelverel.nvideo.ServerMessageDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes photos scaled down to a size, and uploads the user's new avatar: it is written as JPEG
 * to the given file and sent to the server with request 88 (modify personal info), key "avatar"
 * (Base64 JPEG). The handler then gets a message whose obj is "true" when the request went out,
 * or null.
 */
public class PhotoKit {

	/** Request id of "modify personal info". */
	private static final int METHOD_MODIFY_PERSONAL_INFO = 88;
	private static final int JPEG_QUALITY = 90;

	public PhotoKit() {
	}

	/**
	 * The context is not kept.
	 */
	public PhotoKit(Context context) {
	}

	/** The file's image, decoded with the largest power-of-two step that still covers w x h. */
	public Bitmap compressImageFromFile(String path, float width, float height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass fills only outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
		// Must be reset, or the second decode would also return no bitmap.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public Bitmap compressImageFromFile(byte[] data, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Doubles the step while one more halving, in integer division, still leaves both sides at
	 * least the target. Example: 2000 x 1500 aimed at 480 x 360 tries 1000 x 750 and then 500 x
	 * 375, both large enough, then 250 x 187, which is not, so the step is 4. A zero or negative
	 * target keeps 1.
	 */
	private static int sampleSize(int outWidth, int outHeight, float width, float height) {
		int sample = 1;
		while (width > 0 && height > 0 && outWidth / (sample * 2) >= width
				&& outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * Writes bitmap to file (when one is given) and sends it as the new avatar. The bytes are
	 * taken before this returns, so the file may be deleted at once (isDeleted).
	 */
	public void uploadFileOfImage(Bitmap bitmap, File file, boolean isDeleted, final Handler handler) {
		String result = null;
		if (bitmap != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bytes);
			byte[] jpeg = bytes.toByteArray();
			if (file != null) {
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(file);
					out.write(jpeg);
				} catch (IOException e) {
					// A failed file write is only logged, and the upload still goes out.
					e.printStackTrace();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("avatar", Base64.encodeToString(jpeg, Base64.NO_WRAP));
			int requestCode = ServerMessageDispatcher.sendMessage(METHOD_MODIFY_PERSONAL_INFO, params);
			// A request code of Integer.MIN_VALUE from sendMessage is taken as not sent.
			result = requestCode != Integer.MIN_VALUE ? "true" : null;
		}
		// The handler is told even when bitmap was null, and then obj is null.
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(0, result));
		}
	}
}
