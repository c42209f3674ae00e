package com.miui.zeus.utils.download.data.callback;

import com.miui.zeus.utils.download.data.model.DownloadRecord;

/**
 * A task's events, delivered on the looper of the thread that built the task.
 */
public interface DownloadCallback {
	void onStart(DownloadRecord record);

	void onConnect(DownloadRecord record);

	/**
	 * Calls that queue up on the looper can all read the record's latest size, not the size when
	 * each was posted.
	 */
	void onProgress(DownloadRecord record, boolean networkAllowed);

	void onPause(DownloadRecord record, boolean networkAllowed);

	void onError(DownloadRecord record);

	void onComplete(DownloadRecord record);
}
