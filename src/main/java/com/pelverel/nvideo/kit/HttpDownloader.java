package com.pelverel.nvideo.kit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 网络下载核心
 * 
 */
public final class HttpDownloader {

	public interface DownloadResultListener {

		/** 文件下载失败 */
		public static final int ERROR = -1;

		/** 文件下载成功 */
		public static final int OK = 1;

		/** 文件已存在,不需要下载 */
		public static final int EXIST = 2;

		/**
		 * 
		 * @param init
		 *            ERROR/OK/EXIST
		 * @param filePath
		 *            path of the target file, null if there is none
		 */
		public void onResult(int init, String filePath);
	}

	/**
	 * download music into Music dir
	 * 
	 * @param address
	 * @param fileName
	 * @param listener
	 *            if it is null, only download, no callback
	 */
	public static void downloadMusic(final String address, String fileName,
			final DownloadResultListener listener) {
		final File file = FileManager.getFileOfMusic(fileName);
		downloadFile(address, file, listener);

	}

	/**
	 * download file async.
	 * 
	 * @param address
	 *            file address
	 * @param file
	 *            save to which File
	 * @param listener
	 *            listen to the result
	 */
	public static void downloadFile(final String address, final File file,
			final DownloadResultListener listener) {
		// Each call starts its own thread, and the listener runs on that thread, not the caller's,
		// so UI code must switch threads itself.
		new Thread(new Runnable() {

			@Override
			public void run() {
				int init;
				// A null target reports ERROR with a null path and never opens a connection.
				if (file == null)
					init = DownloadResultListener.ERROR;
				else
					init = downFile(address, file);
				if (listener != null) {
					listener.onResult(init, file == null ? null : file.getPath());
				}
			}
		}).start();
	}

	/**
	 * download file sync.
	 * 
	 * @param urlStr
	 *            file url
	 * @param localFile
	 *            local path
	 * 
	 * @return ERROR/OK
	 */
	private static int downFile(String urlStr, File localFile) {

		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			// mkdirs on the file path creates it as an empty directory along with any missing
			// parents. The delete below removes just that last directory and leaves the parents.
			// An existing file is simply deleted.
			if (!localFile.exists()) /* 目标文件不存在，创建目标文件所在的目录 */
				localFile.mkdirs();
			if (localFile.exists()) /* 目标文件存在，删除目标文件 */
				localFile.delete();
			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			conn.connect();
			inputStream = new BufferedInputStream(conn.getInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(
					localFile));

			byte[] buffer = new byte[1024 * 4];
			int byteread = 0;
			while ((byteread = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, byteread);
			}

			inputStream.close();
			outputStream.flush();
			outputStream.close();
			return DownloadResultListener.OK;
		} catch (Exception e) {
			e.printStackTrace();
			return DownloadResultListener.ERROR;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
