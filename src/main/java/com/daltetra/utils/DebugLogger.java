/*
 * The app's debug log, written to the Android log.
 */
package com.daltetra.utils;

import android.util.Log;

public final class DebugLogger {
	private static final DebugLogger sInstance = new DebugLogger();

	private DebugLogger() {
	}

	public static DebugLogger get() {
		return sInstance;
	}

	public void log(String tag, String message) {
		Log.d(tag, message);
	}

	public void error(String tag, String message, Throwable error) {
		Log.e(tag, message, error);
	}
}
