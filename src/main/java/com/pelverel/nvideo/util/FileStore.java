/*
 * Thin wrappers over FileUtils: save passes a named menu list to saveMenu, and getVideoDir asks
 * FileUtils for the directory named "video".
 */
package com.pelverel.nvideo.util;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Files of the call and service screens, in the app's folders that FileUtils keeps.
 */
public final class FileStore {

    private FileStore() {
    }

    /** Keeps a menu list in the menu cache, as FileUtils.saveMenu does. */
    public static void save(String name, List<Map<String, Object>> data) {
        FileUtils.saveMenu(name, data);
    }

    /** The folder that call recordings go to. */
    public static File getVideoDir() {
        return FileUtils.getDirectory("video");
    }
}
