/*
 * Loads avatar bitmaps for ImageViews off the main thread and applies them only while the view
 * still shows the same request. Callers use showAvatar or displayAvatar. A request becomes a
 * ViewRequest message on a decode HandlerThread, which checks a soft-reference memory cache and
 * the files recorded in ImageDao or IconDao. Otherwise it queues a LoadRequest for a separate
 * loader thread, which downloads by POST, decodes, caches and posts the result to the main-thread
 * uiHandler; that handler records the file in the database and calls the view callback. Every
 * stage compares the view's tag with the request, so late results for a reused view are dropped;
 * the volatile running flag, the pending queue and the cache are shared by these threads, and
 * release() stops them in order.
 */
package com.pelverel.nvideo.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.database.ContactEntry;
import com.pelverel.nvideo.database.ContactFlags;
import com.pelverel.nvideo.database.IconDao;
import com.pelverel.nvideo.database.ImageDao;
import com.pelverel.nvideo.ResourceIds;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;

/**
 * 头像管理类，异步加载头像
 * 
 */
public final class AvatarManager {

	/**
	 * Lazily created singleton; release() clears it, so the next getInstance() builds a new one
	 * with fresh threads.
	 */
	private static AvatarManager instance = null;
	// 手机的图标
	private static int phoneIcon = ResourceIds2.getDrawableId("terminal_type_phone");
	// 电视的图标
	private static int tvIcon = ResourceIds2.getDrawableId("terminal_type_tv");
	// PC的图标
	private static int pcIcon = ResourceIds2.getDrawableId("terminal_type_pc");
	// 盒子的图标
	private static int boxIcon = ResourceIds2.getDrawableId("terminal_type_box");
	/**
	 * Fallback drawable wherever a load yields no bitmap.
	 */
	public static int defaultAvatarRes = ResourceIds2.getDrawableId("avatar_default");

	// 服务人员的索引
	private static final int[] serviceIndexes = new int[] { 0, 1, 2, 3, 4, 5, 6 };

	// 服务人员的图标
	private static final int[] serviceIcons = new int[] { ResourceIds2.getDrawableId("menu_service_nurse"),
			ResourceIds2.getDrawableId("menu_service_family"), ResourceIds2.getDrawableId("menu_service_lawyer"),
			ResourceIds2.getDrawableId("menu_service_eat"), ResourceIds2.getDrawableId("menu_service_market"),
			ResourceIds2.getDrawableId("menu_service_repair"), ResourceIds2.getDrawableId("menu_service_older") };

	// TV上服务人员的图标
	private static final int[] tvServiceIcons = new int[] {
			ResourceIds2.getDrawableId("menu_image_service_nurse"),
			ResourceIds2.getDrawableId("menu_image_service_family"),
			ResourceIds2.getDrawableId("menu_image_service_lawyer"), 0, 0, 0, 0
	};

	/**
	 * 头像回调接口
	 * 
	 */
	public static interface BitmapCallback {

		/**
		 * 头像加载完成
		 * 
		 * @param bitmap
		 * @param url
		 */
		void onBitmapLoaded(Bitmap bitmap, String url);
	}

	/**
	 * 头像的加载请求
	 * 
	 */
	class LoadRequest {

		/**
		 * The avatar URL: download address, memoryCache key and the value the callback checks
		 * against the view tag; request equality depends only on it.
		 */
		String key = null;

		/**
		 * Compared against the stored entry's updatedAt; a new file is saved to the database only
		 * when this is non-null.
		 */
		Long version = null;

		/**
		 * Relative QID used to name the downloaded file and saved as the ImageDao entry name.
		 */
		String fileKey = "";

		/**
		 * Filled in by the loader thread with the downloaded file's path before decoding.
		 */
		String filePath = "";

		Bitmap bitmap = null;

		/**
		 * Called on the main thread by uiHandler with the final bitmap, which may be null.
		 */
		BitmapCallback callback = null;

		/**
		 * Target size for scaleBitmap; 0 in either dimension leaves the decoded bitmap unscaled.
		 */
		int width;

		int height;

		/**
		 * Non-zero selects the product download and IconDao storage; 0 selects the relative
		 * download with relativeId and fileKey.
		 */
		int productId = 0;

		long relativeId;

		/**
		 * Database entry found before queuing, possibly stale; once a newer version is saved, its
		 * old file is deleted if the path differs.
		 */
		ContactEntry cacheEntry;

		@Override
		public boolean equals(Object o) {
			// pendingQueue.contains relies on this, so a second request for a URL already waiting
			// is not queued.
			LoadRequest lr = (LoadRequest) o;
			return lr.key.equals(key);
		}
	}

	/**
	 * Set in the constructor and cleared by shutdown; the loader loop, its wait and saveStream all
	 * poll it, so a shutdown ends downloads and the loop promptly.
	 */
	private volatile boolean running = false;

	/**
	 * 解码图像文件
	 * 
	 * @param filePath
	 *            文件绝对地址
	 * @return
	 */
	public static Bitmap decodeFile(String filePath) {
		Bitmap b = null;
		try {
			BitmapHelper bh = new BitmapHelper();
			// Decoding is delegated with a 200 by 200 bound; any exception is swallowed, so
			// callers only ever see null for a missing or unreadable file.
			b = bh.decodeFileScaled(filePath, 200.0F, 200.0F);
		} catch (Exception ex) {

		}
		return b;
	}

	/**
	 * 释放头像
	 */
	public static void release() {
		if (instance != null) {
			// Blocks until the decode and loader threads have finished (see shutdown).
			instance.shutdown();
			instance = null;
		}
	}

	/**
	 * 回收图片
	 * 
	 * @param bitmap
	 */
	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			// Only asks for a collection when a live bitmap was actually recycled.
			System.gc();
		}
	}

	/**
	 * 显示终端图标
	 * 
	 * @param imageView
	 *            ImageView
	 * @param type
	 *            int
	 */
	public static void showTerminalIcon(ImageView imageView, int type) {

		if (null == imageView) {

			return;
		}

		imageView.setVisibility(View.VISIBLE);
		// Type codes: 0 phone, 1 TV, 2 box, 6 PC; any other value hides the icon but keeps its
		// layout space (INVISIBLE, not GONE).
		switch (type) {

		case 0:
			imageView.setImageResource(phoneIcon);
			break;

		case 6:
			imageView.setImageResource(pcIcon);
			break;

		case 1:
			imageView.setImageResource(tvIcon);
			break;

		case 2:
			imageView.setImageResource(boxIcon);
			break;

		default:
			imageView.setVisibility(View.INVISIBLE);
			break;
		}
	}

	/**
	 * 显示头像
	 * 
	 * @param imageView
	 * @param qid
	 * @param flags
	 * @param serviceType
	 */
	public static void showAvatar(ImageView imageView, ImageView typeImageView, String qid, int flags, int serviceType) {
		// Static icons cover a null qid, contacts, customer service and service workers; only
		// other users get a terminal-type badge and an asynchronous avatar load.
		boolean applied = applyStaticIcon(imageView, qid, flags, serviceType);
		if (!applied) {
			showTerminalIcon(typeImageView, serviceType);
			AvatarManager.getInstance().requestAvatar(qid, imageView);
		} else {
			if (null != typeImageView) {
				// A static avatar never shows the terminal badge.
				typeImageView.setVisibility(ImageView.INVISIBLE);
			}
		}
	}

	private void requestAvatar(String key, ImageView imageView) {
		// This path uses the image_relative_qid tag slot, separate from the plain tag that
		// displayAvatarWithOptions uses, so both kinds of request can be tracked on one view.
		String oldKey = (String) imageView.getTag(ResourceIds.image_relative_qid);
		// Resets to the placeholder only when the view is rebound to another key, so reloading the
		// same key keeps the current image instead of flashing the default.
		if (!TextUtils.equals(oldKey, key))
			imageView.setImageResource(defaultAvatarRes);
		imageView.setTag(ResourceIds.image_relative_qid, key);

		ViewRequest iconReq = new ViewRequest();
		iconReq.view = imageView;
		iconReq.key = key;
		// Message 100 is handled on the decode thread by callbackHandler; it reads only the local
		// file recorded in ImageDao and never downloads.
		decodeHandler.obtainMessage(100, iconReq).sendToTarget();
	}

	/**
	 * 应用静态图像
	 * 
	 * @param imageView
	 * @param qid
	 * @param flags
	 * @param serviceType
	 */
	public static boolean applyStaticIcon(ImageView imageView, String qid, int flags, int serviceType) {
		// Returns whether a fixed drawable was applied; the checks run in order, so a qid flagged
		// both CONTACT and SERVICE_WORKER gets the contact icon.
		boolean applied = false;
		if (imageView != null) {
			if (qid == null) {
				imageView.setImageResource(defaultAvatarRes);
				applied = true;
			} else if (ContactFlags.hasFlag(ContactFlags.CONTACT, flags)) {
				imageView.setImageResource(ResourceIds2.getDrawableId("avatar_contact"));
				applied = true;
			} else if (ContactFlags.hasFlag(ContactFlags.CUSTOMER_SERVICE, flags)) {
				imageView.setImageResource(ResourceIds2.getDrawableId("avatar_kefu"));
				applied = true;
			} else if (ContactFlags.hasFlag(ContactFlags.SERVICE_WORKER, flags)) {// 服务人员
				boolean useServiceIcon = false;
				if (AppConfig.isTvTerminal()) {
					// On TV the qid itself is parsed as the service type, so it must be a decimal
					// integer here or NumberFormatException is thrown. The pair is background then
					// foreground; type 3 on TV has a 0 foreground, so only the background is set.
					int[] serviceIcon = getServiceIcons(Integer.parseInt(qid));
					if (serviceIcon != null && serviceIcon.length > 1) {
						if (0 != serviceIcon[0]) {
							imageView.setBackgroundResource(serviceIcon[0]);
						}
						if (0 != serviceIcon[1]) {
							imageView.setImageResource(serviceIcon[1]);
						}
					} else {
						useServiceIcon = true;
					}
				} else {
					useServiceIcon = true;
				}

				// 使用默认的ICON
				if (useServiceIcon) {
					// Uses the caller's serviceType argument, not the parsed qid used on TV.
					imageView.setImageResource(AvatarManager.getServiceIconRes(serviceType));
				}

				applied = true;
			}
		}
		return applied;
	}

	/**
	 * Runs on the decode HandlerThread: 100 loads a relative avatar from disk only, 102 an avatar
	 * by URL with a download fallback, 105 a local product icon; any other code returns false as
	 * unhandled.
	 */
	private Handler.Callback callbackHandler = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 100: {// 加载关联的头像
				ViewRequest vr = (ViewRequest) msg.obj;
				ImageView imageView = vr.view;
				String imgKey = vr.key;// 关联的QID

				// 校验Tag是否改变了
				String tag = (String) imageView.getTag(ResourceIds.image_relative_qid);
				// The view may have been rebound while the message waited; a mismatch drops the
				// request without any reply.
				if (TextUtils.equals(imgKey, tag)) {
					ContactEntry fileEntry = null;
					Bitmap bmp = null;

					fileEntry = ImageDao.findByRelativeQid(imgKey);
					if (null != fileEntry) {
						// The email field holds the file path, as written by uiHandler.
						String filePath = fileEntry.getEmail();
						bmp = decodeFile(filePath);
					}

					if (bmp != null) {
						int width = imageView.getWidth();
						int height = imageView.getHeight();
						// Scales to the view's current size; before layout that is 0, and
						// scaleBitmap then returns the bitmap unchanged.
						Bitmap scaledBmp = scaleBitmap(bmp, width, height);
						if (scaledBmp != bmp) {
							// The full-size decode is freed once a smaller copy exists; when no
							// scaling happened both references are the same object and must not be
							// recycled.
							bmp.recycle();
						}
						bmp = scaledBmp;
					}
					vr.bitmap = bmp;
					// Sent even with a null bitmap, so the main thread can restore the
					// placeholder.
					uiHandler.obtainMessage(101, vr).sendToTarget();
				}

				return true;
			}
			// 用户头像
			case 102: {
				ViewRequest vr = (ViewRequest) msg.obj;
				ImageView imageView = vr.view;
				String url = vr.tag;
				// Unlike case 100, this compares the plain view tag, which
				// displayAvatarWithOptions sets to the URL.
				String tag = (String) imageView.getTag();
				if (TextUtils.equals(tag, url)) {
					Bitmap bmp = null;
					int width = 0;
					int height = 0;

					long relativeId = vr.relativeId;
					String imgKey = vr.key;// 关联的QID
					Long productId = vr.productId;

					if (vr.sized) {
						width = imageView.getWidth();
						height = imageView.getHeight();
						// An unmeasured view reports 0, so fixed layout sizes are used instead:
						// width 0 with lp.width 120 uses 120, while MATCH_PARENT or WRAP_CONTENT
						// (negative) leave 0 and so no scaling.
						if (width == 0 || height == 0) {
							ViewGroup.LayoutParams lp = imageView.getLayoutParams();
							if (width == 0 && lp.width > 0) {
								width = lp.width;
							}

							if (height == 0 && lp.height > 0) {
								height = lp.height;
							}
						}
					}

					// Returns a bitmap from cache or disk, or null after queuing a download; in
					// the null case the callback built here updates the view later and no 103
					// message is sent.
					bmp = AvatarManager.this.loadRelativeBitmap(url, productId, relativeId, imgKey,
							createCallback(imageView), width, height);
					if (bmp != null) {
						vr.bitmap = bmp;
						uiHandler.obtainMessage(103, vr).sendToTarget();
					}
				}
			}
				return true;
			case 105: {
				ViewRequest vr = (ViewRequest) msg.obj;
				ImageView imageView = vr.view;
				String url = vr.tag;

				String tag = (String) imageView.getTag();
				if (TextUtils.equals(tag, url)) {
					Bitmap bmp = null;
					int width = 0;
					int height = 0;

					int productType = vr.productType;
					Long productId = vr.productId;

					if (vr.sized) {
						width = imageView.getWidth();
						height = imageView.getHeight();
						if (width == 0 || height == 0) {
							ViewGroup.LayoutParams lp = imageView.getLayoutParams();
							if (width == 0 && lp.width > 0) {
								width = lp.width;
							}

							if (height == 0 && lp.height > 0) {
								height = lp.height;
							}
						}
					}

					// Arguments map to loadLocalBitmap's key, version and productId, in that
					// order.
					bmp = AvatarManager.this.loadLocalBitmap(url, productId, productType, createCallback(imageView),
							width, height);
					if (bmp != null) {
						vr.bitmap = bmp;
						uiHandler.obtainMessage(106, vr).sendToTarget();
					}
				}
			}
				return true;
			}
			return false;
		}
	};

	/**
	 * Same flow as loadRelativeBitmap, but finds the file in IconDao by productId and queues a
	 * request with a non-zero productId, so the loader uses the product download.
	 */
	private Bitmap loadLocalBitmap(final String key, final long version, final int productId, BitmapCallback callback,
			int width, int height) {

		LoadRequest lr = null;
		ContactEntry fileEntry = IconDao.query(productId);
		// A stored file is used only if its updatedAt is at least the requested version; stored 5
		// with requested 7 is stale and falls through to a download.
		if (fileEntry != null && version <= fileEntry.getUpdatedAt()) {
			String filePath = fileEntry.getEmail();
			File file = new File(filePath);
			if (file.exists()) {
				// The cache is consulted only after the file is confirmed on disk, so a deleted
				// file forces a new download. A cleared soft reference returns null from get();
				// that entry is removed and the file decoded again.
				if (memoryCache.containsKey(key)) {
					Bitmap bmp = memoryCache.get(key).get();
					if (bmp != null) {
						return bmp;
					}
					memoryCache.remove(key);
				}

				// 读取本地文件中的头像
				Bitmap decodeFile = decodeFile(filePath);
				if (decodeFile != null) {
					Bitmap scaledBmp = scaleBitmap(decodeFile, width, height);
					if (scaledBmp != decodeFile) {
						decodeFile.recycle();
					}
					decodeFile = scaledBmp;

					// The phone field holds the URL key saved by uiHandler, so this caches under
					// the same key the lookup above uses.
					memoryCache.put(fileEntry.getPhone(), new SoftReference<Bitmap>(decodeFile));
					return decodeFile;
				}
			}
		}

		lr = new LoadRequest();
		lr.key = key;
		lr.version = version;
		lr.productId = productId;
		lr.callback = callback;
		lr.cacheEntry = fileEntry;
		lr.width = width;
		lr.height = height;

		if (!pendingQueue.contains(lr)) {
			// Inserted at the head, so the newest request downloads first; a URL already queued is
			// not added again and keeps its position and original callback.
			pendingQueue.add(0, lr);
			synchronized (loaderTask) {
				// The notify must hold the loaderTask monitor, the same one the loader waits on.
				loaderTask.notify();
			}
		}
		return null;
	}

	/**
	 * 加载RelativeBitmap
	 * 
	 * @param key
	 * @param version
	 * @param pId
	 * @param qid
	 * @param callback
	 * @param width
	 * @param height
	 * @return
	 */
	private Bitmap loadRelativeBitmap(final String key, final long version, long pId, String qid,
			BitmapCallback callback, int width, int height) {

		LoadRequest lr = null;
		// Looks the file up by relative QID in ImageDao; otherwise mirrors loadLocalBitmap, except
		// that the queued request keeps productId 0, so the loader calls downloadRelativeAvatar
		// with relativeId and the qid as file key.
		ContactEntry fileEntry = ImageDao.findByRelativeQid(qid);
		if (null != fileEntry && version <= fileEntry.getUpdatedAt()) {
			String filePath = fileEntry.getEmail();
			File file = new File(filePath);
			if (file.exists()) {
				if (memoryCache.containsKey(key)) {
					Bitmap bmp = memoryCache.get(key).get();
					if (null != bmp) {
						return bmp;
					}
					memoryCache.remove(key);
				}

				// 读取本地文件中的头像
				Bitmap decodeFile = decodeFile(filePath);
				if (null != decodeFile) {
					Bitmap scaledBmp = scaleBitmap(decodeFile, width, height);
					if (scaledBmp != decodeFile) {
						decodeFile.recycle();
					}
					decodeFile = scaledBmp;

					memoryCache.put(fileEntry.getPhone(), new SoftReference<Bitmap>(decodeFile));
					return decodeFile;
				}
			}
		}

		lr = new LoadRequest();
		lr.key = key;
		lr.version = version;
		lr.relativeId = pId;
		lr.fileKey = qid;
		lr.callback = callback;
		lr.cacheEntry = fileEntry;
		lr.width = width;
		lr.height = height;

		if (!pendingQueue.contains(lr)) {
			pendingQueue.add(0, lr);
			synchronized (loaderTask) {
				loaderTask.notify();
			}
		}
		return null;
	}

	private BitmapCallback createCallback(final ImageView imageView) {
		return new BitmapCallback() {

			@Override
			public void onBitmapLoaded(Bitmap bitmap, String url) {
				// Runs on the main thread after a download; the view is updated only if its plain
				// tag still equals the requested URL.
				String tag = (String) imageView.getTag();
				AppLog.debug("AvatarManager", "path==" + url + "==imageView.getTag()==" + tag);

				if (TextUtils.equals(url, tag)) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						imageView.setImageResource(defaultAvatarRes);
					}
				}
			}
		};
	}

	/**
	 * Body of the single loader thread: drains pendingQueue from the head, downloading, decoding,
	 * scaling, caching and posting each request to uiHandler, then waits on its own monitor until
	 * a load method or shutdown notifies.
	 */
	private Runnable loaderTask = new Runnable() {

		@Override
		public void run() {
			try {
				while (running) {
					while (running && pendingQueue.size() > 0) {
						LoadRequest req = pendingQueue.remove(0);
						File avatarFile = null;

						// 下载头像
						if (req.productId != 0) {
							avatarFile = downloadProductAvatar(req.key, req.productId);
						} else {
							avatarFile = downloadRelativeAvatar(req.key, req.relativeId, req.fileKey);
						}

						// 下载失败则跳过
						if (avatarFile == null) {
							// A failed download sends no reply, so the view keeps the placeholder
							// and the callback is never called.
							continue;
						}

						// Checked after the network call, so a shutdown during a download neither
						// decodes nor posts.
						if (!running) {
							break;
						}

						Bitmap bmp = null;
						try {
							req.filePath = avatarFile.getPath();
							bmp = decodeFile(req.filePath);

							if (bmp != null) {
								Bitmap scaledBmp = scaleBitmap(bmp, req.width, req.height);
								if (scaledBmp != bmp) {
									bmp.recycle();
								}
								bmp = scaledBmp;
							}

							req.bitmap = bmp;
						} catch (Exception e) {
							bmp = null;
							req.bitmap = bmp;
							e.printStackTrace();
						}

						if (!running) {
							break;
						}

						// 缓存图片
						memoryCache.put(req.key, new SoftReference<Bitmap>(bmp));
						// 显示图片
						if (uiHandler != null) {
							// The message keeps what = 0, so uiHandler reaches its default branch
							// and treats obj as a LoadRequest.
							Message msg = uiHandler.obtainMessage();
							msg.obj = req;
							uiHandler.sendMessage(msg);
						}
					}

					if (running) {
						synchronized (this) {
							try {
								// Rechecked under the monitor, so a notify between draining and
								// locking is not missed: a request added in that gap leaves the
								// queue non-empty and the wait is skipped.
								if (running && pendingQueue.isEmpty()) {
									wait();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} finally {
				// Released however the loop ends, including by an exception, so shutdown's await
				// returns.
				finishedLatch.countDown();
			}
		}
	};

	/**
	 * Fits the bitmap inside the expected box, keeping its aspect ratio, and never enlarges it:
	 * 400 by 300 into 100 by 100 gives ratios 0.25 and 0.333, minimum 0.25, result 100 by 75. If
	 * either expected size is 0 or less, or the bitmap already fits, the same object is returned.
	 */
	private static Bitmap scaleBitmap(Bitmap bitmap, int expectWidth, int expectHeight) {
		Bitmap scaledBitmap = bitmap;
		float bitmapWidth = bitmap.getWidth();
		float bitmapHeight = bitmap.getHeight();

		if ((bitmapWidth > expectWidth || bitmapHeight > expectHeight) && (expectWidth > 0 && expectHeight > 0)) {
			float widthRatio = expectWidth / bitmapWidth;
			float heightRatio = expectHeight / bitmapHeight;
			float minRatio = Math.min(widthRatio, heightRatio);
			scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmapWidth * minRatio),
					Math.round(bitmapHeight * minRatio), true);
		}
		return scaledBitmap;
	}

	/**
	 * Counted down once when the loader thread exits; shutdown waits on it before recycling cached
	 * bitmaps.
	 */
	private CountDownLatch finishedLatch = new CountDownLatch(1);

	/**
	 * Keyed by avatar URL; soft references let the VM reclaim bitmaps under memory pressure, and
	 * the synchronized wrapper covers access from the decode and loader threads.
	 */
	private Map<String, SoftReference<Bitmap>> memoryCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	/**
	 * Decode thread inserts at index 0, loader thread removes from index 0.
	 */
	private List<LoadRequest> pendingQueue = Collections.synchronizedList(new ArrayList<LoadRequest>());

	private Thread loaderThread;

	private HandlerThread handlerThread;

	private Handler decodeHandler;

	/**
	 * The no-argument Handler binds to the looper of the thread running the constructor, so
	 * getInstance must first be called on the main thread for views to be updated there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 101, 103 and 106 carry a ViewRequest and return early; anything else is a
			// LoadRequest from the loader thread.
			switch (msg.what) {
			case 101: {
				ViewRequest lv = (ViewRequest) msg.obj;
				ImageView imageView = lv.view;
				Bitmap b = lv.bitmap;
				String tag = (String) imageView.getTag(ResourceIds.image_relative_qid);
				// Rechecked on the main thread because the view may have been rebound while the
				// message was queued.
				if (TextUtils.equals(lv.key, tag)) {
					if (b != null)
						imageView.setImageBitmap(b);
					else
						imageView.setImageResource(defaultAvatarRes);
				}
			}
				return;
			case 103: {// 用户头像加载完成
				ViewRequest lv = (ViewRequest) msg.obj;
				ImageView imageView = lv.view;
				Bitmap b = lv.bitmap;
				String tag = (String) imageView.getTag();

				if (TextUtils.equals(lv.tag, tag)) {
					if (b != null) {
						imageView.setImageBitmap(b);
					} else {
						imageView.setImageResource(defaultAvatarRes);
					}
				}
			}
				return;
			case 106: {// Local 图片加载完成
				ViewRequest lv = (ViewRequest) msg.obj;
				ImageView imageView = lv.view;
				Bitmap b = lv.bitmap;

				String tag = lv.tag;
				String oldTag = (String) imageView.getTag();
				// Only this branch uses a per-request default drawable instead of
				// defaultAvatarRes.
				int defaultResource = lv.defaultRes;

				if (TextUtils.equals(tag, oldTag)) {
					if (b != null) {
						imageView.setImageBitmap(b);
					} else {
						imageView.setImageResource(defaultResource);
					}
				}
			}
				return;
			default:
				break;
			}

			LoadRequest lr = (LoadRequest) msg.obj;
			// Only a decoded download with a version is recorded, so a failure leaves the old
			// database entry in place.
			if (lr.bitmap != null && lr.version != null) {
				// 更新头像
				if (0 != lr.productId) {
					// Product icons go to IconDao with the productId in flags; relative avatars go
					// to ImageDao with the qid in name. Both store the path in email, the version
					// in updatedAt and the URL in phone, which the load methods read back.
					ContactEntry fileEntry = new ContactEntry();
					fileEntry.setFlags(lr.productId);
					fileEntry.setUpdatedAt(lr.version);
					fileEntry.setEmail(lr.filePath);
					fileEntry.setPhone(lr.key);
					IconDao.saveOrUpdate(fileEntry);
				} else {
					ContactEntry fileEntry = new ContactEntry();
					fileEntry.setName(lr.fileKey);
					fileEntry.setUpdatedAt(lr.version);
					fileEntry.setEmail(lr.filePath);
					fileEntry.setPhone(lr.key);
					ImageDao.saveImage(fileEntry);
				}
			}

			// Called even with a null bitmap, so the callback shows the placeholder.
			lr.callback.onBitmapLoaded(lr.bitmap, lr.key);

			// Deletes the superseded file only when the new version is newer and was written to a
			// different path; a shared path means the new file overwrote it and is kept.
			if (lr.cacheEntry != null && lr.version > lr.cacheEntry.getUpdatedAt()
					&& !lr.cacheEntry.getEmail().equals(lr.filePath)) {
				File file = new File(lr.cacheEntry.getEmail());
				if (file.exists()) {
					file.delete();
				}
			}
		}
	};

	/**
	 * The first call starts the loader thread and the decode HandlerThread.
	 */
	public static AvatarManager getInstance() {
		if (instance == null) {
			instance = new AvatarManager();
		}
		return instance;
	}

	private AvatarManager() {
		// Set before the loader starts, so its loop does not exit at once.
		running = true;
		loaderThread = new Thread(loaderTask);
		loaderThread.start();

		handlerThread = new HandlerThread("decode_bitmap");
		handlerThread.start();
		// Messages to decodeHandler are processed on the decode_bitmap thread by callbackHandler.
		decodeHandler = new Handler(handlerThread.getLooper(), callbackHandler);
	}

	private void shutdown() {
		// 停止解码线程
		handlerThread.quit();
		// 清空消息队列
		decodeHandler.removeMessages(100);
		// Queued main-thread results are dropped here, and all remaining messages once the loader
		// has finished.
		uiHandler.removeMessages(101);

		// 中断加载线程
		running = false;
		// Wakes a waiting loader so it sees running false and exits.
		synchronized (loaderTask) {
			loaderTask.notify();
		}
		try {
			// Waits for the decode thread to finish its current message after quit.
			handlerThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// 等待释放完成
		try {
			// Blocks until the loader leaves its loop; an in-progress download stops early because
			// saveStream checks running.
			finishedLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Anything the loader posted before stopping is discarded, so no callback runs after
		// shutdown.
		uiHandler.removeCallbacksAndMessages(null);

		// 清空内存缓存
		for (SoftReference<Bitmap> ref : memoryCache.values()) {
			// Recycled only after both worker threads have stopped, so no worker still uses these
			// bitmaps.
			Bitmap bitmap = ref.get();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}

		// 清空成员变量
		loaderThread = null;
		loaderTask = null;
		memoryCache.clear();
		// The instance cannot be reused after this; release() drops it so getInstance builds a new
		// one.
		memoryCache = null;
	}

	public void displayAvatar(ImageView imageView, long relativeId, String imgKey, Long productId) {
		// Resets to the placeholder on URL change and scales to the view size.
		displayAvatarWithOptions(imageView, relativeId, imgKey, productId, true, true);
	}

	/**
	 * 显示头像
	 * 
	 * @param imageView
	 *            imageView
	 * @param productId
	 *            产品编号
	 * @param relativeId
	 *            关联ID
	 * @param imgKey
	 *            关联的QID
	 * @param resetImage
	 *            重设图像
	 * @param sized
	 *            限制尺寸
	 */
	public void displayAvatarWithOptions(ImageView imageView, long relativeId, String imgKey, Long productId,
			boolean resetImage, boolean sized) {
		String url;

		// With no product id the tag is cleared, so any load still in flight for this view is
		// ignored when it finishes.
		if (productId == null || 0 == productId) {
			imageView.setTag(null);
			imageView.setImageResource(defaultAvatarRes);
			return;
		}

		// The URL is both the download address and the request's identity: view tag, cache key and
		// LoadRequest key.
		url = AppConfig.getAvatarUrl(relativeId, productId);
		AppLog.debug("AvatarManager", "image download url is:" + url);

		if (resetImage) {
			String tag = (String) imageView.getTag();
			if (!TextUtils.equals(tag, url)) {
				imageView.setImageResource(defaultAvatarRes);
			}
		}
		// Set before posting, so the decode thread and callbacks compare against this value.
		imageView.setTag(url);

		ViewRequest iconReq = new ViewRequest();
		iconReq.view = imageView;
		iconReq.tag = url;
		iconReq.relativeId = relativeId;
		iconReq.key = imgKey;
		iconReq.productId = productId;
		iconReq.sized = sized;

		decodeHandler.obtainMessage(102, iconReq).sendToTarget();
	}

	/**
	 * Posts product_id=<id> as the body; on HTTP 200 the response is saved to a file named from
	 * the product id. Returns null for any other status, on IOException, or when saveStream stops
	 * early.
	 */
	private File downloadProductAvatar(String filePath, long productId) {
		File imageFile = null;
		boolean done = false;
		HttpURLConnection conn = null;

		try {
			StringBuilder parms = new StringBuilder();
			parms.append("product_id");
			parms.append("=");
			parms.append(productId);
			byte[] postParms = parms.toString().getBytes("UTF-8");
			URL url = new URL(filePath);

			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Length", String.valueOf(postParms.length));
			conn.connect();
			OutputStream out = conn.getOutputStream();
			out.write(postParms);
			out.flush();
			out.close();

			int responseCode = conn.getResponseCode();
			AppLog.debug("AvatarManager", "responseCode is:" + responseCode);

			if (responseCode == 200) {
				InputStream is = conn.getInputStream();
				imageFile = FileUtils.createFile(FileUtils.avatarName(productId + ""));
				AppLog.info("AvatarManager", "write file to " + imageFile.getCanonicalPath());
				done = saveStream(is, imageFile);
				is.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// done stays false if the copy was cut short or threw, so an incomplete file never reaches
		// the decoder or the database.
		if (!done && imageFile != null && imageFile.exists()) {
			imageFile.delete();
			imageFile = null;
		}

		return imageFile;
	}

	/**
	 * Same as downloadProductAvatar, with relative_id in the body and the file named from imgKey;
	 * the connection is cast to HttpsURLConnection, so the URL must use https.
	 */
	private File downloadRelativeAvatar(String filePath, long relativeId, String imgKey) {
		File imageFile = null;
		boolean done = false;
		HttpsURLConnection conn = null;

		try {
			StringBuilder parms = new StringBuilder();
			parms.append("relative_id");
			parms.append("=");
			parms.append(relativeId);
			byte[] postParms = parms.toString().getBytes("UTF-8");
			URL url = new URL(filePath);

			conn = (HttpsURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Length", String.valueOf(postParms.length));
			conn.connect();
			OutputStream out = conn.getOutputStream();
			out.write(postParms);
			out.flush();
			out.close();

			int responseCode = conn.getResponseCode();
			AppLog.debug("AvatarManager", "responseCode is:" + responseCode);

			if (responseCode == 200) {
				InputStream is = conn.getInputStream();
				imageFile = FileUtils.createFile(FileUtils.avatarName(imgKey));
				AppLog.info("AvatarManager", "write file to " + imageFile.getCanonicalPath());
				done = saveStream(is, imageFile);
				is.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		if (!done && imageFile != null && imageFile.exists()) {
			imageFile.delete();
			imageFile = null;
		}

		return imageFile;
	}

	/**
	 * 视图的加载请求
	 * 
	 */
	private static class ViewRequest {

		public ImageView view;

		/**
		 * The avatar URL, compared with the view's plain tag.
		 */
		public String tag;

		public Long productId;

		public long relativeId;

		/**
		 * Relative QID; for message 100 it is compared with the image_relative_qid tag.
		 */
		public String key;

		/**
		 * True makes the decode thread scale to the view size; false passes 0 by 0, keeping the
		 * decoded size.
		 */
		public boolean sized;

		public int productType;

		public int defaultRes;

		public Bitmap bitmap;
	}

	/**
	 * 保存Stream
	 * 
	 * @param is
	 * @param imageFile
	 * @return
	 * @throws IOException
	 */
	private boolean saveStream(InputStream is, File imageFile) throws IOException {
		// Copies in 1 KB chunks and returns false as soon as running is cleared, so shutdown does
		// not wait for a whole download; a read of 0 or less ends the copy as complete.
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));
		try {
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) > 0) {
				bos.write(buffer, 0, len);
				if (!running) {
					return false;
				}
			}
			return true;
		} finally {
			// The file stream is closed on every exit; the caller closes the input stream.
			bos.close();
		}
	}

	/**
	 * 获取服务人员的图标
	 * 
	 * @param serviceType
	 *            服务人员的类型
	 * @return
	 */
	public static int[] getServiceIcons(int serviceType) {
		// 终端类型
		boolean isTvTerminal = AppConfig.isTvTerminal();
		// Returns {background, foreground}, where 0 means leave that layer alone. An exact match
		// at serviceIndexes position i gives phone {0, serviceIcons[i]} or TV {serviceIcons[i],
		// tvServiceIcons[i]}; -1 selects the "more" icons. Unknown types, and terminals that are
		// neither phone nor TV, fall to a phone or default avatar, so the result is never null and
		// always has two entries.
		boolean isPhoneTerminal = AppConfig.isPhoneTerminal();
		int[] result = null;

		// 精确匹配
		if (-1 != serviceType) {
			for (int i = 0; i < serviceIndexes.length; ++i) {
				if (serviceIndexes[i] == serviceType) {
					if (isPhoneTerminal) {// phone
						result = new int[] { 0, serviceIcons[i] };
					} else if (isTvTerminal) {// TV
						result = new int[] { serviceIcons[i], tvServiceIcons[i] };
					}
					break;
				}
			}
		} else {// 更多
			if (isPhoneTerminal) {// phone
				result = new int[] { 0, ResourceIds2.getDrawableId("avatar_service_more") };
			} else if (isTvTerminal) {// TV
				result = new int[] { ResourceIds2.getDrawableId("menu_service_more"),
						ResourceIds2.getDrawableId("avatar_default") };
			}
		}

		// 匹配默认
		if (result == null) {
			if (isPhoneTerminal) {// phone
				result = new int[] { 0, ResourceIds2.getDrawableId("avatar_service") };
			} else {
				result = new int[] { 0, ResourceIds2.getDrawableId("avatar_default") };
			}
		}

		return result;
	}

	/**
	 * 根据服务人员的类型，获取对应的图标
	 * 
	 * @param serviceType
	 *            服务人员的类型
	 * @return
	 */
	public static int getServiceIconRes(int serviceType) {
		// Types 0 to 6 map to the service menu icons; -1 and any other value give the "more"
		// avatar on a phone terminal and the default avatar otherwise.
		int result = 0;

		switch (serviceType) {
		case 0:
			result = ResourceIds2.getDrawableId("menu_service_nurse");
			break;
		case 1:
			result = ResourceIds2.getDrawableId("menu_service_family");
			break;
		// 律师
		case 2:
			result = ResourceIds2.getDrawableId("menu_service_lawyer");
			break;
		// 美食
		case 3:
			result = ResourceIds2.getDrawableId("menu_service_eat");
			break;
		// 购物
		case 4:
			result = ResourceIds2.getDrawableId("menu_service_market");
			break;
		// 维修
		case 5:
			result = ResourceIds2.getDrawableId("menu_service_repair");
			break;
		case 6:
			result = ResourceIds2.getDrawableId("menu_service_older");
			break;
		// 更多
		case -1:
			if (AppConfig.isPhoneTerminal()) {
				result = ResourceIds2.getDrawableId("avatar_service_more");
			} else {
				result = ResourceIds2.getDrawableId("avatar_default");
			}
			break;
		default:
			if (AppConfig.isPhoneTerminal()) {
				result = ResourceIds2.getDrawableId("avatar_service_more");
			} else if (AppConfig.isTvTerminal()) {
				result = ResourceIds2.getDrawableId("avatar_default");
			} else {
				if (AppConfig.isPhoneTerminal()) {
					result = ResourceIds2.getDrawableId("avatar_service_more");
				} else {
					result = ResourceIds2.getDrawableId("avatar_default");
				}
			}
			break;
		}

		return result;
	}
}
