/*
 * Removes the first task with a completed tag from the manager's list, locking the same list
 * object the manager locks; break ends the loop once the list shrinks.
 */
package com.miui.zeus.utils.download;

import android.text.TextUtils;

class TaskRemover implements DownloadTask.OnTaskRemovedListener {
	final DownloadManager manager;

	TaskRemover(DownloadManager manager) {
		this.manager = manager;
	}

	@Override
	public void onTaskRemoved(String tag) {
		synchronized (manager.tasks) {
			for (int i = 0, count = manager.tasks.size(); i < count; i++) {
				DownloadTask task = manager.tasks.get(i);
				if (TextUtils.equals(task.getTag(), tag)) {
					manager.tasks.remove(task);
					break;
				}
			}
		}
	}
}
