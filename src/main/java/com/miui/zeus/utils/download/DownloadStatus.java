/*
 * Snapshot of one task's state as filled in by DownloadManager: tag, path, running flag and byte
 * counts. It derives a whole percent from the counts, zero while the total is unknown, and a
 * lower-cased extension from the path.
 */
package com.miui.zeus.utils.download;

public class DownloadStatus {
	private String tag;
	private String filePath;
	private boolean running;
	private long totalSize = 0;
	private long downloadedSize = 0;

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public int getProgress() {
		// Integer math truncates: 512 of 2048 bytes gives 25, and 2047 of 2048 gives 99.
		return totalSize == 0 ? 0 : (int) (downloadedSize * 100 / totalSize);
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getType() {
		String type = null;
		if (filePath != null) {
			String path = filePath.toLowerCase();
			if (path.contains(".")) {
				// Keeps the dot: "/a/B.MP4" gives ".mp4"; a path with no dot gives null.
				type = path.substring(path.lastIndexOf("."), path.length());
			}
		}
		return type;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}
}
