package com.zenvetia.ppbasicsupport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Uncaught-exception handler: writes the crash and its stack trace to a file in the app's external
 * files directory, hands the file's path to the listener when there is one, then lets the handler
 * installed before it finish the crash.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "MyExceptionHandler";

	public interface ExceptionCallbackListener {
		void onExceptionCaught(String aPath);
	}

	private final Context mContext;
	private final ExceptionCallbackListener mListener;
	private final Thread.UncaughtExceptionHandler mPreviousHandler;

	public MyExceptionHandler(Context aContext) {
		this(aContext, null);
	}

	public MyExceptionHandler(Context aContext, ExceptionCallbackListener aListener) {
		Context appContext = aContext.getApplicationContext();
		mContext = (appContext != null) ? appContext : aContext;
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Every screen installs its own instance; each hands on to the one that was there before
		// the first, so a crash is reported once, and one made without a listener keeps the
		// listener of the one it replaces, so a crash is offered whoever installed it last.
		if (previous instanceof MyExceptionHandler) {
			if (aListener == null) {
				aListener = ((MyExceptionHandler) previous).mListener;
			}
			previous = ((MyExceptionHandler) previous).mPreviousHandler;
		}
		mListener = aListener;
		mPreviousHandler = previous;
	}

	@Override
	public void uncaughtException(Thread aThread, Throwable aThrowable) {
		String path = writeCrashFile(aThread, aThrowable);
		PPLog.releaseLog(TAG, "crash written to " + path);
		if (path != null && mListener != null) {
			mListener.onExceptionCaught(path);
		}
		if (mPreviousHandler != null) {
			mPreviousHandler.uncaughtException(aThread, aThrowable);
		} else {
			aThrowable.printStackTrace();
		}
	}

	private String writeCrashFile(Thread aThread, Throwable aThrowable) {
		// The platform creates this directory; the feedback FileProvider's external path covers it.
		File dir = mContext.getExternalFilesDir(null);
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File file = new File(dir, "crash_" + stamp + ".txt");
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(file));
			String version = "";
			try {
				PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				version = info.versionName + " (" + info.versionCode + ")";
			} catch (Exception e) {
				PPLog.debugLog(TAG, "no package info", e);
			}
			out.println("Package: " + mContext.getPackageName() + " " + version);
			out.println("Device: " + Build.BRAND + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
			out.println("Time: " + stamp);
			out.println("Thread: " + aThread.getName());
			aThrowable.printStackTrace(out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			PPLog.releaseLog(TAG, "cannot write the crash file", e);
			return null;
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
}
