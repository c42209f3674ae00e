/*
 * Turns each message code a DownloadTask posts into the matching task callback, run on the
 * handler's looper thread rather than the download thread; codes it does not know are ignored.
 */
package com.miui.zeus.utils.download;

import android.os.Handler;
import android.os.Message;

class TaskHandler extends Handler {

	final DownloadTask task;

	TaskHandler(DownloadTask task) {
		this.task = task;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == DownloadTask.MSG_START) {
			task.onStart();
		} else if (msg.what == DownloadTask.MSG_CONNECT) {
			task.onConnect();
		} else if (msg.what == DownloadTask.MSG_PAUSE) {
			task.onPause();
		} else if (msg.what == DownloadTask.MSG_PROGRESS) {
			task.onProgress();
		} else if (msg.what == DownloadTask.MSG_ERROR) {
			task.onError();
		} else if (msg.what == DownloadTask.MSG_COMPLETE) {
			task.onComplete();
		}
	}
}
