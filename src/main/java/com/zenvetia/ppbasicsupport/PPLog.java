package com.zenvetia.ppbasicsupport;

import android.util.Log;

/**
 * Logging for the whole program: debugLog for tracing, releaseLog for what the feedback log
 * collects. A null message is logged as "null".
 */
public class PPLog {

	public static void debugLog(String aTag, String aMsg) {
		Log.d(aTag, String.valueOf(aMsg));
	}

	public static void debugLog(String aTag, String aMsg, Throwable aThrowable) {
		Log.d(aTag, String.valueOf(aMsg), aThrowable);
	}

	public static void releaseLog(String aTag, String aMsg) {
		Log.i(aTag, String.valueOf(aMsg));
	}

	public static void releaseLog(String aTag, String aMsg, Throwable aThrowable) {
		Log.i(aTag, String.valueOf(aMsg), aThrowable);
	}
}
