package com.norvinex.appbooster.jar;

import android.util.Log;

/**
 * Log wrapper of the library: errors and warnings are always logged, the
 * other levels only while debug messages are enabled.
 */
public final class af_Log {

	public static boolean m_logDebugMessages = false;

	private af_Log() {
	}

	public static void d(String tag, String msg) {
		if (m_logDebugMessages) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (m_logDebugMessages) {
			Log.i(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (m_logDebugMessages) {
			Log.v(tag, msg);
		}
	}

	// performance traces
	public static void p(String tag, String msg) {
		if (m_logDebugMessages) {
			Log.v(tag, "[perf] " + msg);
		}
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
