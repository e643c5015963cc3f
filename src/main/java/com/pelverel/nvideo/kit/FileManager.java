/*
 * Maps the older classes' file calls onto FileUtils and adds only two things: building File
 * objects in the images and music folders, and a check for a finished music download. Names come
 * from FileUtils, and callers join them to a folder with getFileOfImage or getFileOfMusic.
 */
package com.pelverel.nvideo.kit;

import com.pelverel.nvideo.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's files under the names the older classes use; the folders and names are those of
 * FileUtils.
 */
public final class FileManager {

	private FileManager() {
	}

	/** Accepts the files whose name starts with the prefix. */
	public static class PrefixFileFilter extends FileUtils.PrefixFileFilter {
		public PrefixFileFilter(String prefix) {
			super(prefix);
		}
	}

	public static String getAvatar(String qid) {
		return FileUtils.avatarName(qid);
	}

	public static String getRingtone(String qid, String title) {
		return FileUtils.ringtoneName(qid, title);
	}

	public static String getFileNameOfImage() {
		return FileUtils.newImageName();
	}

	/** The image file of this name, created when missing. */
	public static File createFileOfImage(String name) throws IOException {
		return FileUtils.createFile(name);
	}

	public static File getFileOfImage(String name) {
		// Only builds the path; unlike createFileOfImage, the file need not exist.
		return new File(FileUtils.getImagesDir(), name);
	}

	public static File getPathOfMusic() {
		return FileUtils.getMusicsDir();
	}

	public static File getFileOfMusic(String name) {
		return new File(FileUtils.getMusicsDir(), name);
	}

	/** True when the music file was downloaded: it exists and is not empty. */
	public static boolean isMusicFileExist(String name) {
		File file = getFileOfMusic(name);
		// A zero-length file counts as not downloaded, as does a missing one.
		return file.exists() && file.length() > 0;
	}

	/** The folder call recordings are saved in. */
	public static File getPathOfRecord() {
		return FileUtils.getDirectory("record");
	}

	public static void saveMenu(String name, List<HashMap<String, Object>> menu) {
		// The list is copied into a list of Map so that it fits FileUtils' parameter type; null
		// passes through as null.
		FileUtils.saveMenu(name, menu == null ? null : new ArrayList<Map<String, Object>>(menu));
	}

	public static void cleanAll() {
		FileUtils.clearAllCaches();
	}
}
