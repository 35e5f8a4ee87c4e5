/*
 * Reports exceptions and plain messages to ACRA as silent reports and also logs each one to logcat
 * at assert level, wrapping plain messages in a private exception type first.
 */
package com.dalbedor.frontline.util;

import android.util.Log;

import org.acra.ACRA;

/**
 * Centralized Crash Logging.  Tracks exceptions and messages through
 * crash monitoring service (Acra).
 *
 */
public final class CrashLogUtil {

	private static final String TAG = "CrashLogUtil";

	private CrashLogUtil() {}

	public static void logMessage(String message) {
		// Wrapping the text in an exception lets it go through the same silent-report path as real
		// errors.
		logException(new CrashMessageException(message));
		Log.wtf(TAG, message);
	}

	public static void logException(Throwable t) {
		ACRA.getErrorReporter().handleSilentException(t);
		Log.wtf(TAG, t);
	}

	private static class CrashMessageException extends Exception {

		private static final long serialVersionUID = -7113032698950531584L;

		public CrashMessageException(String message) {
			super(message);
		}
	}
}
