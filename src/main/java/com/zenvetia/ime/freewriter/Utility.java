package com.zenvetia.ime.freewriter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utility {
	private static final String TAG = "Utility";
	private static final String INSTALLED_UPDATE_TIME_KEY = "InstalledUpdateTime";

	/**
	 * Path of a crash file waiting for the storage permission before it can be removed.
	 */
	public static String mWaitRemoveCrashFile = null;

	private static boolean mCopyToEnable = false;

	/*================================ build and environment ================================ */

	// The package name tells the build: Const.FREEWRITER_OFFICIAL or one of the lite builds.
	public static int getApplicationVersionInfo(Context aContext) {
		String packageName = aContext.getPackageName();
		if (Const.FREEWRITER_OFFICIAL_PACKAGE.equals(packageName)) {
			return Const.FREEWRITER_OFFICIAL;
		} else if (Const.FREEWRITER_LITE_PLAY_PACKAGE.equals(packageName)) {
			return Const.FREEWRITER_LITE_PLAY;
		}
		return Const.FREEWRITER_LITE_CN;
	}

	public static boolean isLiteVersion(Context aContext) {
		return getApplicationVersionInfo(aContext) != Const.FREEWRITER_OFFICIAL;
	}

	/**
	 * The official build uses the licence library; the Play lite build the Play purchase; the CN
	 * lite build the activation code. BillingModel checks only the Play purchase when bit 0 is set,
	 * so no build answers both bits.
	 */
	public static int getLicenseCheckMechanism(Context aContext) {
		if (getApplicationVersionInfo(aContext) == Const.FREEWRITER_LITE_CN) {
			return Const.LicenseCheckMechanism.USE_ACTIVATE_CODE;
		}
		return Const.LicenseCheckMechanism.USE_LVL;
	}

	public static boolean isJapanEnv(Context aContext) {
		return "JP".equalsIgnoreCase(aContext.getResources().getConfiguration().locale.getCountry());
	}

	public static String getAPPName(Context aContext) {
		return aContext.getPackageManager().getApplicationLabel(aContext.getApplicationInfo()).toString();
	}

	/**
	 * True on the first run after the package was installed or updated; the update time is then
	 * stored so the next run answers false.
	 */
	public static boolean needReplaceFiles(Context aContext) {
		long updateTime;
		try {
			updateTime = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0).lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			PPLog.releaseLog(TAG, "needReplaceFiles", e);
			return true;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(aContext);
		if (pref.contains(INSTALLED_UPDATE_TIME_KEY) && pref.getLong(INSTALLED_UPDATE_TIME_KEY, 0) == updateTime) {
			return false;
		}
		pref.edit().putLong(INSTALLED_UPDATE_TIME_KEY, updateTime).commit();
		return true;
	}

	// The build date is the time of the package's classes.dex entry, else the package file's time.
	private static Date getBuildDate(Context aContext) {
		String apk = aContext.getApplicationInfo().sourceDir;
		long time = 0;
		try (ZipFile zf = new ZipFile(apk)) {
			ZipEntry ze = zf.getEntry("classes.dex");
			if (ze != null) {
				time = ze.getTime();
			}
		} catch (Exception e) {
			PPLog.debugLog(TAG, "getBuildDate: " + e.getMessage());
		}
		if (time <= 0 && apk != null) {
			time = new File(apk).lastModified();
		}
		return new Date(time);
	}

	public static String getBuildTime(Context aContext) {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(getBuildDate(aContext));
	}

	public static String getBuildYear(Context aContext) {
		return new SimpleDateFormat("yyyy", Locale.US).format(getBuildDate(aContext));
	}

	// Safe in a file name.
	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	/**
	 * Now, in epoch milliseconds: stored with Settings.setCurrentDate and compared within one day.
	 */
	public static String getActivationDateInfo() {
		return String.valueOf(System.currentTimeMillis());
	}

	public static String getActiveCodeUrl(Context aContext) {
		return "http://license.example/ActiveCode/?pkg=" + aContext.getPackageName()
				+ "&lang=" + Locale.getDefault().toString();
	}

	public static boolean isNetworkAvailable(Context aContext) {
		ConnectivityManager cm = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/*================================ licence and trial ================================ */

	/**
	 * Unlocked: for the official build the licence library allowed it; for a lite build a purchase
	 * or an activation code succeeded (what the licence handlers store).
	 */
	private static boolean isUnlocked(Context aContext) {
		if (!isLiteVersion(aContext)) {
			return Settings.getLVLValid(aContext) == 1;
		}
		if (Const.isLiteVersion) {
			return false;
		}
		int mode = Settings.getActiveLicenseMode(aContext);
		return mode == Const.LICENSE_MODE.PLAY || mode == Const.LICENSE_MODE.CODE;
	}

	public static boolean isAllFunctionsEnabled(Context aContext) {
		return allowEvaluation(aContext);
	}

	// Lite builds run a trial of Const.LITE_VERSION_LIMITATION recognitions until unlocked.
	public static boolean allowEvaluation(Context aContext) {
		if (isUnlocked(aContext)) {
			return true;
		}
		if (!isLiteVersion(aContext)) {
			return false;
		}
		return Settings.getEvaluationCount(aContext) <= Const.LITE_VERSION_LIMITATION;
	}

	// Counts one recognition; false once the trial is used up.
	public static boolean updateEvaluationCount(Context aContext) {
		if (isUnlocked(aContext)) {
			return true;
		}
		if (isLiteVersion(aContext) && Settings.getEvaluationCount(aContext) <= Const.LITE_VERSION_LIMITATION) {
			Settings.setEvaluationCount(aContext, 1);
		}
		return allowEvaluation(aContext);
	}

	/*================================ Google account ================================ */

	public static String getGoogleAccountName(Context aContext) {
		return Settings.getGoogleAccount(aContext);
	}

	public static void setGoogleAccountName(Context aContext, String aName) {
		Settings.setGoogleAccount(aContext, aName);
	}

	// Adds the device's Google accounts, then the name picked and stored, if it is not among them.
	public static void getGoogleAccounts(Context aContext, ArrayList<String> aAccounts) {
		Account[] accounts = AccountManager.get(aContext).getAccountsByType(Const.GOOGLE_ACCOUNT_TYPE);
		if (accounts != null) {
			for (Account account : accounts) {
				aAccounts.add(account.name);
			}
		}
		String stored = getGoogleAccountName(aContext);
		if (stored != null && !stored.isEmpty() && !aAccounts.contains(stored)) {
			aAccounts.add(stored);
		}
	}

	public static boolean isExistGoogleAccount(Context aContext) {
		ArrayList<String> accounts = new ArrayList<String>();
		getGoogleAccounts(aContext, accounts);
		return !accounts.isEmpty();
	}

	public static void invokeAccountSettingActivity(Context aContext) {
		Intent intent = new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT);
		intent.putExtra(android.provider.Settings.EXTRA_ACCOUNT_TYPES, new String[] { Const.GOOGLE_ACCOUNT_TYPE });
		if (!(aContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		aContext.startActivity(intent);
	}

	/*================================ crash report ================================ */

	// The settings screen offers to send the crash file when started with its CRASH_REPORT extra.
	public static void showCrashReportDialog(Context aContext, String aPath, boolean aNewTask) {
		Intent intent = new Intent(aContext, PPSettingsActivity.class);
		intent.putExtra(PPSettingsActivity.CRASH_REPORT, aPath);
		if (aNewTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		aContext.startActivity(intent);
	}

	public static void clearCrashLabel(Context aContext, String aPath) {
		if (aPath != null) {
			File f = new File(aPath);
			if (f.exists()) {
				PPLog.releaseLog(TAG, "clearCrashLabel, deleted = " + f.delete());
			}
		}
		mWaitRemoveCrashFile = null;
	}

	/*================================ core files ================================ */

	public static void setCopyToEnable(boolean aEnable) {
		mCopyToEnable = aEnable;
	}

	// Joins the raw resources, in order, into the data directory's aFileName.
	public static int CopyTo(Context aContext, int[] aResIds, String aFileName) {
		if (!mCopyToEnable) {
			return 0;
		}
		return copyRawResources(aContext, aResIds, aFileName);
	}

	public static int CopyTo(Context aContext, int aResId, String aFileName) {
		return CopyTo(aContext, aResId, aFileName, false);
	}

	/**
	 * aKeepExisting marks a learning (AI) file: it is copied only when missing and never
	 * overwritten, whether copying is enabled or not.
	 */
	public static int CopyTo(Context aContext, int aResId, String aFileName, boolean aKeepExisting) {
		if (aKeepExisting) {
			if (new File(aContext.getApplicationInfo().dataDir, aFileName).exists()) {
				return 0;
			}
		} else if (!mCopyToEnable) {
			return 0;
		}
		return copyRawResources(aContext, new int[] { aResId }, aFileName);
	}

	private static int copyRawResources(Context aContext, int[] aResIds, String aFileName) {
		int size = 0;
		byte[] buffer = new byte[8192];
		OutputStream out = null;
		try {
			out = new FileOutputStream(new File(aContext.getApplicationInfo().dataDir, aFileName));
			for (int resId : aResIds) {
				InputStream in = aContext.getResources().openRawResource(resId);
				try {
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						size += n;
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			PPLog.releaseLog(TAG, "CopyTo " + aFileName + " failed", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					PPLog.releaseLog(TAG, "CopyTo close", e);
				}
			}
		}
		PPLog.debugLog(TAG, "CopyTo " + aFileName + " : " + size + " bytes");
		return size;
	}

	/*================================ UI ================================ */

	public static boolean isPortrait(Context aContext) {
		return aContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public static boolean isLandscape(Context aContext) {
		return aContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static void dismissPopupWindow(PopupWindow aPopupWindow) {
		if (aPopupWindow != null && aPopupWindow.isShowing()) {
			aPopupWindow.dismiss();
		}
	}

	// Twice the key's height, except 1.5 times in portrait below medium density.
	public static int getPreviewHeightDeviceDensityDpi(Context aContext, PenKeyboard.Key aKey) {
		if (aKey == null) {
			return 0;
		}
		int densityDpi = aContext.getResources().getDisplayMetrics().densityDpi;
		if (densityDpi < DisplayMetrics.DENSITY_MEDIUM && !isLandscape(aContext)) {
			return (int) (1.5 * aKey.height);
		}
		return 2 * aKey.height;
	}

	public static void unbindDrawables(View aView) {
		if (aView == null) {
			return;
		}
		Drawable background = aView.getBackground();
		if (background != null) {
			background.setCallback(null);
		}
		if (aView instanceof ViewGroup && !(aView instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) aView;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			group.removeAllViews();
		}
	}

	/*================================ PUA conversion (handwriting engine codes) ================================ */

	/**
	 * Maps each engine code to its Unicode code point; a code point above the BMP becomes a
	 * surrogate pair, so the result can be longer. Without the converter the input is returned.
	 */
	public static char[] convertUTF16toUTF32(char[] aCodes, boolean aIsConverter) {
		if (!aIsConverter) {
			return aCodes;
		}
		short[] utf16 = new short[aCodes.length * 2 + 1];
		int[] utf32 = new int[aCodes.length * 2 + 1];
		for (int i = 0; i < aCodes.length; i++) {
			utf16[i] = (short) aCodes[i];
		}
		JNISDK_HWR.HWRConvertUTF16_2_UTF32(utf16, utf32, aCodes.length);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < aCodes.length; i++) {
			sb.appendCodePoint(utf32[i]);
		}
		return sb.toString().toCharArray();
	}

	// The reverse: one engine code per code point.
	public static String convertUTF32toUTF16(String aText, boolean aIsConverter) {
		if (!aIsConverter) {
			return aText;
		}
		int count = aText.codePointCount(0, aText.length());
		int[] utf32 = new int[aText.length() * 2 + 1];
		short[] utf16 = new short[aText.length() * 2 + 1];
		for (int i = 0, offset = 0; i < count; i++) {
			utf32[i] = aText.codePointAt(offset);
			offset += Character.charCount(utf32[i]);
		}
		JNISDK_HWR.HWRConvertUTF32_2_UTF16(utf32, utf16, count);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append((char) (utf16[i] & 0xFFFF));
		}
		return sb.toString();
	}
}
