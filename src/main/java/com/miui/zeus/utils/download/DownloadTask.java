/*
 * Runs one resumable HTTP download into a temp file, then moves it to its target path. start
 * submits a DownloadThread to the shared pool; the thread sizes or reopens the temp file, asks for
 * the rest with a Range header when resuming, writes chunks while counting bytes, and makes up to
 * three attempts while network is allowed. Progress and the stored record live in fields that both
 * the worker and caller threads touch. Each state change is posted to TaskHandler, which calls the
 * matching listener method on the handler's thread; completion also tells the remover to drop the
 * task.
 */
package com.miui.zeus.utils.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.miui.zeus.utils.download.data.DownloadConfig;
import com.miui.zeus.utils.download.data.DownloadDatabase;
import com.miui.zeus.utils.download.data.model.DownloadRecord;
import com.miui.zeus.utils.download.data.callback.DownloadCallback;

import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;

public class DownloadTask {

	/**
	 * Message codes, handled by TaskHandler.
	 */
	static final int MSG_START = 0;
	static final int MSG_CONNECT = 1;
	static final int MSG_PAUSE = 2;
	static final int MSG_PROGRESS = 3;
	static final int MSG_ERROR = 4;
	static final int MSG_COMPLETE = 5;

	/**
	 * Read once when the task is built, so DownloadConfig must be set up first.
	 */
	private final String tempDir = DownloadConfig.getTempDir();
	private DownloadRecord info;
	private DownloadDatabase database;
	private boolean networkAllowed = false;
	/**
	 * Live copies of the record's sizes; getInfo writes downloadedSize back into the record before
	 * handing it out.
	 */
	private long totalSize = 0;
	private long downloadedSize = 0;
	private ThreadPoolExecutor executor;
	private DownloadThread thread;
	private DownloadCallback listener;
	private OnTaskRemovedListener removedListener;
	private int maxRetries = 3;
	private boolean running = false;

	/**
	 * A Handler built with no looper binds to the constructing thread's looper, so tasks must be
	 * built on a thread that has one, and every callback then runs there.
	 */
	Handler handler = new TaskHandler(this);

	public DownloadTask(Context context, DownloadRecord info, ThreadPoolExecutor executor,
						boolean networkAllowed, boolean createMetaInfo, DownloadCallback listener,
						OnTaskRemovedListener removedListener) {
		this.networkAllowed = networkAllowed;
		this.executor = executor;
		this.totalSize = info.getTotalSize();
		this.downloadedSize = info.getDownloadedSize();
		this.database = new DownloadDatabase(context);
		this.listener = listener;
		this.info = info;
		this.removedListener = removedListener;

		if (createMetaInfo) {
			saveInfo();
		}
	}

	public void setListener(DownloadCallback listener) {
		this.listener = listener;
	}

	public String getTag() {
		return info.getTag();
	}

	/**
	 * Does nothing while a thread exists. Otherwise it submits a new thread, whose retries start at
	 * zero.
	 */
	public void start() {
		if (thread == null) {
			running = true;
			// Posted before the thread is submitted, so onStart reaches the listener ahead of the
			// worker's onConnect.
			handler.sendEmptyMessage(MSG_START);
			thread = new DownloadThread();
			executor.execute(thread);
		}
	}

	/**
	 * cancel saves progress and posts MSG_PAUSE; remove takes the thread out of the pool's queue
	 * if it has not begun, while a thread already running ends on its own flag.
	 */
	public void stop() {
		if (thread != null) {
			running = false;
			thread.cancel();
			executor.remove(thread);
			thread = null;
		}
	}

	/**
	 * Unlike stop, leaves the running flag as it is, then also drops the record when network is
	 * allowed and deletes the temp file.
	 */
	public void destroy() {
		if (thread != null) {
			thread.cancel();
			thread = null;
		}
		if (networkAllowed) {
			database.deleteRecord(info.getTag());
		}
		// Temp file name: temp dir, a slash, the tag's temp key in parentheses, then the file
		// name; the same pattern is rebuilt at each use below.
		String path = tempDir + "/(" + DownloadConfig.getTempFileKey(info.getTag()) + ")" + info.getFileName();
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Copies the live byte count into the record first, so every callback sees current progress.
	 */
	public DownloadRecord getInfo() {
		info.setDownloadedSize(downloadedSize);
		return info;
	}

	public void setNetworkAllowed(boolean allowed) {
		networkAllowed = allowed;
	}

	/**
	 * True when the dir exists or was made; an exception is printed and gives false.
	 */
	private boolean createTempDir() {
		try {
			File dirFile = new File(tempDir);
			if (dirFile.exists()) {
				return true;
			} else {
				if (dirFile.mkdirs()) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Stores only while network is allowed; otherwise progress lives only in memory.
	 */
	private void saveInfo() {
		if (networkAllowed) {
			info.setDownloadedSize(downloadedSize);
			database.saveRecord(info);
		}
	}

	final void onStart() {
		if (listener != null) {
			listener.onStart(getInfo());
		}
	}

	final void onConnect() {
		if (listener != null) {
			listener.onConnect(getInfo());
		}
	}

	final void onProgress() {
		if (listener != null) {
			listener.onProgress(getInfo(), networkAllowed);
		}
	}

	final void onPause() {
		if (!networkAllowed) {
			// Without network the count resets, so a later start writes from byte 0.
			downloadedSize = 0;
		}

		if (listener != null) {
			listener.onPause(getInfo(), networkAllowed);
		}
	}

	final void onError() {
		if (listener != null) {
			listener.onError(getInfo());
		}
	}

	final void onComplete() {
		// The list entry goes first, so the manager no longer finds this tag when the listener
		// runs.
		if (removedListener != null) {
			removedListener.onTaskRemoved(info.getTag());
		}
		if (listener != null) {
			listener.onComplete(getInfo());
		}
	}

	/**
	 * Deletes any file at the target, creates the target's parent dir, then renames the temp file;
	 * the rename result is returned as success or failure.
	 */
	public boolean moveTempFile() {
		File target = new File(info.getFilePath());
		if (target.exists()) {
			target.delete();
		}

		File from = new File(tempDir + "/(" + DownloadConfig.getTempFileKey(info.getTag()) + ")" + info.getFileName());
		String dirString = info.getFilePath();
		// The parent dir is cut at the last slash, so the target path must contain one.
		dirString = dirString.substring(0, dirString.lastIndexOf("/"));
		File dirFile = new File(dirString);

		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return from.renameTo(target);
	}

	class DownloadThread extends Thread {

		private URL url;
		private HttpURLConnection connection;
		private InputStream inputStream;
		private RandomAccessFile randomAccessFile;
		/**
		 * Last percent posted; starting at -1 makes the first chunk always post.
		 */
		private int progress = -1;
		/**
		 * The thread's own flag, separate from the task's running field; cancel clears it to stop
		 * both loops.
		 */
		private boolean running = true;
		// Each thread counts its own retries, so a stopped thread that ends late cannot end a new one.
		private int retryCount = 0;

		@Override
		public void run() {
			handler.sendEmptyMessage(MSG_CONNECT);

			while (retryCount < maxRetries) {
				try {
					// Sizes already equal from a stored record: end at once with a progress
					// message and no request.
					if (downloadedSize == totalSize && totalSize > 0) {
						DownloadTask.this.running = false;

						Message msg = new Message();
						msg.what = MSG_PROGRESS;
						msg.arg1 = 100;
						handler.sendMessage(msg);

						retryCount = maxRetries;
						thread = null;
						break;
					}
					url = new URL(info.getUrl());
					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(10000);

					// No known size: start a fresh temp file. Otherwise resume only if the temp
					// file is still there, else reset both counts and start over.
					if (totalSize < 1) {
						prepareFile();
					} else {
						File file = new File(tempDir + "/(" + DownloadConfig.getTempFileKey(info.getTag()) + ")"
								+ info.getFileName());
						if (file.exists()) {
							randomAccessFile = new RandomAccessFile(tempDir + "/("
									+ DownloadConfig.getTempFileKey(info.getTag()) + ")" + info.getFileName(), "rwd");
							randomAccessFile.seek(downloadedSize);
							// Example: 40960 bytes stored gives "bytes=40960-" and writes from
							// that offset.
							connection.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
						} else {
							totalSize = 0;
							downloadedSize = 0;
							saveInfo();
							prepareFile();
						}
					}
					inputStream = connection.getInputStream();
					// Any answer but 206, such as a server that ignores the Range header, carries the
					// whole body: write it from byte 0.
					if (downloadedSize > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
						downloadedSize = 0;
						randomAccessFile.seek(0);
					}

					byte[] buffer = new byte[4 * 1024];
					int readCount;
					// The flag is checked after each read, so a cancel takes effect within one 4
					// KB chunk or at the ten-second read timeout.
					while ((readCount = inputStream.read(buffer)) != -1 && running) {
						randomAccessFile.write(buffer, 0, readCount);
						downloadedSize += readCount;
						// Example: 300000 of 1000000 bytes gives 30; only a rise posts, so at most
						// one message per percent, and with an unknown size only the first chunk
						// posts.
						int progress = totalSize == 0 ? 0 : (int) (downloadedSize * 100 / totalSize);
						if (progress > this.progress) {
							this.progress = progress;
							handler.sendEmptyMessage(MSG_PROGRESS);
						}
					}

					// A server that sends no length gives the size when its stream ends.
					if (totalSize < 1 && running) {
						totalSize = downloadedSize;
						info.setTotalSize(totalSize);
					}
					// A cancel short of the full size keeps the temp file and record for a later
					// resume; a stream that ends early fails the attempt, which retries from here.
					if (downloadedSize == totalSize) {
						if (moveTempFile()) {
							handler.sendEmptyMessage(MSG_COMPLETE);
						} else {
							String path = tempDir + "/(" + DownloadConfig.getTempFileKey(info.getTag()) + ")"
									+ info.getFileName();
							File file = new File(path);
							file.delete();

							handler.sendEmptyMessage(MSG_ERROR);
						}
						// The record is dropped whether or not the move worked.
						if (networkAllowed) {
							database.deleteRecord(info.getTag());
						}
						thread = null;
						DownloadTask.this.running = false;
					} else if (running) {
						throw new EOFException("Stream ended at " + downloadedSize + " of " + totalSize);
					}
					// Success or a cancel ends the retry loop.
					retryCount = maxRetries;
				} catch (Exception e) {
					// With network allowed, a failure just counts and the loop retries from the
					// current offset; the third failure saves progress and posts MSG_ERROR.
					// Without network one failure resets the count and ends; after a cancel the
					// loop ends silently.
					if (running) {
						if (networkAllowed) {
							retryCount++;
							if (retryCount >= maxRetries) {
								if (totalSize > 0) {
									saveInfo();
								}

								executor.remove(thread);
								thread = null;
								DownloadTask.this.running = false;
								handler.sendEmptyMessage(MSG_ERROR);
							}
						} else {
							downloadedSize = 0;
							retryCount = maxRetries;
							DownloadTask.this.running = false;
							thread = null;
							handler.sendEmptyMessage(MSG_ERROR);
						}
					} else {
						retryCount = maxRetries;
					}
					e.printStackTrace();
				} finally {
					// Closing at the end of every attempt means each retry opens a new connection
					// and file handle.
					try {
						if (connection != null) {
							connection.disconnect();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						if (randomAccessFile != null) {
							randomAccessFile.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Runs on the caller's thread: ends the retry and read loops, saves progress when the size
		 * is known, and posts MSG_PAUSE, whose handler clears the count when network is off.
		 */
		public void cancel() {
			running = false;
			retryCount = maxRetries;
			if (totalSize > 0) {
				saveInfo();
			}
			handler.sendEmptyMessage(MSG_PAUSE);
		}

		/**
		 * getContentLength returns -1 when the length is unknown; the temp file then starts empty,
		 * and only a positive length sizes it and sets the total.
		 */
		private void prepareFile() throws Exception {
			long length = connection.getContentLength();
			createTempDir();
			randomAccessFile = new RandomAccessFile(tempDir + "/(" + DownloadConfig.getTempFileKey(info.getTag()) + ")"
					+ info.getFileName(), "rwd");
			randomAccessFile.setLength(Math.max(length, 0));
			if (length > 0) {
				info.setTotalSize(length);
				totalSize = length;

				// A cancel before the size arrives skips the save.
				if (running) {
					saveInfo();
				}
			}
		}
	}

	/**
	 * Called when a task completes; the manager's TaskRemover drops the task from its list.
	 */
	public interface OnTaskRemovedListener {
		void onTaskRemoved(String tag);
	}
}
