package com.miui.zeus.utils.download.data.model;

import com.miui.zeus.utils.download.DownloadInfo;

/**
 * A download with the bytes received so far.
 */
public class DownloadRecord extends DownloadInfo {
	/**
	 * Bytes received so far; DownloadDatabase stores this as downloaded_size.
	 */
	private long downloadedSize;

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}
}
