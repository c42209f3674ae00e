/*
 * Runs the download library end to end under Robolectric. Each test starts DownloadService, takes
 * its DownloadManager and points tasks at a MockWebServer. The server's dispatcher reads volatile
 * switches that the test thread sets. Callback events arrive through the main looper, so await
 * idles that looper in a loop until a named event shows up in an Events recorder. pausedDownload
 * sets up the common start: a task stopped part way with its progress stored. Tests then compare
 * files with BODY and check the Range headers the server saw and the manager's task lists and
 * statuses.
 */
package com.miui.zeus.utils.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miui.zeus.utils.download.data.DownloadConfig;
import com.miui.zeus.utils.download.data.DownloadDatabase;
import com.miui.zeus.utils.download.data.callback.DownloadCallback;
import com.miui.zeus.utils.download.data.model.DownloadRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * The library's jobs through DownloadService, as an app reaches them, on a local server that
 * answers "Range: bytes=N-" with the body from N.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	/**
	 * With 100 KB sent at 1 KB every 20 ms, a slow download lasts about two seconds, which leaves
	 * room to stop it in the middle.
	 */
	private static final byte[] BODY = new byte[100 * 1024];

	static {
		// A fixed seed gives the same bytes on every run. Random content also makes a misplaced or
		// repeated range fail assertArrayEquals.
		new Random(7).nextBytes(BODY);
	}

	private MockWebServer server;
	/** Sends the body 1 KB each 20 ms, so that a download can be stopped part way. */
	private volatile boolean slow;
	/** Answers every request with this code instead of the body, when set. */
	private volatile int errorCode;
	/** Answers with the whole body and 200 even when asked for a range, when set. */
	private volatile boolean ignoreRange;
	/** Sends the body in chunks with no Content-Length, when set. */
	private volatile boolean chunked;
	/** Closes the connection half way through the next body, when set. */
	private volatile boolean cutOnce;
	/**
	 * Kept so that a test can destroy the service and then start a new one on the same app
	 * storage.
	 */
	private ServiceController<DownloadService> controller;

	@Before
	public void setUp() throws Exception {
		server = new MockWebServer();
		// The dispatcher runs on the server's own threads, which is why the switches it reads are
		// volatile.
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// An error code overrides every other switch, including slow and cutOnce.
				if (errorCode != 0) {
					return new MockResponse().setResponseCode(errorCode);
				}
				String range = ignoreRange ? null : request.getHeader("Range");
				// Parses "bytes=N-" by dropping the six-character prefix and the trailing dash.
				// For "bytes=2048-", from is 2048 and the body carries the last 102400 - 2048 =
				// 100352 bytes.
				int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
				// The code is 206 only when a Range header was honoured, so a client can tell a
				// partial answer from a full one.
				MockResponse response = new MockResponse().setResponseCode(range == null ? 200 : 206)
						.setBody(new Buffer().write(BODY, from, BODY.length - from));
				if (chunked) {
					// Replaces the body with all of BODY, sent in 4096-byte chunks, whatever range
					// was asked for.
					response.setChunkedBody(new Buffer().write(BODY), 4096);
				}
				if (cutOnce) {
					// Cleared before returning, so only this response is cut and the next request
					// gets a complete body.
					cutOnce = false;
					response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
				}
				return slow ? response.throttleBody(1024, 20, TimeUnit.MILLISECONDS) : response;
			}
		});
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private DownloadManager startService() {
		// getManager is read only after create and startCommand have run.
		// destroyingTheServiceStopsItsTasks expects it to return null once the service is
		// destroyed.
		controller = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		return DownloadService.getManager();
	}

	private String url(String path) {
		return server.url(path).toString();
	}

	@Test
	public void downloadsTheBodyToTheUrlKeyPath() throws Exception {
		DownloadManager manager = startService();
		// Set in each test that expects downloads to go through.
		// errorsAreRetriedOnlyWithNetworkAllowed leaves it off at first.
		manager.setNetworkAllowed(true);
		Events events = new Events();
		String url = url("/a.bin");
		// An empty path leaves the choice of file to the manager, and getFilePath(url) reports
		// where it went.
		manager.addTask(url, "", "apps", events);
		await(events, "complete");

		assertTrue(events.names.containsAll(Arrays.asList("start", "connect", "progress")));
		assertArrayEquals(BODY, Files.readAllBytes(new File(manager.getFilePath(url)).toPath()));
		// Tags are url keys, and a completed task is expected to drop out of the tag list.
		assertFalse(manager.getTaskTags().contains(manager.getUrlKey(url)));
	}

	@Test
	public void bodiesWithoutALengthOrCutShortComplete() throws Exception {
		DownloadManager manager = startService();
		manager.setNetworkAllowed(true);
		// First case: no Content-Length, so the total size is unknown until the stream ends.
		chunked = true;
		Events events = new Events();
		String url = url("/a.bin");
		manager.addTask(url, "", null, events);
		await(events, "complete");
		assertArrayEquals(BODY, Files.readAllBytes(new File(manager.getFilePath(url)).toPath()));

		chunked = false;
		// Second case: the connection drops half way, and the file must still end up equal to
		// BODY.
		cutOnce = true;
		url = url("/b.bin");
		// Cleared so that await waits for this download's complete, not the one already recorded.
		events.names.clear();
		manager.addTask(url, "", null, events);
		await(events, "complete");
		assertArrayEquals(BODY, Files.readAllBytes(new File(manager.getFilePath(url)).toPath()));
	}

	@Test
	public void aNewServiceResumesAStoredDownload() throws Exception {
		DownloadManager manager = startService();
		manager.setNetworkAllowed(true);
		String url = url("/a.bin");
		String tag = pausedDownload(manager, url, "", new Events());
		// Destroying the service leaves the partial file and the stored record for the next
		// service to find.
		controller.destroy();

		manager = startService();
		assertTrue(manager.getTaskTags().contains(tag));
		// A restored task is listed but does not run until startTask is called.
		assertFalse(manager.isTaskRunning(tag));
		long offset = manager.getTaskStatus(tag).getDownloadedSize();
		assertTrue(offset > 0);
		// Network permission is set again, on the new manager, before the task is started.
		manager.setNetworkAllowed(true);
		Events events = new Events();
		manager.setTaskListener(tag, events);
		slow = false;
		manager.startTask(tag);
		await(events, "complete");

		// takeRequest returns requests in arrival order: the first download asked from zero, and
		// the resumed one from the stored offset.
		assertNull(server.takeRequest().getHeader("Range"));
		assertEquals("bytes=" + offset + "-", server.takeRequest().getHeader("Range"));
		assertArrayEquals(BODY, Files.readAllBytes(new File(manager.getFilePath(url)).toPath()));
	}

	@Test
	public void destroyingTheServiceStopsItsTasks() throws Exception {
		DownloadManager manager = startService();
		assertNotNull(manager);
		manager.setNetworkAllowed(true);
		slow = true;
		Events events = new Events();
		manager.addTask(url("/a.bin"), "", null, events);
		await(events, "progress");
		// The slow body keeps the task in the middle of its transfer while the service goes away,
		// and the task must still report pause.
		controller.destroy();

		await(events, "pause");
		assertNull(DownloadService.getManager());
	}

	@Test
	public void stoppedTasksResumeFromTheirOffset() throws Exception {
		DownloadManager manager = startService();
		manager.setNetworkAllowed(true);
		Events events = new Events();
		String url = url("/a.bin");
		String tag = pausedDownload(manager, url, "", events);
		assertFalse(manager.isTaskRunning(tag));
		assertTrue(manager.getTaskTags().contains(tag));
		long first = manager.getTaskStatus(tag).getDownloadedSize();

		events.names.clear();
		manager.startTask(tag);
		await(events, "progress");
		manager.stopAll();
		await(events, "pause");
		// Gives the stopped thread time to finish, so the size read next is its final one.
		Thread.sleep(300);
		long second = manager.getTaskStatus(tag).getDownloadedSize();
		slow = false;
		manager.startAll();
		await(events, "complete");

		assertNull(server.takeRequest().getHeader("Range"));
		assertEquals("bytes=" + first + "-", server.takeRequest().getHeader("Range"));
		// Three requests in all: from zero, then from each stop's offset. second > first shows the
		// second run made progress before stopAll.
		assertEquals("bytes=" + second + "-", server.takeRequest().getHeader("Range"));
		assertTrue(second > first);
		assertArrayEquals(BODY, Files.readAllBytes(new File(manager.getFilePath(url)).toPath()));

		// A server that ignores the range sends the whole body again.
		url = url("/b.bin");
		tag = pausedDownload(manager, url, "", events);
		// The server now answers a ranged request with 200 and the whole body. The file must still
		// equal BODY rather than hold the full body after the kept bytes.
		ignoreRange = true;
		slow = false;
		manager.startTask(tag);
		await(events, "complete");
		assertArrayEquals(BODY, Files.readAllBytes(new File(manager.getFilePath(url)).toPath()));
	}

	@Test
	public void aTaskRestartedInAFullPoolCompletes() throws Exception {
		DownloadManager manager = startService();
		manager.setNetworkAllowed(true);
		slow = true;
		Events events = new Events();
		// Four slow tasks are queued ahead of this one, so the pool is busy when it is stopped and
		// restarted.
		for (int i = 0; i < 4; i++) {
			manager.addTask(url("/o" + i), "", null, new Events());
		}
		String url = url("/a.bin");
		manager.addTask(url, "", null, events);
		await(events, "progress");
		String tag = manager.getUrlKey(url);
		// The new thread waits in the queue until the stopped one has ended.
		manager.stopTask(tag);
		manager.startTask(tag);
		slow = false;
		await(events, "complete");
		assertArrayEquals(BODY, Files.readAllBytes(new File(manager.getFilePath(url)).toPath()));
	}

	@Test
	public void removeDeletesTheTempFileAndTheRecord() throws Exception {
		DownloadManager manager = startService();
		manager.setNetworkAllowed(true);
		String tag = pausedDownload(manager, url("/a.bin"), "", new Events());
		File tempDir = new File(DownloadConfig.getTempDir());
		// Exactly one partial file exists, and it belongs to the paused task.
		assertEquals(1, tempDir.list().length);

		manager.removeTask(tag);
		assertEquals(0, tempDir.list().length);
		// A new helper opens the same database file, so this checks the stored rows rather than
		// the manager's memory.
		assertTrue(new DownloadDatabase(RuntimeEnvironment.getApplication()).getAllRecords().isEmpty());
		assertFalse(manager.getTaskTags().contains(tag));
	}

	@Test
	public void statusDescribesAPausedDownload() throws Exception {
		DownloadManager manager = startService();
		manager.setNetworkAllowed(true);
		// The name has an upper-case extension. getType is expected to report it in lower case, as
		// ".bin".
		String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "x/File.BIN").getPath();
		String tag = pausedDownload(manager, url("/a.bin"), path, new Events());

		DownloadStatus listed = manager.getTaskStates().get(0);
		DownloadStatus status = manager.getTaskStatus(tag);
		for (DownloadStatus state : new DownloadStatus[] {listed, status}) {
			assertEquals(tag, state.getTag());
			assertEquals(path, state.getFilePath());
			assertFalse(state.isRunning());
			assertEquals(BODY.length, state.getTotalSize());
			assertTrue(state.getDownloadedSize() > 0 && state.getDownloadedSize() < BODY.length);
			// Progress is a whole percent, truncated. For example, 51200 of 102400 bytes gives 50.
			assertEquals((int) (state.getDownloadedSize() * 100 / BODY.length), state.getProgress());
			assertEquals(".bin", state.getType());
		}
		// An unknown tag gives a null status and counts as not running.
		assertNull(manager.getTaskStatus("unknown"));
		assertFalse(manager.isTaskRunning("unknown"));
	}

	@Test
	public void listenersCanBeReplaced() throws Exception {
		DownloadManager manager = startService();
		manager.setNetworkAllowed(true);
		Events first = new Events();
		String a = pausedDownload(manager, url("/a.bin"), "", first);
		// Both tasks are paused with first as their listener, so a complete reaching first would
		// mean the listener was not replaced.
		String b = pausedDownload(manager, url("/b.bin"), "", first);
		slow = false;

		Events second = new Events();
		manager.setTaskListener(a, second);
		manager.startTask(a);
		await(second, "complete");
		Events third = new Events();
		// setAllListeners is expected to reach b as well, which still had first as its listener.
		manager.setAllListeners(third);
		manager.startTask(b);
		await(third, "complete");

		assertFalse(first.names.contains("complete"));
		assertEquals(a, second.last.getTag());
		assertEquals(b, third.last.getTag());
	}

	@Test
	public void addTaskSkipsEmptyExistingAndQueuedUrls() throws Exception {
		DownloadManager manager = startService();
		manager.setNetworkAllowed(true);
		// An empty URL adds no task.
		manager.addTask("", "", null, new Events());
		assertTrue(manager.getTaskTags().isEmpty());

		String existing = url("/a.bin");
		File file = new File(manager.getFilePath(existing));
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		Events events = new Events();
		manager.addTask(existing, "", null, events);
		// An empty file already at the target path counts as done. addTask reports complete
		// without the looper being idled, and adds no task.
		assertEquals(Collections.singletonList("complete"), events.names);
		assertTrue(manager.getTaskTags().isEmpty());

		String url = url("/b.bin");
		events = new Events();
		manager.addTask(url, "", null, events);
		// Adding the same URL twice while it is queued yields one task and one request.
		manager.addTask(url, "", null, events);
		assertEquals(1, manager.getTaskTags().size());
		await(events, "complete");
		assertEquals(1, server.getRequestCount());
	}

	@Test
	public void errorsAreRetriedOnlyWithNetworkAllowed() throws Exception {
		DownloadManager manager = startService();
		// From here on, every request is answered with 500.
		errorCode = 500;
		Events events = new Events();
		manager.addTask(url("/a.bin"), "", null, events);
		String tag = manager.getTaskTags().get(0);
		// With network not allowed, the failure costs one request and stores no record.
		await(events, "error");
		assertEquals(1, server.getRequestCount());
		assertTrue(new DownloadDatabase(RuntimeEnvironment.getApplication()).getAllRecords().isEmpty());

		manager.setNetworkAllowed(true);
		manager.startTask(tag);
		events.names.clear();
		await(events, "error");
		// With network allowed, the failing task is tried three times, for four requests in all.
		assertEquals(4, server.getRequestCount());
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// The sleep and the idle let any late messages arrive, and error must still have been
		// reported only once for this run.
		assertEquals(1, Collections.frequency(events.names, "error"));
	}

	/**
	 * Adds a slow download, stops it part way and waits until its thread has let go of it.
	 */
	private String pausedDownload(DownloadManager manager, String url, String path, Events events) throws Exception {
		// Throttled so that the task is still running when stopTask arrives.
		slow = true;
		events.names.clear();
		manager.addTask(url, path, null, events);
		String tag = manager.getUrlKey(url);
		await(events, "progress");
		manager.stopTask(tag);
		await(events, "pause");
		// Pause can arrive before the task's thread has finished. The sleep gives the thread time
		// to release the temp file and store the record.
		Thread.sleep(300);
		return tag;
	}

	private static void await(Events events, String name) throws Exception {
		// Twenty seconds at most, after which the assertion fails and lists the events seen.
		long end = System.currentTimeMillis() + 20000;
		while (!events.names.contains(name)) {
			assertTrue("no " + name + " in " + events.names, System.currentTimeMillis() < end);
			Thread.sleep(10);
			// Events are posted to the main looper, and idling it here runs them on the test
			// thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Records the name of each event and the last record heard.
	 */
	static class Events implements DownloadCallback {
		/**
		 * Written by callbacks on the looper and read by await, both on the test thread.
		 */
		final ArrayList<String> names = new ArrayList<String>();
		/**
		 * listenersCanBeReplaced uses it to tell which task a callback was for.
		 */
		DownloadRecord last;

		private void add(String name, DownloadRecord record) {
			names.add(name);
			last = record;
		}

		public void onStart(DownloadRecord record) {
			add("start", record);
		}

		public void onConnect(DownloadRecord record) {
			add("connect", record);
		}

		public void onProgress(DownloadRecord record, boolean networkAllowed) {
			add("progress", record);
		}

		public void onPause(DownloadRecord record, boolean networkAllowed) {
			add("pause", record);
		}

		public void onError(DownloadRecord record) {
			add("error", record);
		}

		public void onComplete(DownloadRecord record) {
			add("complete", record);
		}
	}
}
