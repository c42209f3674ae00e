/*
 * Forwards debug messages, with their tag, to android.util.Log.
 */
package com.miui.zeus.logger;

import android.util.Log;

/**
 * Logs through android.util.Log.
 */
public class Logger {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
