package com.miui.zeus.utils.download;

import android.os.Handler;
import android.os.Message;

/**
 * Delivers a task's state changes to its callbacks on the handler's looper; unknown codes are
 * ignored.
 */
class TaskHandler extends Handler {

	final DownloadTask task;

	TaskHandler(DownloadTask task) {
		this.task = task;
	}

	// message codes match the MSG_* constants of DownloadTask
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			task.onStart();
		} else if (msg.what == 1) {
			task.onConnect();
		} else if (msg.what == 2) {
			task.onPause();
		} else if (msg.what == 3) {
			task.onProgress();
		} else if (msg.what == 4) {
			task.onError();
		} else if (msg.what == 5) {
			task.onComplete();
		}
	}
}
