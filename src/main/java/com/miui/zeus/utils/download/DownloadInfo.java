/*
 * Plain mutable holder for one download's description: source URL, tag, file name, target path,
 * category and total size in bytes. Every field starts null or zero and changes only through its
 * setter, with no check on the values.
 */
package com.miui.zeus.utils.download;

public class DownloadInfo {
	private String url;
	private String tag;
	private String fileName;
	private String filePath;
	private String category;
	private long totalSize;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
