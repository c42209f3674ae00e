package com.miui.zeus.utils.download.data;

import android.content.Context;

import java.io.File;

/**
 * Folders of the downloads, both in the app's own storage. init must run before any task exists.
 */
public class DownloadConfig {
	/**
	 * Both folders stay null until init runs.
	 */
	private static String downloadDir;
	private static String tempDir;

	public static void init(Context context) {
		downloadDir = new File(context.getFilesDir(), "downloads").getPath() + File.separator;
		// Unlike downloadDir, this path has no trailing separator, so join names with new
		// File(dir, name).
		tempDir = new File(context.getFilesDir(), "downloads_temp").getPath();
	}

	/**
	 * Ends with a separator, so a file name can be appended as it is.
	 */
	public static String getDownloadDir() {
		return downloadDir;
	}

	public static String getTempDir() {
		return tempDir;
	}

	public static String getTempFileKey(String tag) {
		return tag;
	}
}
