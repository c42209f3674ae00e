package com.miui.zeus.utils.download;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miui.zeus.utils.download.data.callback.DownloadCallback;
import com.miui.zeus.utils.download.data.model.DownloadRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;

/**
 * Starts DownloadService as its host would and downloads each URL of the system property "urls"
 * (comma-separated), printing every event. Left out of the default test run; the README says how
 * to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
	private int finished = 0;

	@Test
	public void download() throws Exception {
		// Builds and starts the service the way a host app would, so the manager exists from here
		// on.
		ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class).create()
				.startCommand(0, 1);
		DownloadManager manager = DownloadService.getManager();
		manager.setNetworkAllowed(true);
		String[] urls = System.getProperty("urls", "").split(",");
		for (int i = 0; i < urls.length; i++) {
			manager.addTask(urls[i], "", null, new Printer());
		}

		// Two minutes at the most.
		long end = System.currentTimeMillis() + 120000;
		// finished counts both errors and completions, so the loop ends at one per URL or when
		// time runs out.
		while (finished < urls.length && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			// Callbacks are posted to the main looper, which runs them only when idled here.
			// Without this, finished never changes.
			shadowOf(Looper.getMainLooper()).idle();
		}

		ArrayList<DownloadStatus> states = manager.getTaskStates();
		for (int i = 0; i < states.size(); i++) {
			DownloadStatus state = states.get(i);
			System.out.println("listed " + state.getTag() + " " + state.getFilePath() + " " + state.getProgress() + "% "
					+ state.getType());
		}
		// Destroying the service stops any task that is still running.
		controller.destroy();
	}

	class Printer implements DownloadCallback {
		/**
		 * Starts at -1 so that 0% is printed too.
		 */
		private long percent = -1;

		public void onStart(DownloadRecord record) {
			System.out.println("start " + record.getUrl());
		}

		public void onConnect(DownloadRecord record) {
			System.out.println("connect " + record.getUrl());
		}

		public void onProgress(DownloadRecord record, boolean networkAllowed) {
			long total = record.getTotalSize();
			// Messages that queued up while the looper was busy all read the latest size: print each
			// percent once.
			if (total > 0 && record.getDownloadedSize() * 100 / total > percent) {
				percent = record.getDownloadedSize() * 100 / total;
				System.out.println("progress " + record.getUrl() + " " + percent + "%");
			}
		}

		public void onPause(DownloadRecord record, boolean networkAllowed) {
			System.out.println("pause " + record.getUrl());
		}

		public void onError(DownloadRecord record) {
			System.out.println("error " + record.getUrl());
			finished++;
		}

		public void onComplete(DownloadRecord record) {
			System.out.println("complete " + record.getUrl() + " " + record.getFilePath() + " ("
					+ new File(record.getFilePath()).length() + " bytes)");
			finished++;
		}
	}
}
