/*
 * Builds paths under an app root, creates files there, and clears cache directories. The root is
 * external storage when it is mounted read-write and the internal data directory otherwise.
 * getAppRoot and getAvailableSpace pick the same storage, and getDirectory and getOrCreateFile
 * build on them. getOrCreateFile creates nothing once free space is 10 MiB or less; the ads,
 * images, apk and menu accessors all pass through it. clearDirectory and clearMenuCache sweep both
 * the external and internal roots. Menus are stored with Java object serialization, and uploadLog
 * passes a parameter map to ServerMessageDispatcher and reports through an optional Handler.
 */
package com.pelverel.nvideo.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.database.ImageDao;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

/**
 * 文件系统工具
 * 
 */
public final class FileUtils {
	
	/* ---------------------------------------------------------------------
	 * 以下为应用, 常用文件目录简述
	 * ---------------------------------------------------------------------
	 * |  外部存储空间					| 内部存储空间				|
	 * | /mnt/sdcard/<缩写>				| /data/data/<包名>		|
	 * ---------------------------------------------------------------------
	 * 在上面的目录下, 有常用子目录: menu、images、musics、ads、log、apk
	 */
	
	/** 清理垃圾文件时已过滤对象 */
	static class EmptyFileFilter implements FileFilter {
		/**
		 * Accepts only non-directories whose length is zero, so cleanGarbage removes empty
		 * leftovers such as files created but never written.
		 */
		public boolean accept(File file) {
			boolean isFile = !file.isDirectory();
			boolean isEmpty = 0 == file.length();
			return isFile && isEmpty;
		}
	}
	
	public static class PrefixFileFilter implements FileFilter {
		private String prefix;

		public PrefixFileFilter(String prefix) {this.prefix = prefix;}
		
		/**
		 * The prefix match is case-sensitive and rejects directories, so a directory named with
		 * the prefix is never returned.
		 */
		public boolean accept(File file) {
			boolean isFile = !file.isDirectory();
			return isFile && file.getName().startsWith(prefix);
		}
	}
	
	public final static String SEPARATOR = File.separator;
	
	/**
	 * Builds "ringtone-" + mobile + "_" + title; for mobile "123" and a null title the result is
	 * "ringtone-123_", keeping the underscore.
	 */
	public static String ringtoneName(String mobile, String title) {
		StringBuilder builder = new StringBuilder();
		builder.append("ringtone-");
		builder.append(mobile);
		builder.append("_");
		builder.append(null != title ? title : "");
		return builder.toString();
	}
	
	/**
	 * For mobile "123" the name is "avatar-123.jpg"; a null mobile becomes the text "null" through
	 * StringBuilder.
	 */
	public static String avatarName(String mobile) {
		StringBuilder builder = new StringBuilder();
		builder.append("avatar-");
		builder.append(mobile).append(".jpg");
		return builder.toString();
	}
	
	/**
	 * 返回路径中的文件名部分
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		// Splits on the platform separator only; for "/a/b/c.jpg" the result is "c.jpg", and a
		// path without a separator is returned unchanged.
		int index = path.lastIndexOf(File.separatorChar);
		if (index >= 0) {
			path = path.substring(index + 1);
		}
		return path;
	}
	
	/**
	 * 返回应用所产生的外部缓存文件的主要位置(/mnt/sdcard/[AppShortName/]); 比如安装卡, 
	 * SD 卡, 如果没有就返回NULL
	 */
	private static String getExternalRoot() {
		String root = null;
		// Only MEDIA_MOUNTED counts; a read-only card also yields null, so callers passing this to
		// joinPath must allow for a null root.
		String sdState = Environment.getExternalStorageState();
		/* 如果存储已经挂载, 并且可读可写 */
		if (sdState.equals(Environment.MEDIA_MOUNTED)) {
			// 获取主要外部存储的路径(模拟器:/mnt/sdcard/)
			File extDir = Environment.getExternalStorageDirectory();
			root = extDir + SEPARATOR
					+ AppConfig.getAppShortName() + SEPARATOR;
		}
		return root;
	}
	
	/**
	 * 返回应用所产生的支撑数据文件的内部位置(/data/data/<package>)
	 */
	private static String getDataRoot() {
		// Always the internal location with a trailing separator, regardless of card state, so
		// clearDirectory and clearMenuCache can reach it even while a card is mounted.
		String root = Environment.getDataDirectory()  + SEPARATOR
				+ "data" + SEPARATOR + AppConfig.getAppPackageName();
		root += SEPARATOR;
		return root;
	}
	
	/**
	 * 返回文件系统的可用空间
	 */
	private static long getAvailableSpace() {
		String path = null;
		String sdState = Environment.getExternalStorageState();
		// Measures the same storage that getAppRoot chooses, so the free-space check in
		// getOrCreateFile applies to where files will actually be written.
		if (sdState.equals(Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory().getPath();
			
		} else {
			path = Environment.getDataDirectory().getPath();
			if(null == path) {
				return 0;
			}
		}
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Bytes are blocks times block size, computed in long: 2560 free blocks of 4096 bytes give
		// 10485760, exactly 10 MiB, which getOrCreateFile still rejects.
		long size = availableBlocks * blockSize;
		AppLog.debug("uploadFile", "getAvailableSpace() size="
				+ size);
		return size;
	}
	
	/**
	 * 返回文件系统根目录, 图片存储目录等公共目录都在这之上 因为可能存在卸载卡的情况(instdcard),
	 * 这时就需要获取内部存储
	 * 
	 */
	private static String getAppRoot() {
		String root = null;
		String sdState = Environment.getExternalStorageState();
		/* 如果存储已经挂载, 并且可读可写 */
		if (sdState.equals(Environment.MEDIA_MOUNTED)) {
			// 获取主要外部存储的路径(模拟器:/mnt/sdcard/)
			File extDir = Environment.getExternalStorageDirectory();
			root = extDir + SEPARATOR + AppConfig.getAppShortName();
		} else {
			root = Environment.getDataDirectory() + SEPARATOR + "data"
					+ SEPARATOR + AppConfig.getAppPackageName();
		}
		root += SEPARATOR;
		AppLog.debug("uploadFile", "getAppRoot() root=" + root);
		return root;
	}
	
	/**
	 * 创建或获取已有目录
	 */
	public static File getDirectory(String path) {
		String dir = getAppRoot() + path;
		File file = new File(dir);
		if (!file.exists()) {
			// The mkdirs result is ignored, so the returned File may name a directory that could
			// not be created; later listFiles calls then return null.
			file.mkdirs();
		}
		return file;
	}
	
	/**
	 * 清除所有缓存目录
	 */
	public static void clearAllCaches() {
		// Each name is cleared under both roots; menu is left to clearMenuCache so the main menu
		// file survives.
		clearDirectory("images");
		clearDirectory("musics");
		clearDirectory("ads");
		clearDirectory("log");
		clearDirectory("apk");		// 升级文件缓存目录
		
		clearMenuCache();
	}
	
	/**
	 * 移除指定目录下的所有文件;
	 * 
	 * 包括内部目录和外部目录
	 * 
	 * @param path
	 */
	private static void clearDirectory(String path) {
		// Both roots are cleared because getAppRoot may have put files in either. Only direct
		// children are removed, and File.delete fails on non-empty subdirectories.
		File asdf = joinPath(getExternalRoot(), path);
		if (asdf.exists()) {
			File[] files = asdf.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					// Each delete result is ignored, so a file that cannot be removed is skipped
					// silently.
					files[i].delete();
				}
			}
		}
		asdf = joinPath(getDataRoot(), path);
		if (asdf.exists()) {
			File[] files = asdf.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
		}
	}
	
	/**
	 * 清空 menu 目录下除 menu-main.data 外的菜单文件
	 */
	public static void clearMenuCache(){
		/** 内部存储目录中的 menu 目录 */
		File fileDir = joinPath(getDataRoot(),"menu");
		// 目录存在
		if(fileDir.exists()){
			File[] files = fileDir.listFiles();
			if(null != files){
				for(int i = 0 ; i < files.length; i++){
					// 文件名中不包对应字符串, 则删除, 否则留着
					if(!files[i].getName().contains("menu-main.data")){
						files[i].delete();						
					}
				}
			}
		}
		/** 外部存储目录中的 menu 目录 */
		File externalDir = joinPath(getExternalRoot(),"menu");
		// 目录存在
		if(externalDir.exists()){
			File[] files = externalDir.listFiles();
			if(null != files){
				for(int i = 0 ; i < files.length; i++){
					// 文件名中不包对应字符串, 则删除, 否则留着
					if(!files[i].getName().contains("menu-main.data")){
						files[i].delete();						
					}
				}
			}
		}
	}

	/**
	 * 保存菜单数据
	 * 
	 * @param name
	 *            菜单文件名
	 * @param menu
	 *            菜单
	 */
	public static void saveMenu(String name, List<Map<String, Object>> menu) {
		ObjectOutputStream out = null;
		try {
			// Returns without writing when free space is 10 MiB or less, because getOrCreateFile
			// then gives null.
			File file = getOrCreateFile("menu", name);
			if (file == null) {
				return;
			}
			// Opening FileOutputStream truncates the file first; if writeObject then fails, for
			// example on a map value that is not Serializable, the old menu is already gone.
			out = new ObjectOutputStream(new BufferedOutputStream(
					new FileOutputStream(file)));
			out.writeObject(menu);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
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

	/**
	 * 加载菜单数据
	 * 
	 * @param name
	 *            菜单文件名
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> loadMenu(String name) {
		ObjectInputStream oin = null;
		try {		
			// getOrCreateFile creates an empty file when none exists, so the length check below is
			// what makes a first load return null instead of failing in ObjectInputStream.
			File file = getOrCreateFile("menu", name);
			if (file != null && file.exists() && 0 != file.length()) {
				oin = new ObjectInputStream(new BufferedInputStream(
						new FileInputStream(file)));
				List<Map<String, Object>> list = (List<Map<String, Object>>) oin
						.readObject();
				// The cast is unchecked; a file holding a different serialized type passes here
				// and fails later at the caller's use of the elements.
				return list;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (oin != null) {
				try {
					oin.close();
				} catch (IOException e) {
				}
			}
		}
		// Null covers low free space, a missing or empty file, and any read or class error.
		return null;
	}
	
	/**
	 * 拼接路径字符串得到文件
	 */
	public static File joinPath(String parent, String child) {
		// Plain concatenation: parent must already end with a separator, as getExternalRoot and
		// getDataRoot ensure, or the names run together.
		return new File(parent + child);
	}

	/**
	 * 在图片目录下创建一个将要保存的图片文件; 文件已存在则直接返回.
	 * 
	 * @param filename 文件名
	 * @exception IOException
	 */
	public static File createFile(String filename) throws IOException {
		File dir = getImagesDir();
		File file = new File(dir, filename);
		// The createNewFile result is ignored, so an existing file is returned as is; unlike
		// getOrCreateFile there is no free-space check here.
		file.createNewFile();
		return file;
	}
	
	/**
	 * 创建或获取已有文件
	 */
	public static File getOrCreateFile(String path, String name) {
		// 10 * 1024 * 1024 is 10485760 bytes; at or below that, null is returned and callers must
		// handle it.
		if (getAvailableSpace() <= 10 * 1024 * 1024) { // 可用空间不大于10M时返回 null
			return null;
		}
		File dir = getDirectory(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, name);
		if (!file.exists()) {
			try {
				// A failed creation is swallowed, so the returned File may not exist on disk.
				file.createNewFile();
			} catch (IOException e) {
			}
		}
		AppLog.debug("uploadFile", "getFile() " + file);
		return file;
	}
	
	public static File getAdsFile(String name) {
		return getOrCreateFile("ads", name);
	}
	
	public static File getImagesDir() {
		return getDirectory("images");
	}
	
	public static File getImageFile(String name) {
		return getOrCreateFile("images", name);
	}
	
	public static File getMusicsDir() {
		return getDirectory("musics");
	}
	
	public static File getApkFile(String name) {
		return getOrCreateFile("apk", name);
	}
	
	public static String newImageName() {
		long time = System.currentTimeMillis();
		StringBuilder builder = new StringBuilder();
		// Gives "<millis>-<short name>.jpg"; two calls in the same millisecond produce the same
		// name.
		builder.append(time).append("-");
		builder.append(AppConfig.getAppShortName());
		builder.append(".jpg");
		String filename = builder.toString();
		return filename;
	}
	
	/**
	 * 清理垃圾文件
	 */
	public static void cleanGarbage() {
		EmptyFileFilter filter = new EmptyFileFilter();
		// 清理广告垃圾文件
		File adsDir = getDirectory("ads");
		if(adsDir.exists()) {
			// getDirectory has already tried to create the folder, so exists fails only when
			// mkdirs did.
			File[] files = adsDir.listFiles(filter);
			if (null != files) {
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
		}
		File imgDir = getImagesDir();
		File[] files = imgDir.listFiles(filter);
		if (files == null) {
			return;
		}
		int length = files.length;
		if (length == 0) {
			return;
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < length; i++) {
			files[i].delete();
			// Paths are gathered even when delete fails, so the database is updated for every
			// empty file that was found.
			buffer.append(files[i].toString()).append(',');
		}
		// The first path is appended once more in place of a closing entry; for files a and b the
		// string is "a,b,a".
		buffer.append(files[0].toString());
		AppLog.debug("uploadFile", "cleanGarbage() names="
				+ buffer.toString());
		ImageDao.deleteByLocalAddress(buffer.toString());
	}

	/**
	 * 上传LOG文件(修改为 map 类型)
	 * 
	 * @param map 构造的上传文件参数 map
	 */
	public static void uploadLog(Map<String, Object> map, Handler proHandler) {
		// reportCode always returns 0, so the Handler always receives msg.obj 0 with msg.what left
		// at its default.
		int result = FileUtils.reportCode(map, AppConfig.getBugReportUrl());
		if (proHandler != null){
			Message msg = new Message();
			msg.obj = result;
			proHandler.sendMessage(msg);
		}else{
			AppLog.debug("uploadFile", "uploadFileOfLog() result=" + result);
		}
	}
	
	/**
	 * 提交日志文件
	 * 
	 * @param map 上传文件参数
	 * @param url 上传地址
	 */
	private static int reportCode(Map<String, Object> map, String url) {
		// Passes 62 and the map to ServerMessageDispatcher.sendMessage and returns 0 without
		// waiting for any reply.
		ServerMessageDispatcher.sendMessage(62,
				map);
		return 0;
	}	
}
