/*
 * Android service that keeps one DownloadManager in a static field so other code can reach it
 * through getManager. It makes the manager on create, again on start if absent, and stops all
 * tasks and clears it on destroy; binding returns null.
 */
package com.miui.zeus.utils.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DownloadService extends Service {

	private static DownloadManager manager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static DownloadManager getManager() {
		return manager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		manager = new DownloadManager(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		manager.stopAll();
		manager = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (manager == null) {
			manager = new DownloadManager(this);
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
