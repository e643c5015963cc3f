/*
 * Shows avatar images in ImageViews. It either decodes a local file recorded for a qid or
 * downloads a URL, and it picks built-in drawables for contacts, customer service and service
 * workers. Callers post a DecodeData request to a HandlerThread named decode_bitmap. That thread
 * decodes a local file, or it queues a Task for a separate download thread. Results go back
 * through mHandler, which sets the bitmap only if the view's tag still names the same request. URL
 * loads match on the plain tag and qid loads match on the R.id.image_relative_qid tag. One lazily
 * created instance owns both threads, a synchronized task list and a soft-referenced bitmap cache,
 * and releaseInstance stops the threads and recycles the cache.
 */
package com.pelverel.nvideo.kit;

import org.fenvavia.ngn.utils.Log;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.R;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.TerminalInterface;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.database.ContactFlags;
import com.pelverel.nvideo.db.ImageEntity;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.db.TableImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class AvatarManager {

	private static final String TAG = "AvatarManager";

	/**
	 * Created by getInstance and set back to null by releaseInstance, so the next getInstance
	 * after a release builds a new instance with fresh threads.
	 */
	private static AvatarManager mImageManager;
	/**
	 * Drawable ids for the terminal-type badge, looked up once when the class loads and chosen in
	 * setTerminalType.
	 */
	private static int TERMINAL_TYPE_PHONE_RES = ResourceManager
			.getDrawable("terminal_type_phone");
	private static int TERMINAL_TYPE_TV_RES = ResourceManager
			.getDrawable("terminal_type_tv");
	private static int TERMINAL_TYPE_PC_RES = ResourceManager
			.getDrawable("terminal_type_pc");

	/**
	 * Public fallback image, shown while a requested bitmap is not ready and whenever decoding or
	 * download yields no bitmap.
	 */
	public static int DEFAULT_AVATAR_RES = ResourceManager
			.getDrawable("avatar_default");

	// 普通后台服务类型
	private static final int SERVICE_TYPE_MORE = -1; // more
	private static final int SERVICE_TYPE_NURSE = 0; // nurse
	private static final int SERVICE_TYPE_FAMILY_DOCTOR = 1; // family
	private static final int SERVICE_TYPE_LAWYER = 2; // lawyer
	private static final int SERVICE_TYPE_CONSULT = 3; // consult
	private static final int SERVICE_TYPE_BUSINESS = 4; // business

	/**
	 * SERVICE_TYPES, DRAWABLES and TV_SERVICE_IMAGES are parallel arrays, so index i of each
	 * belongs to the same service type. For example, type 2 sits at index 2 and maps to
	 * DRAWABLES[2] and TV_SERVICE_IMAGES[2]. The two 0 entries in the TV array mean no foreground
	 * image, and callers skip setting an id of 0.
	 */
	private static final int[] SERVICE_TYPES = { SERVICE_TYPE_NURSE,
			SERVICE_TYPE_FAMILY_DOCTOR, SERVICE_TYPE_LAWYER,
			SERVICE_TYPE_CONSULT, SERVICE_TYPE_BUSINESS };
	private static final int[] DRAWABLES = {
			ResourceManager.getDrawable("menu_service_nurse"),
			ResourceManager.getDrawable("menu_service_family"),
			ResourceManager.getDrawable("menu_service_lawyer"),
			ResourceManager.getDrawable("menu_service_eat"),
			ResourceManager.getDrawable("menu_service_market") };

	// TV端服务图片
	private static final int[] TV_SERVICE_IMAGES = {
			ResourceManager.getDrawable("menu_image_service_nurse"),
			ResourceManager.getDrawable("menu_image_service_family"),
			ResourceManager.getDrawable("menu_image_service_lawyer"), 0, 0 };
	/**
	 * Volatile so that the false written by release is seen by the download thread without a lock;
	 * the loop checks it between steps and inside the read loop of downloadImage.
	 */
	private volatile boolean isRunning = false;
	/**
	 * Codes 100 and 102 are handled on the decode thread and 101 and 103 on mHandler. Messages
	 * from the download thread carry a Task with what left at 0, so they land in mHandler's
	 * default branch.
	 */
	private static final int MESSAGE_DECODE_LOCAL_IMAGE = 100;
	private static final int MESSAGE_DECODE_LOCAL_IMAGE_OK = 101;
	private static final int MESSAGE_DOWNLOAD_AND_DECODE_IMAGE = 102;
	private static final int MESSAGE_DOWNLOAD_AND_DECODE_IMAGE_OK = 103;

	/**
	 * Carries one request from the caller to the decode thread and back to mHandler, with bitmap
	 * filled in on the way.
	 */
	private static class DecodeData {
		public ImageView imageView;
		public String qid;
		public String url;
		public Bitmap bitmap;
		public Long lastModifiedTime;
		public boolean scaleToFitView;
	}

	/**
	 * Runs on the decode_bitmap thread, so file decoding and database lookups stay off the thread
	 * that owns the views.
	 */
	private Handler.Callback decodeHandlerCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_DECODE_LOCAL_IMAGE: {
				DecodeData data = (DecodeData) msg.obj;
				ImageView imageView = data.imageView;
				String qid = data.qid;
				String imageQid = (String) imageView
						.getTag(R.id.image_relative_qid);
				// Stale check: if the view was rebound to another qid after this request was
				// posted, the request is dropped with no reply.
				if (TextUtils.equals(qid, imageQid)) {
					Bitmap bitmap = null;
					ImageEntity imageEntity = TableImage.getImageBysendId(qid);
					if (imageEntity != null) {
						String localUrLAddress = imageEntity
								.getLocalUrLAddress();
						bitmap = getBitmap(localUrLAddress);
					}
					if (bitmap != null) {
						ImageView iv = data.imageView;
						Bitmap scaledBitmap = scaleBitmapToFitView(bitmap,
								iv.getWidth(), iv.getHeight());
						// The original is recycled only when scaling produced a new object; when
						// no scaling was needed both names refer to the same bitmap, which must
						// survive to be shown.
						if (scaledBitmap != bitmap) {
							bitmap.recycle();
						}
						bitmap = scaledBitmap;
					}
					// A null bitmap is still sent back so that mHandler replaces the view's image
					// with the default.
					data.bitmap = bitmap;
					mHandler.obtainMessage(MESSAGE_DECODE_LOCAL_IMAGE_OK, data)
							.sendToTarget();
				}

				break;
			}
			case MESSAGE_DOWNLOAD_AND_DECODE_IMAGE: {
				DecodeData data = (DecodeData) msg.obj;
				ImageView imageView = data.imageView;
				final String url = data.url;
				// URL requests are matched against the plain tag, which showImageAsynOrNot set to
				// the URL.
				String imageUrl = (String) imageView.getTag();
				if (TextUtils.equals(imageUrl, url)) {
					String qid = data.qid;
					Long lastModifiedTime = data.lastModifiedTime;
					boolean scaleToFitView = data.scaleToFitView;
					int viewWidth = 0;
					int viewHeight = 0;
					// A view not yet laid out reports 0. In that case positive layout-param sizes
					// are used, while MATCH_PARENT and WRAP_CONTENT are negative and leave 0,
					// which turns scaling off.
					if (scaleToFitView) {
						viewWidth = imageView.getWidth();
						viewHeight = imageView.getHeight();
						if (viewWidth == 0 || viewHeight == 0) {
							ViewGroup.LayoutParams lp = imageView.getLayoutParams();
							if (viewWidth == 0 && lp.width > 0) {
								viewWidth = lp.width;
							}
							if (viewHeight == 0 && lp.height > 0) {
								viewHeight = lp.height;
							}
						}
					}
					// lastModifiedTime unboxes safely here because showImageAsynOrNot returns
					// early on null. A bitmap comes back only when an up-to-date local file
					// exists. Otherwise a download is queued and the result reaches the view later
					// through the callback, so no reply is sent here.
					Bitmap bitmap = loadImageAsynHasNoCache(url,
							lastModifiedTime, qid, getImageCallback(imageView),
							viewWidth, viewHeight);
					if (bitmap != null) {
						data.bitmap = bitmap;
						mHandler.obtainMessage(
								MESSAGE_DOWNLOAD_AND_DECODE_IMAGE_OK, data)
								.sendToTarget();
					}
				}

				break;
			}
			default:
				// Returning false passes the message on to the Handler's own handleMessage.
				return false;
			}
			return true;
		};

	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case MESSAGE_DECODE_LOCAL_IMAGE_OK: {
				DecodeData data = (DecodeData) message.obj;
				ImageView imageView = data.imageView;
				Bitmap bitmap = data.bitmap;
				String qid = data.qid;
				String imageQid = (String) imageView
						.getTag(R.id.image_relative_qid);
				// Same stale check as on the decode thread, repeated because the view may have
				// been rebound while this reply waited in the queue.
				if (TextUtils.equals(qid, imageQid)) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						imageView.setImageResource(DEFAULT_AVATAR_RES);
					}
					imageView.postInvalidate();
				}
				break;
			}
			case MESSAGE_DOWNLOAD_AND_DECODE_IMAGE_OK: {
				DecodeData data = (DecodeData) message.obj;
				ImageView imageView = data.imageView;
				Bitmap bitmap = data.bitmap;
				String url = data.url;
				String imageUrl = (String) imageView.getTag();
				if (TextUtils.equals(url, imageUrl)) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						imageView.setImageResource(DEFAULT_AVATAR_RES);
					}
					imageView.postInvalidate();
				}
				break;
			}
			default: {
				Task task = (Task) message.obj;
				// Only a decoded download with a known server time is recorded, mapping the qid to
				// the new local file and URL so later requests with the same time skip
				// downloading.
				if (task.bitmap != null && task.lastModifiedTime != null) {
					ImageEntity entity = new ImageEntity();
					entity.setQid(task.qid);
					entity.setLastModifiedTime(task.lastModifiedTime);
					entity.setLocalUrLAddress(task.localUrLAddress);
					entity.setUrl(task.path);
					TableImage.insertImageEntity(entity);
				}

				// The callback sets the image only if the view's tag still equals the task's URL.
				task.callback.loadImage(task.bitmap, task.path);

				// The older file is deleted only after a strictly newer server time replaced the
				// entry, and only when the new download went to another file.
				if (task.entity != null
						&& task.lastModifiedTime > task.entity
								.getLastModifiedTime()
						&& !task.entity.getLocalUrLAddress().equals(task.localUrLAddress)) {
					// 文件删除
					File file = new File(task.entity.getLocalUrLAddress());
					if (file.exists()) {
						file.delete();
					}
				}

				break;
			}
			}
		}
	};

	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private Thread thread;
	/**
	 * Download loop. It takes tasks from the front of the list, and since new tasks are inserted
	 * at index 0 the newest request is served first. It downloads, decodes, scales, caches and
	 * posts each task. Here this is the Runnable itself, the same monitor that producers and
	 * release notify on.
	 */
	private Runnable runnable = new Runnable() {

		@SuppressWarnings("unused")
		@Override
		public void run() {
			try {
				while (isRunning) {
					while (isRunning && taskQueue.size() > 0) {
						// Only this thread removes entries, so the list cannot empty between the
						// size check and remove(0).
						Task task = taskQueue.remove(0);
						// A failed or cancelled download returns null and the task is dropped
						// without a callback, so the view keeps its current image.
						File cacheFile = downloadImage(task.path, task.qid);

						if (cacheFile == null) {
							continue;
						}
						if (!isRunning) {
							break;
						}
						try {
							task.localUrLAddress = cacheFile.getPath();
							Bitmap bitmap = getBitmap(task.localUrLAddress);
							// 加入传入控件的宽和高
							if (bitmap != null) {
								Bitmap scaledBitmap = scaleBitmapToFitView(
										bitmap, task.viewWidth, task.viewHeight);
								if (scaledBitmap != bitmap) {
									bitmap.recycle();
								}
								bitmap = scaledBitmap;
							}
							task.bitmap = bitmap;
						} catch (Exception e) {
							task.bitmap = null;
							e.printStackTrace();
						}

						if (!isRunning) {
							break;
						}

						// Cached under the request URL; a null bitmap is stored as a reference to
						// null, which loadImageAsynHasNoCache treats as a miss and removes.
						bitmapCatches.put(task.path, new SoftReference<Bitmap>(
								task.bitmap));
						if (mHandler != null) {
							Message message = mHandler.obtainMessage();
							message.obj = task;
							mHandler.sendMessage(message);
						}
					}

					if (isRunning) {
						synchronized (this) {
							try {
								// Rechecked under the lock: producers add before taking the
								// monitor to notify, so a task added just after the outer loop
								// ended is seen here instead of waiting forever.
								if (isRunning && taskQueue.isEmpty()) {
									wait();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} finally {
				// Counted down in finally so that release's await returns even if the loop ends
				// with an exception.
				finished.countDown();
			}
		}
	};
	/**
	 * Keyed by image URL; soft references let the collector reclaim bitmaps under memory pressure,
	 * after which lookups miss and decode again.
	 */
	private Map<String, SoftReference<Bitmap>> bitmapCatches = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	/**
	 * Synchronized list used as a stack: producers insert at 0 and the download thread removes
	 * from 0.
	 */
	private List<Task> taskQueue = Collections.synchronizedList(new ArrayList<Task>());
	private CountDownLatch finished = new CountDownLatch(1);

	/**
	 * Shutdown order: stop the decode looper, clear isRunning, wake the download thread, then wait
	 * for both threads to end. Cached bitmaps are recycled only after both have finished, so
	 * neither thread is still decoding or scaling one. The nulled fields leave this instance
	 * unusable, so releaseInstance discards it.
	 */
	private void release() {
		decodeThread.quit();
		decodeHandler.removeMessages(MESSAGE_DECODE_LOCAL_IMAGE);
		mHandler.removeMessages(MESSAGE_DECODE_LOCAL_IMAGE_OK);

		isRunning = false;
		// isRunning is already false, so waking a waiting loop makes it exit.
		synchronized (runnable) {
			runnable.notify();
		}
		try {
			// Waits for the decode thread to finish the message it is handling, since quit stops
			// it taking further messages.
			decodeThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			finished.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mHandler.removeCallbacksAndMessages(null);
		for (SoftReference<Bitmap> bsf : bitmapCatches.values()) {
			Bitmap b = bsf.get();
			if (b != null) {
				b.recycle();
			}
		}

		thread = null;
		runnable = null;
		bitmapCatches.clear();
		bitmapCatches = null;
	}

	public static void releaseInstance() {
		if (mImageManager != null) {
			mImageManager.release();
			mImageManager = null;
		}
	}

	public static AvatarManager getInstance() {
		if (mImageManager == null) {
			mImageManager = new AvatarManager();
		}
		return mImageManager;
	}

	/**
	 * isRunning must be true before the thread starts, or the loop would exit at once.
	 */
	private AvatarManager() {
		isRunning = true;
		thread = new Thread(runnable);
		thread.start();
		decodeThread = new HandlerThread("decode_bitmap");
		decodeThread.start();
		// getLooper waits until the HandlerThread's looper exists, so decodeHandler is ready when
		// the constructor returns.
		decodeHandler = new Handler(decodeThread.getLooper(), decodeHandlerCallback);
	}

	/**
	 * Shows the default at once only when the view held another qid, so rebinding the same qid,
	 * for example in a scrolled list, does not flash the default.
	 */
	private void setAvatar(String qid, ImageView imageView) {
		String imageQid = (String) imageView.getTag(R.id.image_relative_qid);
		if (!TextUtils.equals(imageQid, qid)) {
			imageView.setImageResource(DEFAULT_AVATAR_RES);
		}
		imageView.setTag(R.id.image_relative_qid, qid);
		DecodeData data = new DecodeData();
		data.imageView = imageView;
		data.qid = qid;
		decodeHandler.obtainMessage(MESSAGE_DECODE_LOCAL_IMAGE, data)
				.sendToTarget();
	}

	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			// Recycles only a non-null, not yet recycled bitmap, then asks the collector to run.
			System.gc();
		}
	}

	/**
	 * 用于异步加载图片
	 * 
	 * @param imageView
	 *            目标View
	 * @param srcUrl
	 *            图片URL
	 * @param qid
	 *            终端qid
	 * @param lastModifiedTime
	 *            服务器上图片最后修改时间
	 */
	public void showImageAsynOrNot(ImageView imageView, String srcUrl,
			String qid, Long lastModifiedTime) {
		// Shows the default until ready and scales to the view.
		showImageAsynOrNot(imageView, srcUrl, qid, lastModifiedTime, true, true);
	}

	public void showImageAsynOrNot(ImageView imageView, String srcUrl,
			String qid, Long lastModifiedTime, boolean useDefaultWhenNotReady,
			boolean scaleToFitView) {

		// A null or 0 time means there is no image to fetch. The tag is cleared so that any reply
		// still pending for this view no longer matches.
		if (lastModifiedTime == null || 0 == lastModifiedTime.longValue()) {
			imageView.setTag(null);
			imageView.setImageResource(DEFAULT_AVATAR_RES);

			return;
		} else {
			if (useDefaultWhenNotReady) {
				String imageUrl = (String) imageView.getTag();
				// The default replaces the current image only if the view was showing another URL.
				if (!TextUtils.equals(imageUrl, srcUrl)) {
					imageView.setImageResource(DEFAULT_AVATAR_RES);
				}
			}
			imageView.setTag(srcUrl);
			DecodeData data = new DecodeData();
			data.imageView = imageView;
			data.url = srcUrl;
			data.qid = qid;
			data.lastModifiedTime = lastModifiedTime;
			data.scaleToFitView = scaleToFitView;
			decodeHandler.obtainMessage(MESSAGE_DOWNLOAD_AND_DECODE_IMAGE,
					data).sendToTarget();
		}
	}

	/**
	 * Chooses by stored time: with a stored time of 1000, a request with 1200 queues a download
	 * and keeps the old entity so its file can be deleted later. A request with 1000 whose file
	 * exists is served from the cache or by decoding the file. A missing file also queues a
	 * download. Only the last case returns a bitmap.
	 */
	private Bitmap loadImageAsynHasNoCache(String path, long lastModifiedTime,
			String qid, ImageCallback imageCallback, int viewWidth,
			int viewHeight) {
		ImageEntity entity = TableImage.getImageBysendId(qid);
		if (entity == null || lastModifiedTime > entity.getLastModifiedTime()) {
			Task task = new Task();
			task.path = path;
			task.lastModifiedTime = lastModifiedTime;
			task.qid = qid;
			task.callback = imageCallback;
			task.entity = entity;

			// 传入控件的宽和高
			task.viewWidth = viewWidth;
			task.viewHeight = viewHeight;

			// Task.equals compares path only, so a URL already waiting in the list is not queued
			// twice.
			if (!taskQueue.contains(task)) {
				taskQueue.add(0, task);
				synchronized (runnable) {
					runnable.notify();
				}
			}

		} else {
			// The record is up to date, but its file may no longer exist, so it is downloaded
			// again.
			String localFile = entity.getLocalUrLAddress();
			File file = new File(localFile);
			if (!file.exists()) {
				Task task = new Task();
				task.path = path;
				task.lastModifiedTime = lastModifiedTime;
				task.qid = qid;
				task.callback = imageCallback;
				task.entity = entity;

				// 传入控件的宽和高
				task.viewWidth = viewWidth;
				task.viewHeight = viewHeight;
				if (!taskQueue.contains(task)) {
					taskQueue.add(0, task);
					synchronized (runnable) {
						runnable.notify();
					}
				}
			} else {

				Bitmap bitmap;
				// A reference cleared by the collector is removed and the file is decoded again.
				if (bitmapCatches.containsKey(path)) {
					SoftReference<Bitmap> rf = bitmapCatches.get(path);
					bitmap = rf.get();

					if (bitmap != null) {
						return bitmap;
					} else {
						bitmapCatches.remove(path);
					}
				}
				bitmap = getBitmap(localFile);

				// 加入传入控件的宽和高
				if (bitmap != null) {
					Bitmap scaledBitmap = scaleBitmapToFitView(bitmap,
							viewWidth, viewHeight);
					if (scaledBitmap != bitmap) {
						bitmap.recycle();
					}
					bitmap = scaledBitmap;
				}

				// Stored under the URL recorded in the entity rather than the path argument.
				bitmapCatches.put(entity.getUrl(), new SoftReference<Bitmap>(
						bitmap));
				return bitmap;
			}

		}

		return null;
	}

	/**
	 * One download job. The download thread fills localUrLAddress and bitmap, and mHandler reads
	 * them to update the database and the view.
	 */
	class Task {
		ImageEntity entity;
		String path = null;
		Long lastModifiedTime = null;
		String qid = "";
		String localUrLAddress = "";
		Bitmap bitmap = null;
		ImageCallback callback = null;

		// 传入控件的参数
		int viewWidth;
		int viewHeight;

		@Override
		public boolean equals(Object o) {
			Task task = (Task) o;
			return task.path.equals(path);
		}

	}

	public interface ImageCallback {
		public void loadImage(Bitmap bitmap, String path);
	}

	public static Bitmap getBitmap(String absolutePath) {
		Bitmap bitmap = null;
		try {
			// Decodes through PhotoKit with the two 200f bounds. Any exception is swallowed and
			// yields null, which callers treat as no image.
			bitmap = new PhotoKit().compressImageFromFile(absolutePath, 200f,
					200f);
		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * Only shrinks, keeping the aspect ratio, and does nothing when either view size is not
	 * positive. For example, 400x300 into 200x200 gives ratios 0.5 and 0.667, so ratio 0.5 and
	 * 200x150. It returns the same object when not scaled, which callers test before recycling.
	 */
	private static Bitmap scaleBitmapToFitView(Bitmap bitmap, int viewWidth,
			int viewHeight) {
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		if ((srcWidth > viewWidth || srcHeight > viewHeight) && viewWidth > 0
				&& viewHeight > 0) {
			float hRatio = (float) viewWidth / (float) srcWidth;
			float vRatio = (float) viewHeight / (float) srcHeight;
			float ratio = Math.min(hRatio, vRatio);

			int zoomedWidth = Math.round(srcWidth * ratio);
			int zoomedHeight = Math.round(srcHeight * ratio);
			bitmap = Bitmap.createScaledBitmap(bitmap, zoomedWidth,
					zoomedHeight, true);
		}
		return bitmap;
	}

	private ImageCallback getImageCallback(final ImageView imageView) {

		// Runs on mHandler's thread and touches the view only if its tag still equals the
		// completed URL.
		return new ImageCallback() {
			@Override
			public void loadImage(Bitmap bitmap, String path) {

				String tag = (String) imageView.getTag();
				Log.d(TAG, "path==" + path + "==imageView.getTag()==" + tag);
				if (TextUtils.equals(path, tag)) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						imageView.setImageResource(DEFAULT_AVATAR_RES);
					}
					imageView.postInvalidate();
				}

			}
		};

	}

	/**
	 * Streams the URL into a file derived from the qid. On an IOException, or when isRunning turns
	 * false mid-read, the partial file is deleted and null is returned; otherwise it returns the
	 * written file.
	 */
	private File downloadImage(String imageUri, String qid) {
		HttpURLConnection conn = null;
		InputStream is = null;
		File cacheFile = null;
		BufferedOutputStream bos = null;
		boolean isCanceled = false;
		try {
			URL myFileUrl = new URL(imageUri);
			conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();

			// The target path depends only on the qid, which is why mHandler compares old and new
			// paths before deleting the older file.
			cacheFile = FileManager.createFileOfImage(FileManager.getAvatar(qid));
			bos = new BufferedOutputStream(new FileOutputStream(cacheFile));
			byte[] buf = new byte[1024];
			int len;
			Log.i(TAG, "write file to " + cacheFile.getCanonicalPath());
			while ((len = is.read(buf)) > 0) {
				bos.write(buf, 0, len);
				if (!isRunning) {
					isCanceled = true;
					break;
				}
			}
			is.close();
			bos.close();
		} catch (IOException e) {
			isCanceled = true;
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (bos != null) {
					bos.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (isCanceled && cacheFile != null && cacheFile.exists()) {
			cacheFile.delete();
			cacheFile = null;
		}
		return cacheFile;
	}

	/**
	 * Checks in order: null qid, contact, customer service, service worker. It returns true only
	 * when one of these set an image. For service workers the qid itself is parsed as the service
	 * type, and Integer.parseInt throws on a non-numeric qid.
	 */
	public static boolean setSpecialAvatar(ImageView avatarView, String qid,
			int relativeFlag) {
		Log.d(TAG, "setSpecialAvatar() " + qid + "==" + "flags==" + relativeFlag);
		boolean isSpecialManager = false;
		if (avatarView != null) {
			if (qid == null) {
				avatarView.setImageResource(DEFAULT_AVATAR_RES);
				isSpecialManager = true;
			} else if (RelativeInfo.hasFlag(ContactFlags.CONTACT,
					relativeFlag)) {
				avatarView.setImageResource(ResourceManager
						.getDrawable("avatar_contact"));
				isSpecialManager = true;
			} else if (RelativeInfo.hasFlag(ContactFlags.CUSTOMER_SERVICE,
					relativeFlag)) {
				avatarView.setImageResource(ResourceManager
						.getDrawable("avatar_kefu"));
				isSpecialManager = true;
			} else if (RelativeInfo.hasFlag(ContactFlags.SERVICE_WORKER,
					relativeFlag)) {
				if (ConfigOfApplication.isTv()) {
					int[] imageAndBgs = getImageAndBackgroundRes(Integer
							.parseInt(qid));
					if (imageAndBgs != null && imageAndBgs.length > 1) {
						// An id of 0 means no resource, so that layer keeps its current image; for
						// example, on TV the last two service types set only a background.
						if(0 != imageAndBgs[0])avatarView.setBackgroundResource(imageAndBgs[0]);
						if(0 != imageAndBgs[1])avatarView.setImageResource(imageAndBgs[1]);
						isSpecialManager = true;
					} else {
						avatarView.setImageResource(getImageRes(Integer
								.parseInt(qid)));
						isSpecialManager = true;
					}
				} else {
					avatarView.setImageResource(getImageRes(Integer
							.parseInt(qid)));
					isSpecialManager = true;
				}
			} else {
				isSpecialManager = false;
			}
		}
		return isSpecialManager;
	}

	public static void setAvatar(ImageView avatarView, ImageView terminalType,
			String qid, int relativeFlag) {
		Log.d(TAG, "setAvatar() " + qid + "==" + "flags==" + relativeFlag);
		// Special avatars hide the terminal badge; other qids show the badge and load the image
		// asynchronously by qid.
		if (!setSpecialAvatar(avatarView, qid, relativeFlag)) {
			setTerminalType(terminalType, qid);
			AvatarManager.getInstance().setAvatar(qid, avatarView);
		} else {
			if (terminalType != null) {
				terminalType.setVisibility(View.INVISIBLE);
			}
		}
	}

	public static void setAvaterOfSomebody(ImageView avatarView,
			ImageView terminalType, String qid, int relativeFlag) {
		Log.d(TAG, "setAvatar() " + qid + "==" + "flags==" + relativeFlag);
		// The badge is hidden first and made visible again only in the last branch, through
		// setTerminalType.
		if (terminalType != null) {
			terminalType.setVisibility(View.INVISIBLE);
		}
		if (avatarView != null) {
			if (qid == null) {
				avatarView.setImageResource(DEFAULT_AVATAR_RES);
			} else if (RelativeInfo.hasFlag(ContactFlags.CONTACT,
					relativeFlag)) {
				avatarView.setImageResource(ResourceManager
						.getDrawable("avatar_contact"));
			} else if (RelativeInfo.hasFlag(ContactFlags.CUSTOMER_SERVICE,
					relativeFlag)) {
				avatarView.setImageResource(ResourceManager
						.getDrawable("avatar_kefu"));
			} else if (RelativeInfo.hasFlag(ContactFlags.SERVICE_WORKER,
					relativeFlag)) {
				if (ConfigOfApplication.isTv()) {
					// Unlike setSpecialAvatar, the service type is looked up from the community
					// service list by qid rather than parsed from it.
					int type = getServiceType(qid);
					int[] imageAndBgs = getImageAndBackgroundRes(type);
					 if (imageAndBgs != null && imageAndBgs.length > 1) {
						if(0 != imageAndBgs[0])avatarView.setBackgroundResource(imageAndBgs[0]);
						if(0 != imageAndBgs[1])avatarView.setImageResource(imageAndBgs[1]);
					
					} else {
						 int type2=	getServiceType(qid);
						avatarView.setImageResource(getImageRes(type2));
					}
				} else {
					avatarView.setImageResource(ResourceManager
							.getDrawable("avater_service_doctor_default"));
				}
			} else {
				setTerminalType(terminalType, qid);
				AvatarManager.getInstance().setAvatar(qid, avatarView);
			}
		}
	}

	public static void setTerminalType(ImageView terminalType, String qid) {

		if (terminalType != null) {
			terminalType.setVisibility(View.VISIBLE);
			// Codes 0, 6 and 1 choose the phone, PC and TV badge; any other code hides the badge.
			int terminalTypeRes = TerminalInterface.getTerminalType(qid);
			switch (terminalTypeRes) {

			case 0:
				terminalType.setImageResource(TERMINAL_TYPE_PHONE_RES);
				break;
			case 6:
				terminalType.setImageResource(TERMINAL_TYPE_PC_RES);
				break;
			case 1:
				terminalType.setImageResource(TERMINAL_TYPE_TV_RES);
				break;
			default:
				terminalType.setVisibility(View.INVISIBLE);
				break;
			}
		}
	}

	/**
	 * 获取后台服务对应的图片和背景图资源
	 */
	public static int[] getImageAndBackgroundRes(int type) {

		// Returns {background, image}. A phone gets no background and the DRAWABLES entry, and a
		// TV gets the DRAWABLES entry as background plus the TV image. For example, type 1 on a
		// phone gives {0, DRAWABLES[1]}. An unknown type, or a terminal that is neither, falls to
		// the fallback below, so the result is never null and always has two entries.
		boolean isTv = ConfigOfApplication.isTv();
		boolean isPhone = ConfigOfApplication.isTerminalPhone();
		int[] imageAndBackground = null;
		if (SERVICE_TYPE_MORE != type) {
			for (int i = 0; i < SERVICE_TYPES.length; i++) {
				if (SERVICE_TYPES[i] == type) {
					if (isPhone) {
						imageAndBackground = new int[] { 0, DRAWABLES[i] };
						break;
					} else if (isTv) {
						imageAndBackground = new int[] { DRAWABLES[i],
								TV_SERVICE_IMAGES[i] };
						break;
					}
				}
			}
		} else {
			if (isPhone) {
				imageAndBackground = new int[] {
						0,
						ResourceManager.getDrawable("avatar_service_more") };
			} else if (isTv) {
				imageAndBackground = new int[] {
						ResourceManager.getDrawable("menu_service_more"),
						ResourceManager.getDrawable("avatar_default") };
			}
		}

		if (imageAndBackground == null) {
			if (isPhone) {
				imageAndBackground = new int[] { 0,
						ResourceManager.getDrawable("avatar_service") };
			} else {
				imageAndBackground = new int[] { 0,
						ResourceManager.getDrawable("avatar_default") };
			}
		}
		return imageAndBackground;
	}

	/**
	 * Get the drawable resource for special qid service type
	 */
	public static int getImageRes(int type) {
		// Types 0 to 4 give the same drawables as DRAWABLES. SERVICE_TYPE_MORE and unknown types
		// depend on the terminal kind.
		int resid = 0;
		switch (type) {
		case SERVICE_TYPE_NURSE:
			resid = ResourceManager.getDrawable("menu_service_nurse");
			break;
		case SERVICE_TYPE_FAMILY_DOCTOR:
			resid = ResourceManager.getDrawable("menu_service_family");
			break;
		case SERVICE_TYPE_LAWYER:
			resid = ResourceManager.getDrawable("menu_service_lawyer");
			break;
		case SERVICE_TYPE_CONSULT:
			resid = ResourceManager.getDrawable("menu_service_eat");
			break;
		case SERVICE_TYPE_BUSINESS:
			resid = ResourceManager.getDrawable("menu_service_market");
			break;
		case SERVICE_TYPE_MORE:
			if (ConfigOfApplication.isTerminalPhone()) {
				resid = ResourceManager.getDrawable("avatar_service_more");
			} else {
				resid = ResourceManager.getDrawable("avatar_default");
			}

			break;
		default:
			if (ConfigOfApplication.isTerminalPhone()) {
				resid = ResourceManager.getDrawable("avatar_service");
			} else if (ConfigOfApplication.isTv()) {
				resid = ResourceManager.getDrawable("avatar_default");
			} else {
				if (ConfigOfApplication.isTerminalPhone()) {
					resid = ResourceManager.getDrawable("avatar_service");
				} else {
					resid = ResourceManager.getDrawable("avatar_default");
				}
			}
			break;
		}
		return resid;
	}

	/** TV端 **/
	public static int getServiceType(String qid) {
		// Scans the community service list for the entry whose relative_qid equals qid and returns
		// its service_type; with no match or no list it returns -1, which equals
		// SERVICE_TYPE_MORE.
		List<HashMap<String, Object>> mCommunityServiceSubMenuItemList = NVideoApp
				.getInstance().getCommnunityServiceList();
		if (mCommunityServiceSubMenuItemList != null) {
			for (int i = 0; i < mCommunityServiceSubMenuItemList.size(); i++) {
				HashMap<String, Object> sub = mCommunityServiceSubMenuItemList
						.get(i);
				String q = (String) sub.get("relative_qid");
				if (q != null && q.equals(qid)) {
					return (Integer) sub.get("service_type");
				}
			}
		}
		return -1;
	}
}
