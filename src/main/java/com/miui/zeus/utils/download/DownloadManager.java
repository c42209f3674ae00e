/*
 * Keeps the list of download tasks for one context and runs them on a shared pool of five threads.
 * Construction sets up the pool and config, then rebuilds one stopped task per stored record, and
 * addTask adds new ones keyed by a tag made from the URL. Callers start, stop, remove, query or
 * attach callbacks by tag, and each pass walks the list while holding its lock. TaskRemover drops
 * a task from the same list when it completes, and the network flag is handed to each task created
 * here.
 */
package com.miui.zeus.utils.download;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.UrlUtils;
import com.miui.zeus.utils.download.data.DownloadConfig;
import com.miui.zeus.utils.download.data.DownloadDatabase;
import com.miui.zeus.utils.download.data.model.DownloadRecord;
import com.miui.zeus.utils.download.data.callback.DownloadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {
	private static final String TAG = DownloadManager.class.getSimpleName();

	/**
	 * Used as both core and maximum pool size, so at most five downloads transfer at once and the
	 * rest wait in the queue of 2000; a submit past that queue is rejected by the pool's default
	 * policy.
	 */
	private final int maxConcurrent = 5;
	private Context mContext;
	/**
	 * Starts false; each task uses it to decide whether progress is stored, records are deleted
	 * and failed attempts are retried.
	 */
	private boolean networkAllowed = false;
	private DownloadTask.OnTaskRemovedListener removedListener;
	private ThreadPoolExecutor executor;

	/**
	 * Package-visible so TaskRemover can lock and edit the same list; each method here that reads
	 * or edits it holds its lock.
	 */
	ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();

	public DownloadManager(Context context) {
		this.mContext = context;
		init();
	}

	private void init() {
		executor = new ThreadPoolExecutor(maxConcurrent, maxConcurrent, 30, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(2000));
		// Idle threads end after the 30 seconds, so a manager that is dropped leaves none behind.
		executor.allowCoreThreadTimeOut(true);
		// Must come before any task is built, because each DownloadTask reads the temp dir from
		// the config when its fields are set up.
		DownloadConfig.init(mContext);
		// Made before loadTasks so the restored tasks get a remover.
		removedListener = new TaskRemover(this);
		loadTasks(mContext);
	}

	private void loadTasks(Context context) {
		// Stops whatever the old list holds before it is replaced; from the constructor the list
		// is still empty, so nothing happens.
		stopAll();
		ArrayList<DownloadRecord> list = new DownloadDatabase(context).getAllRecords();
		synchronized (tasks) {
			tasks = new ArrayList<DownloadTask>();
			if (list.size() > 0) {
				for (int i = 0, size = list.size(); i < size; i++) {
					DownloadRecord info = list.get(i);
					// Restored tasks get createMetaInfo false, so the record just read is not
					// written back, and no listener; they stay stopped until startTask or
					// startAll.
					DownloadTask task = new DownloadTask(context, info, executor, networkAllowed, false, null, removedListener);
					tasks.add(task);
				}
			}
		}
	}

	public void setNetworkAllowed(boolean allowed) {
		// Only a change from false to true reaches existing tasks; turning it off affects only
		// tasks created later.
		if (!networkAllowed && allowed) {
			synchronized (tasks) {
				for (int i = 0, size = tasks.size(); i < size; i++) {
					tasks.get(i).setNetworkAllowed(true);
				}
			}
		}

		this.networkAllowed = allowed;
	}

	public void addTask(String url, String path, String category, DownloadCallback listener) {
		if (TextUtils.isEmpty(url)) {
			Logger.d(TAG, "addTask empty url");
			return;
		}

		// The URL key serves both as the default file name and as the duplicate check.
		String tag = getUrlKey(url);
		if (TextUtils.isEmpty(path)) {
			// An empty or null path falls back to the download dir followed by the URL key.
			path = getFilePath(url);
		}
		DownloadRecord info = new DownloadRecord();
		info.setDownloadedSize(0);
		info.setTotalSize(0);
		info.setTag(tag);
		info.setUrl(url);
		info.setFilePath(path);
		info.setCategory(category);

		// A file already at the target counts as done: the listener gets onComplete at once on the
		// caller's thread, and no task or record is made.
		if (new File(path).exists()) {
			Logger.d(TAG, "addTask fileExist " + path);
			if (listener != null) {
				listener.onComplete(info);
			}
		} else if (!isTaskInQueue(tag)) {
			// createMetaInfo true stores the new record right away when network is allowed.
			DownloadTask task = new DownloadTask(mContext, info, executor, networkAllowed, true, listener, removedListener);
			synchronized (tasks) {
				tasks.add(task);
			}
			task.setNetworkAllowed(networkAllowed);

			task.start();
		} else {
			// A tag already listed is not queued twice, and the listener passed here is not
			// attached; setTaskListener does that.
			Logger.d(TAG, "addTask taskAlreadyInQueue " + url);
		}
	}

	/**
	 * Example: with download dir D, returns D joined directly to the URL key; no separator is
	 * added here.
	 */
	public String getFilePath(String url) {
		String path = DownloadConfig.getDownloadDir();
		return path + getUrlKey(url);
	}

	public String getUrlKey(String url) {
		return UrlUtils.toKey(url);
	}

	private boolean isTaskInQueue(String tag) {
		synchronized (tasks) {
			for (int i = 0, size = tasks.size(); i < size; i++) {
				DownloadTask task = tasks.get(i);
				if (TextUtils.equals(task.getTag(), tag)) {
					return true;
				}
			}
		}
		return false;
	}

	public void removeTask(String tag) {
		synchronized (tasks) {
			for (int i = 0, size = tasks.size(); i < size; i++) {
				DownloadTask task = tasks.get(i);
				if (task.getTag().equals(tag)) {
					// destroy cancels the thread, drops the stored record when network is allowed
					// and deletes the temp file; break stops the loop before it reads past the
					// shrunk list.
					task.destroy();
					tasks.remove(task);
					break;
				}
			}
		}
	}

	public ArrayList<String> getTaskTags() {
		ArrayList<String> list = new ArrayList<String>();
		synchronized (tasks) {
			for (int i = 0, size = tasks.size(); i < size; i++) {
				list.add(tasks.get(i).getTag());
			}
		}
		return list;
	}

	/**
	 * Builds a new DownloadStatus per task; getInfo first copies the task's live byte count into
	 * its record.
	 */
	public ArrayList<DownloadStatus> getTaskStates() {
		ArrayList<DownloadStatus> list = new ArrayList<DownloadStatus>();
		synchronized (tasks) {
			for (int i = 0, size = tasks.size(); i < size; i++) {
				DownloadTask task = tasks.get(i);
				DownloadRecord info = task.getInfo();
				DownloadStatus state = new DownloadStatus();
				state.setFilePath(info.getFilePath());
				state.setRunning(task.isRunning());
				state.setTag(info.getTag());
				state.setTotalSize(info.getTotalSize());
				state.setDownloadedSize(info.getDownloadedSize());

				list.add(state);
			}
		}
		return list;
	}

	public void startTask(String tag) {
		synchronized (tasks) {
			for (int i = 0, size = tasks.size(); i < size; i++) {
				DownloadTask task = tasks.get(i);
				if (task.getTag().equals(tag)) {
					task.start();
					break;
				}
			}
		}
	}

	public void stopTask(String tag) {
		synchronized (tasks) {
			for (int i = 0, size = tasks.size(); i < size; i++) {
				DownloadTask task = tasks.get(i);
				if (task.getTag().equals(tag)) {
					task.stop();
					break;
				}
			}
		}
	}

	public void startAll() {
		synchronized (tasks) {
			for (int i = 0, size = tasks.size(); i < size; i++) {
				DownloadTask task = tasks.get(i);
				task.start();
			}
		}
	}

	public void stopAll() {
		synchronized (tasks) {
			for (int i = 0, size = tasks.size(); i < size; i++) {
				DownloadTask task = tasks.get(i);
				task.stop();
			}
		}
	}

	public void setTaskListener(String tag, DownloadCallback listener) {
		synchronized (tasks) {
			for (int i = 0, size = tasks.size(); i < size; i++) {
				DownloadTask task = tasks.get(i);
				if (TextUtils.equals(task.getTag(), tag)) {
					task.setListener(listener);
					break;
				}
			}
		}
	}

	public void setAllListeners(DownloadCallback listener) {
		synchronized (tasks) {
			for (int i = 0, size = tasks.size(); i < size; i++) {
				DownloadTask task = tasks.get(i);
				task.setListener(listener);
			}
		}
	}

	public boolean isTaskRunning(String tag) {
		DownloadTask task = findTask(tag);
		return task != null ? task.isRunning() : false;
	}

	/**
	 * Returns the first task whose tag matches, or null when none does.
	 */
	private DownloadTask findTask(String tag) {
		synchronized (tasks) {
			for (int i = 0; i < tasks.size(); i++) {
				DownloadTask item = tasks.get(i);
				if (TextUtils.equals(tag, item.getTag())) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Same fields as getTaskStates for a single tag; null when no task has it.
	 */
	public DownloadStatus getTaskStatus(String tag) {
		DownloadTask task = findTask(tag);
		if (task != null) {
			DownloadRecord info = task.getInfo();
			if (info != null) {
				DownloadStatus state = new DownloadStatus();
				state.setFilePath(info.getFilePath());
				state.setRunning(task.isRunning());
				state.setTag(info.getTag());
				state.setDownloadedSize(info.getDownloadedSize());
				state.setTotalSize(info.getTotalSize());
				return state;
			}
		}
		return null;
	}
}
