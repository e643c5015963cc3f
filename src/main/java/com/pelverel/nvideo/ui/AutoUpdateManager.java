/*
 * Fetches an application package from a download URL and installs it, either through dialogs or in
 * the background. The dialog path starts at showUpdate: a version dialog, then on Update a
 * progress dialog and a worker thread that streams the file to disk. The background path, taken by
 * checkAndStart or autoCheckUpdateInfo, streams without dialogs and then attempts a shell-based
 * package install. Worker threads report only through the handler's numbered messages, which
 * update the bar, dismiss dialogs, show error toasts or start installation on the handler's
 * thread; the last constructed manager sits in a static field, and the task-based constructor
 * registers it with the server message dispatcher until stop or a dismissal removes it.
 */
package com.pelverel.nvideo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.CustomAlertDialog;
import com.pelverel.nvideo.ui.widget.FloatingMessageWindow;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.FileUtils;
import com.pelverel.nvideo.util.ToolKit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Map;

public final class AutoUpdateManager implements ServerMessageDispatcher.MethodListener {
	private Context context;

	private ProgressBar progressBar;

	private int progress;

	private Dialog downloadDialog;

	private Dialog updateDialog;

	private File apkFile;

	/**
	 * Package size in bytes shown in the update dialog; the map constructor replaces this default
	 * with file_size.
	 */
	private Long fileSize = 6291456L;
	
	private String versionName;
	
	private String versionDesc;
	
	private String downloadUrl;
	/**
	 * Set by the handler when a download finishes: false after the dialog path, true after the
	 * background path.
	 */
	public static boolean silentUpdate;
	
	private String fileName;
	
	/**
	 * Static, so shared by every instance: downloadDone stays true when a finished download was
	 * not installed because the app was not idle, and downloading keeps startBackgroundDownload to
	 * one worker at a time.
	 */
	private static boolean downloadDone = false;
	private static boolean downloading = false;
	
	/**
	 * Each constructor overwrites this, so getInstance returns the most recently constructed
	 * manager, or null before any exists.
	 */
	private static AutoUpdateManager instance;
	
	public static AutoUpdateManager getInstance() {
		return instance;
	}
	
	private ServerMessage task;
	
	private boolean forceUpdate;
	/**
	 * Expects file_size as a Number and the other keys as Strings; a missing file_size throws on
	 * unboxing.
	 */
	public AutoUpdateManager(Context context, Map<String, Object> map,
			boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
		this.context = context;
		this.fileSize = ((Number)map.get("file_size")).longValue();
		this.versionName = (String)map.get("app_version_name");
		this.versionDesc = (String)map.get("version_desc");
		this.downloadUrl = (String)map.get("download_url");
		
		// The downloaded package is stored under a file name derived from the URL.
		this.fileName = FileUtils.getFileName(downloadUrl);
		instance = this;
	}
	
	/**
	 * Reads only download_url from the task's object map; this is the only constructor that
	 * registers the manager as a dispatcher listener, and only when a dispatcher exists.
	 */
	public AutoUpdateManager(ServerMessage task) {
		this.task = task;
		Map<String, Object> objMap = task.getObjectAsMap();
		this.downloadUrl = (String)objMap.get("download_url");
		
		fileName = FileUtils.getFileName(downloadUrl);
		instance = this;
		
		final ServerMessageDispatcher smd = ServerMessageDispatcher.getInstance();
		if (smd != null)
			smd.addListener(instance);
	}
	
	public AutoUpdateManager(String url) {
		this.downloadUrl = url;
		fileName = FileUtils.getFileName(url);
		instance = this;
	}

	/**
	 * A no-argument Handler binds to the looper of the thread constructing the manager, so workers
	 * post codes here instead of touching views: 1 progress, 2 dialog download done, 3 download
	 * failure, 4 background download done, 5 install failure.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressBar.setProgress(progress);
				break;
			case 2:
				dismissDownloadDialog();
				downloadDone = true;
				silentUpdate = false;
				// Installs at once only when the app is idle; otherwise downloadDone stays true
				// and nothing is installed here.
				if (NVideoContext.getInstance().isIdleState()) {
					downloadDone = false;
		            installApk();
				}
				break;
			case 3:
				dismissDownloadDialog();
				ToastUtils.showToast(ResourceIds2.getStringId("silent_update_error"));
				break;
			case 4:
				downloadDone = true;
				silentUpdate = true;
				if (NVideoContext.getInstance().isIdleState()) {
					downloadDone = false;
					installSilently();
				}
				break;
			case 5:
				ToastUtils.showToast(ResourceIds2.getStringId("silent_update_error"));
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * A task counts as an update task only when its method value is 19.
	 */
	private static boolean isAutoUpdateTask(ServerMessage task) {
		if (task != null)  {
			int method = (Integer)task.get("method");
			return 19 == method;
		}
		return false;
	}
	
	/**
	 * True only for an update task whose map holds auto_update_flag as Boolean true; an absent or
	 * non-Boolean flag gives false.
	 */
	private static boolean isAutoUpdateEnabled(ServerMessage task) {
		if (task != null && isAutoUpdateTask(task)) {
			Map<String, Object> objMap = task.getObjectAsMap();
			if (objMap != null) {
				Object obj = objMap.get("auto_update_flag");
				AppLog.debug("AutoUpdateManager", "autoUpdateFlag is:" + obj);
				if (obj != null && obj instanceof Boolean)
					return ((Boolean)obj).booleanValue();
			}
		}
		
		return false;
	}
	
	/**
	 * Appends bin to each listed directory path and stops at the first path that exists.
	 */
	private static boolean hasSuBinary(String bin) {
		boolean has = false;
		// Looks for the binary in the usual system binary directories
		String[] suBinPath = { "/system/bin/", "/system/xbin/", "/system/sbin/",
				"/sbin/", "/vendor/bin/" };
		for (int i = 0; i < suBinPath.length; i++) {
			if (new File(suBinPath[i] + bin).exists()) {
				has = true;
				break;
			}
		}
		return has;
	}

	protected static boolean isRooted() {
		return hasSuBinary("");
	}
	
	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean isInForeground() {
		return true;
	}
	
	/**
	 * Unregisters the current instance and drops UI references; nulling handler also ends the
	 * background download loop, which runs only while handler is non-null.
	 */
	@Override
	public void stop() {
		AppLog.debug("AutoUpdateManager", "releaseDirectly().....");
		ServerMessageDispatcher smd = ServerMessageDispatcher.getInstance();
		smd.removeListener(AutoUpdateManager.instance);
		
		context = null;
		handler = null;
		progressBar = null;
		task = null;
	}

	@Override
	public void onServerMessage(int method, ServerMessage msg) {
	}

	@Override
	public void onRequestFailed(int method, int result, boolean consumeTime) {
		
	}

	@Override
	public int[][] getMethodCodes() {
		return new int[0][];
	}

	@Override
	public boolean isPersistent() {
		return true;
	}
	
	public void showUpdate() {
		showUpdateDialog();
	}
	
	/** Downloads the update of this url in the background and installs it silently. */
	public void autoCheckUpdateInfo() {
		startBackgroundDownload();
	}

	/**
	 * Update tasks with auto update enabled on a device passing isRooted start a background
	 * download and show a floating notice; non-update tasks open dialog 10; an update task failing
	 * either check does nothing.
	 */
	public void checkAndStart() {
		if (task != null) {
			if (isAutoUpdateEnabled(task) && isRooted()) {
				startBackgroundDownload();
				FloatingMessageWindow.hide();
				FloatingMessageWindow.showResource(ResourceIds2.getStringId("versiontitle_download"));
			}
			else if (!isAutoUpdateTask(task)) {
				NVideoContext.getInstance().showDialog(10, null, task);
			}
		}
	}

	public void dismissUpdate() {
		if (null != updateDialog) {
			updateDialog.dismiss();
			updateDialog = null;
		}
	}
	/**
	 * Context is cast to Activity without a check. The dialog is dismissed only while that
	 * activity is neither finishing nor, on API 17 and later, destroyed; otherwise it is left
	 * alone. With forceUpdate, closing it also finishes the activity.
	 */
	public void dismissDownloadDialog() {
		ServerMessageDispatcher smd = ServerMessageDispatcher.getInstance();
		if (instance != null)
			smd.removeListener(instance);
		boolean invalidContext = false;
		if (Build.VERSION.SDK_INT >= 17) {
			if (context != null && ((Activity) context).isDestroyed()) {
				invalidContext = true;
			}
		}
		if (null != context && !((Activity)context).isFinishing() && !invalidContext) {
			if (null != downloadDialog) {
				downloadDialog.dismiss();
				downloadDialog = null;
				if (forceUpdate)
					((Activity) context).finish();
			}
		}
	}

	/**
	 * Any earlier update dialog is dismissed before a new one is created, so at most one is
	 * referenced by updateDialog.
	 */
	private void showUpdateDialog() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		View view = LayoutInflater.from(context).inflate(
				ResourceIds2.getLayoutId("os_version_update_dialog"), null);
		dismissUpdate();
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
		updateDialog = builder.create();
		updateDialog.show();
		Window window = updateDialog.getWindow();
		window.setContentView(view);
		
		TextView textDesc = (TextView)view.findViewById(ResourceIds2.getViewId(""));
		// An empty or missing description falls back to the version_updatemsg string.
		if (null == versionDesc || "".equals(versionDesc)) {
			versionDesc = context.getResources().getString(
					ResourceIds2.getStringId("version_updatemsg"));
		}
		textDesc.setText(versionDesc);
		
		TextView textVersion = (TextView)view.findViewById(ResourceIds2.getViewId(""));
		textVersion.setText(context.getResources().getText(
				ResourceIds2.getStringId("version"))
				+ versionName);
		
		TextView textSize = (TextView)view.findViewById(ResourceIds2.getViewId(""));
		// Converts bytes to mebibytes with up to two decimals: 6291456 / 1048576 gives 6, shown as
		// "6"; 1572864 gives "1.5".
		DecimalFormat df = new DecimalFormat("#.##");
		textSize.setText(context.getResources().getText(
				ResourceIds2.getStringId("versionsize"))
				+ df.format(fileSize / 1.048576E06) + "");
		
		final Button buttonUpdate = (Button)view.findViewById(ResourceIds2.getViewId(""));
		
		Button buttonCancel = (Button)view.findViewById(ResourceIds2.getViewId(""));
		view.setLayoutParams(params);
		buttonUpdate.requestFocus();

		buttonUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissUpdate();
				showDownloadDialog();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissUpdateDialog();
				if (forceUpdate)
					((Activity) context).finish();
			}
		});
		
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int arg1, KeyEvent event) {
				boolean consume = false;
				// Back acts like Cancel, finishing the activity on a forced update; DPAD down
				// returns focus to Update; other keys pass through unconsumed.
				if (arg1 == KeyEvent.KEYCODE_BACK) {
					dismissUpdateDialog();
					
					if (forceUpdate) {
						((Activity) context).finish();
					}
					consume = true;
				} else if (arg1 == KeyEvent.KEYCODE_DPAD_DOWN) {
					buttonUpdate.requestFocus();
					consume = true;
				}
				return consume;
			}
		});
		
	}
	
	/**
	 * Unlike dismissUpdate, this also detaches the current instance from the dispatcher.
	 */
	private void dismissUpdateDialog() {
		dismissUpdate();
		if (instance != null){
			ServerMessageDispatcher smd = ServerMessageDispatcher.getInstance();
			smd.removeListener(instance);
		}
	}

	private void showDownloadDialog() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		View v = LayoutInflater.from(context).inflate(
				ResourceIds2.getLayoutId("os_version_download_dialog"), null);
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
		downloadDialog = builder.create();
		downloadDialog.show();
		Window window = downloadDialog.getWindow();
		
		window.setContentView(v);
		progressBar = (ProgressBar) v
				.findViewById(ResourceIds2.getViewId("progressBar"));
		progressBar.setVisibility(View.VISIBLE);
		
		// The back button is optional in the layout; it closes the dialog but clears
		// downloadCancelled, so the download keeps running, whereas Cancel and the back key set it
		// and stop the loop after its current chunk.
		Button buttonCancel = (Button)v.findViewById(ResourceIds2.getViewId(""));
		Button buttonBack = (Button)v.findViewById(ResourceIds2.getViewId(""));
		v.setLayoutParams(params);
		if (null != buttonBack) {
			buttonBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDownloadDialog();
					downloadCancelled = false;
				}
			});
		}

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDownloadDialog();
				downloadCancelled = true;
			}
		});

		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int arg1,
					KeyEvent event) {
				if (arg1 == KeyEvent.KEYCODE_BACK) {
					dismissDownloadDialog();
					downloadCancelled = true;
					return true;
				}
				return false;
			}
		});
		// The dialog and progress bar must exist before the worker starts, because its first
		// progress message updates progressBar.
		startDownload();
	}

	/**
	 * Written on the UI thread and read by the dialog download worker as its loop condition.
	 */
	private boolean downloadCancelled = false;
	private void startDownload() {
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(downloadUrl);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// Both timeouts are 5000 ms, so a stalled connect or read ends in an
					// IOException and message 3.
					conn.setReadTimeout(5000);
					conn.setConnectTimeout(5000);
					conn.connect();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					// A null target file reports failure through message 3.
					apkFile = FileUtils.getApkFile(fileName);
					if (null == apkFile) {
						handler.sendEmptyMessage(3);
						return;
					}
					if (null != apkFile) {
						// Creating the path as directories and then deleting it leaves the parent
						// directories in place and the path itself free for the new file.
						if (!apkFile.exists()) {
							apkFile.mkdirs();
						}
						if (apkFile.exists()) {
							apkFile.delete();
						}
					} else {
						return;
					}
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte buf[] = new byte[2048];
					do {
						int numread = is.read(buf);
						count += numread;
						// Percentage of the reported content length: after 1048576 of 4194304
						// bytes, progress is 25. A progress message is posted for every read,
						// including the final one.
						progress = (int) (((float) count / length) * 100);
						handler.sendEmptyMessage(1);
						// A read of zero or fewer bytes marks the end and posts completion;
						// cancellation leaves the loop without message 2.
						if (numread <= 0) {
							handler.sendEmptyMessage(2);
							break;
						}
						fos.write(buf, 0, numread);
					} while (!downloadCancelled);
					fos.close();
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
				}
			}
		}).start();
	}

	/**
	 * Synchronized with the static downloading flag so only one background download runs across
	 * all instances; returns whether a new worker was started. The worker clears the flag in
	 * finally whatever the outcome.
	 */
	private synchronized boolean startBackgroundDownload() {
		boolean fork = false;
		if (!downloading) {
			fork = true;
			downloading = true;
			new Thread(new Runnable() {
				public void run() {
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl)
								.openConnection();
						conn.connect();
						long length = conn.getContentLength();
						InputStream is = conn.getInputStream();
						apkFile = FileUtils.getApkFile(fileName);
						if (null == apkFile) {
							handler.sendEmptyMessage(3);
							return;
						}
						if (null != apkFile) {
							if (!apkFile.exists()) {
								apkFile.mkdirs();
							}
							if (apkFile.exists()) {
								apkFile.delete();
							}
						}
						
						FileOutputStream fos = new FileOutputStream(apkFile);
						byte buf[] = new byte[2048];
						float loggedFraction = 0.0f;
						long downloadSize = 0L;
						// Loops until a read returns zero or less, which posts message 4, or until
						// stop nulls handler, which ends the loop after the current chunk without
						// message 4.
						do {
							int numread = is.read(buf);
							if (numread <= 0) {
								if (handler != null)
									handler.sendEmptyMessage(4);
								break;
							}
							fos.write(buf, 0, numread);
							
							downloadSize += numread;
							// Logs about every five percentage points: a chunk raising the
							// percentage from 0 to 5.2 logs and records 5.2, and the next log
							// needs more than 10.2.
							float fraction = (downloadSize*100.0f)/length;
							if (fraction - loggedFraction > 5.0f) {
								loggedFraction = fraction;
								AppLog.debug("AutoUpdateManager", "auto update download, progress:" + String.format("", fraction) + "%");
							}
						} while (handler != null);
						
						fos.close();
						is.close();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						downloading = false;
					}
				}
			}).start();
		}
		
		return fork;
	}

	/**
	 * Does nothing if the file is missing. The system installer is opened on a file URI with the
	 * package MIME type; FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context.
	 */
	private void installApk() {

		if (apkFile == null || !apkFile.exists())
			return;
		AppState.setSilentInstallApk(false);
		try {
			ToolKit.chmodFile(apkFile.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + apkFile.toString()),
					"application/vnd.android.package-archive");
			
			NVideoContext.getContext().startActivity(intent);
			StartupActivity.finishStartup();
			
			// On TV system builds, close all activities and end this process
			if (AppConfig.isTvTerminal() && AppConfig.isVersionSystem()) { 
				NVideoContext.getInstance().finishActivities();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} catch (Exception e) {
			// Any exception, including a failed activity start, ends in the install error toast
			// through message 5.
			handler.sendEmptyMessage(5);
			e.printStackTrace();
		}
	}
	
	/**
	 * Falls back to installApk when isRooted is false. Otherwise a worker runs pm install -r,
	 * which replaces the installed package, and waits for it to exit; returns true only when that
	 * worker was started.
	 */
	private boolean installSilently() {
		boolean started = false;
		if (!isRooted()) {
			installApk();
		}
		else {
			AppLog.debug("AutoUpdateManager", "installSilent() " + AppConfig.getVersionName() + ", " + apkFile);
			if (apkFile != null && apkFile.exists()) {
				Thread thread = new Thread() {
					public void run() {
						// The silent install flag stays raised for the worker's duration and is
						// lowered after the process ends or fails.
						AppState.setSilentInstallApk(true);
						Process process = null;
						try {
							FloatingMessageWindow.hide();
							String cmd = "pm install -r " + apkFile + "\n";
							
							// When the probe finds the binary, the command is written to the
							// spawned process's standard input; otherwise it is executed directly.
							if (hasSuBinary("")) {
								process = Runtime.getRuntime().exec("");
								OutputStream os = process.getOutputStream();
								os.write(cmd.getBytes());
								os.flush();
								os.close();
							}
							else
								process = Runtime.getRuntime().exec(cmd);
							
							new Thread(new StreamDrainer(process.getErrorStream())).start();
					        new Thread(new StreamDrainer(process.getInputStream())).start();
					        process.waitFor();
					        AppLog.debug("AutoUpdateManager", "installSilent() END");
						} catch (Exception e) {
							onSilentInstallFailed();
							e.printStackTrace();
						}
				        finally {
				        	if (process != null) {
				        		process.destroy();
				        		FloatingMessageWindow.hide();
				        	}
				        }
						AppState.setSilentInstallApk(false);
					}
				};
				thread.start();
				started = true;
			}
			else {
				AppLog.debug("AutoUpdateManager", "apk file not exist...");
			}
		}
		
		return started;
	}
	
	/**
	 * Runs on the install worker, so the error toast is routed through message 5 to the handler's
	 * thread.
	 */
	private void onSilentInstallFailed() {
		FloatingMessageWindow.hide();
		handler.sendEmptyMessage(5);
	}
	
	// Consumes a process stream so the process does not block on a full pipe
	private static class StreamDrainer implements Runnable {
        private InputStream ins;

        StreamDrainer(InputStream ins) {
            this.ins = ins;
        }

        /**
         * Reads and discards lines until end of stream, then closes the stream even if reading
         * failed.
         */
        public void run() {
            BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
            try {
				while (reader.readLine() != null){};
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        }
    }
	
}
