/*
 * Holds the input method's handwriting and keyboard settings in static fields. They are loaded
 * from the default SharedPreferences when a new shared instance is built, and saved as one batch
 * by writeBack. Callers get the instance through getInstance with a WindowManager, which the load
 * step uses to size the default writing-pad mode, and pair each getInstance with releaseInstance.
 * Most setters change memory only and need a later writeBack to persist. The kernel, HKSCS, PUA
 * and email-area setters save immediately, and their getters re-read the stored value from a
 * supplied Context on every call.
 */
package com.zenvetia.ime.freewriter.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.zenvetia.ppbasicsupport.PPLog;

import java.util.TimeZone;

public class HWSettings {
    private static String TAG = "HWSettings";

    /**
     * initConfs and writeBack must use the same key for each field; stored values are matched only
     * by these strings.
     */
    private static final String ANDPY_CONFS_KEYSOUND_KEY = "Sound";
    private static final String ANDPY_CONFS_VIBRATE_KEY = "Vibrate";
    private static final String ANDPY_CONFS_WORDWIDTH_KEY = "Wordwidth";
    private static final String ANDPY_CONFS_UIMODE_KEY = "UIMode";
    private static final String ANDPY_CONFS_RECOGREL_KEY = "Recogresult";
    private static final String ANDPY_CONFS_PENCOLOR_KEY = "Pencolor";
    private static final String ANDPY_CONFS_WRITINGDELAY_KEY = "Writingdelay";
    private static final String ANDPY_CONFS_PENWIDTH_KEY = "Penwidth";
    private static final String ANDPY_CONFS_INFINITEDELAY_KEY = "InfiniteDelay";

    private static final String ANDPY_CONFS_LARGEPAD_KEY = "UseLargePad";
    private static final String ANDPY_CONFS_ENABLE_MULTI_GRID_KEY = "WritingPadMode";
    private static final String ANDPY_CONFS_FULLSCREEN_MULTI_RECOG_KEY = "FullScreenMode";

    /**
     * These five enable keys are read in initConfs, defaulting to true, but writeBack leaves them
     * out, so writing back never changes them.
     */
    private static final String ANDPY_CONFS_ENABLE_HANDWRITE_KEY = "setting_ime_handwrite_key";
    private static final String ANDPY_CONFS_ENABLE_ZHUYIN_KEY = "setting_ime_zhuyin_key";
    private static final String ANDPY_CONFS_ENABLE_PINYIN_KEY = "setting_ime_pinyin_key";
    private static final String ANDPY_CONFS_ENABLE_CANGJIE_KEY = "setting_ime_cangjie_key";
    private static final String ANDPY_CONFS_ENABLE_QKCANGJIE_KEY = "setting_ime_qkcangjie_key";

    private static final String ANDPY_CONFS_OVERLAP_WRITING_KEY = "overlap_writing_key";
    private static final String ANDPY_CONFS_HW_AREA_KEY = "hw_area_key";
    private static final String ANDPY_CONFS_HW_KERNEL_KEY = "hw_kernel_key";
    private static final String ANDPY_CONFS_SUPPLEMENT_HKSCS_KEY = "supplement_hksc_key";
    private static final String ANDPY_CONFS_PUA_CONVERTER_KEY = "pua_converter_key";
    private static final String ANDPY_CONFS_SELECTED_EMAIL_AREA = "selected_email_area_key";

    /**
     * Kernel ids run from 0 to 3. HW_KERNEL_SUPPORTED is the count of kernels and the modulus that
     * setHwKernel applies.
     */
    public final static int HW_KERNEL_TRADITIONAL_CHINESE = 0;
    public final static int HW_KERNEL_JAPANESE = 0x1;
    public final static int HW_KERNEL_SIMPLIFIED_CHINESE = 0x2;
    public final static int HW_KERNEL_KOREAN = 0x3;
    public final static int HW_KERNEL_SUPPORTED = 0x4;

    private static boolean mKeySound;
    private static boolean mVibrate;
    private static boolean mFullWordWidth;
    private static boolean mWaitWriting;
    private static int mUIMode;
    private static int mRcognizeResult;
    private static int mPenColor;
    private static int mWriteDelay;
    private static int mPenWidth;

    private static boolean mSupplementHKSCS = false;
    private static boolean mPUAConverter = false;

    public static boolean mEnableHandWriteIM = true;
    public static boolean mEnableZhuyinIM = true;
    public static boolean mEnablePinyinIM = true;
    public static boolean mEnableCangjieIM = true;
    public static boolean mEnableQKCangjieIM = true;

    private static boolean mUseLargePad = false; // Multi-Grid writing
    private static int mFullScreenMode = 0; // for Multi-Grid writing

    private static int mWritingPadMode = 0; // for Multi-Grid writing

    /**
     * The settings themselves live in static fields, so they outlive the instance. mRefCount
     * counts getInstance calls not yet matched by releaseInstance.
     */
    private static HWSettings mInstance = null;
    private static int mRefCount = 0;
    private static SharedPreferences mSharedPref = null;

    /**
     * Set on every getInstance(Context, WindowManager) call but read only by initConfs. It
     * therefore affects the pad-mode default only when a new instance is built.
     */
    private static WindowManager mWindowManager = null;
    private static boolean mbEnableOverlapWriting = true;

    /**
     * Area ids run from 0 to 2. HW_AREA_FINAL is their count and the modulus used in setHwArea.
     */
    private static int HW_CHINESE = 0;
    private static int HW_JAPANESE = 1;
    private static int HW_HANGUL = 2;
    private static int HW_AREA_FINAL = 3;

    private static int mHwArea = HW_CHINESE;
    private static int mHwKernel = HW_KERNEL_TRADITIONAL_CHINESE;

    private static int mSelectedEmailArea = 0;

    /**
     * PUA conversion defaults to on for API 18 (JELLY_BEAN_MR2) and later. Each new instance
     * resets it here, and initConfs then loads a stored choice over it.
     */
    protected HWSettings(SharedPreferences pref) {
        PPLog.releaseLog(TAG, "HWSettings");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mPUAConverter = false;
        } else {
            mPUAConverter = true;
        }
        // mSharedPref must be assigned before initConfs, which reads every value through it.
        mSharedPref = pref;
        initConfs();
    }

    /**
     * Stores the window manager before delegating, so that a first call's initConfs can compute
     * the screen-size default from the context's default preferences.
     */
    public static HWSettings getInstance(Context context, WindowManager wm) {
        mWindowManager = wm;
        return getInstance(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * The instance is created only when none exists. Every call, including the first, increments
     * mRefCount, so each call needs one matching releaseInstance.
     */
    private static HWSettings getInstance(SharedPreferences pref) {
        PPLog.releaseLog(TAG, "getInstance");
        if (mInstance == null) {
            mInstance = new HWSettings(pref);
        }
        assert (pref == mSharedPref);
        mRefCount++;
        return mInstance;
    }

    /**
     * Changes memory only; the value is persisted by the next writeBack.
     */
    public static void setUIMode(int mode) {
        mUIMode = mode;
    }

    public static void setLocaleSetting(String localestr) {
        PPLog.releaseLog(TAG, "setLocaleSetting");
    }

    /**
     * Writes every persisted field through one editor. It does nothing until mSharedPref has been
     * set by an instance or by a Context getter. Key sound and the input-method enable flags are
     * not included.
     */
    public static void writeBack() {
        PPLog.releaseLog(TAG, "writeBack");
        if (mSharedPref != null) {
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putBoolean(ANDPY_CONFS_VIBRATE_KEY, mVibrate);
            editor.putBoolean(ANDPY_CONFS_WORDWIDTH_KEY, mFullWordWidth);
            editor.putInt(ANDPY_CONFS_UIMODE_KEY, mUIMode);
            editor.putInt(ANDPY_CONFS_RECOGREL_KEY, mRcognizeResult);
            editor.putInt(ANDPY_CONFS_PENCOLOR_KEY, mPenColor);
            editor.putInt(ANDPY_CONFS_WRITINGDELAY_KEY, mWriteDelay);
            editor.putInt(ANDPY_CONFS_PENWIDTH_KEY, mPenWidth);
            editor.putBoolean(ANDPY_CONFS_INFINITEDELAY_KEY, mWaitWriting);
            editor.putBoolean(ANDPY_CONFS_LARGEPAD_KEY, mUseLargePad);
            editor.putInt(ANDPY_CONFS_FULLSCREEN_MULTI_RECOG_KEY, mFullScreenMode);
            editor.putInt(ANDPY_CONFS_ENABLE_MULTI_GRID_KEY, mWritingPadMode);
            editor.putBoolean(ANDPY_CONFS_OVERLAP_WRITING_KEY, mbEnableOverlapWriting);
            editor.putInt(ANDPY_CONFS_HW_AREA_KEY, mHwArea);
            editor.putInt(ANDPY_CONFS_HW_KERNEL_KEY, mHwKernel);
            editor.putBoolean(ANDPY_CONFS_SUPPLEMENT_HKSCS_KEY, mSupplementHKSCS);
            editor.putBoolean(ANDPY_CONFS_PUA_CONVERTER_KEY, mPUAConverter);
            editor.putInt(ANDPY_CONFS_SELECTED_EMAIL_AREA, mSelectedEmailArea);

            // commit blocks until the write finishes, so stored values are in place when the
            // immediate-save setters return.
            editor.commit();
        }
    }

    public static void releaseInstance() {
        PPLog.releaseLog(TAG, "releaseInstance");
        // At zero the instance is dropped, but the static values and mSharedPref remain. The next
        // getInstance builds a new instance, which resets the PUA default and reloads everything
        // from storage.
        mRefCount--;
        if (mRefCount == 0) {
            mInstance = null;
        }
    }

    /**
     * Maps the default time zone id to a region code using its first and second path parts. For
     * "Asia/Taipei" the split gives ["Asia", "Taipei"] and returns "TW"; "Asia/Kuala_Lumpur" gives
     * "SG"; any "America/..." id gives "US". An id matching no rule, such as "Europe/London", is
     * returned unchanged.
     */
    private static String convertIDToCode() {
        String timeZoneID = TimeZone.getDefault().getID();
        // Single-segment ids such as "PRC" or "Hongkong" are matched on part[0] alone. Only the
        // "Asia" branch looks at part[1].
        String part[] = timeZoneID.split("/");

        if (part[0].contains("ROC")) {
            timeZoneID = "TW";
        } else if (part[0].contains("Hongkong")) {
            timeZoneID = "HK";
        } else if (part[0].contains("PRC")) {
            timeZoneID = "CN";
        } else if (part[0].contains("Singapore")) {
            timeZoneID = "SG";
        } else if (part[0].contains("Asia")) {
            if (part[1].contains("Taipei")) {
                timeZoneID = "TW";
            } else if (part[1].contains("Hong_Kong")) {
                timeZoneID = "HK";
            } else if (part[1].contains("Macao")) {
                timeZoneID = "HK";
            } else if (part[1].contains("Macau")) {
                timeZoneID = "HK";
            } else if (part[1].contains("Choibalsan")) {
                timeZoneID = "CN";
            } else if (part[1].contains("Chongqing")) {
                timeZoneID = "CN";
            } else if (part[1].contains("Harbin")) {
                timeZoneID = "CN";
            } else if (part[1].contains("Shanghai")) {
                timeZoneID = "CN";
            } else if (part[1].contains("Singapore")) {
                timeZoneID = "SG";
            } else if (part[1].contains("Kuala_Lumpur")) {
                timeZoneID = "SG";
            }
        } else if (part[0].contains("America") || part[0].contains("US") || part[0].contains("Canada")) {
            timeZoneID = "US";
        }

        return timeZoneID;
    }

    /**
     * Chooses location-based defaults first, then reads each field. When a key is absent, it uses
     * a constant, one of those defaults, or the field's current static value.
     */
    private void initConfs() {
        PPLog.releaseLog(TAG, "initConfs");
        // The recognition-result default is 2 unless the zone maps to TW (0) or to CN or SG (1).
        // For example, "Asia/Shanghai" maps to "CN" and gives 1.
        int defaultResult = 2;

        String Location = convertIDToCode();
        PPLog.debugLog(TAG, "location = " + Location);

        if (Location == "TW") {
            defaultResult = 0;
        } else if (Location == "CN" || Location == "SG") {
            defaultResult = 1;
        }

        // An HK location defaults the email area to 1 and any other location to 0. A stored value
        // read below overrides this.
        if ("HK".equalsIgnoreCase(Location)) {
            mSelectedEmailArea = 1;
        } else {
            mSelectedEmailArea = 0;
        }

        mKeySound = mSharedPref.getBoolean(ANDPY_CONFS_KEYSOUND_KEY, false);
        mVibrate = mSharedPref.getBoolean(ANDPY_CONFS_VIBRATE_KEY, true);
        mFullWordWidth = mSharedPref.getBoolean(ANDPY_CONFS_WORDWIDTH_KEY, false);
        mUIMode = mSharedPref.getInt(ANDPY_CONFS_UIMODE_KEY, 1);

        mRcognizeResult = mSharedPref.getInt(ANDPY_CONFS_RECOGREL_KEY, defaultResult);
        mPenColor = mSharedPref.getInt(ANDPY_CONFS_PENCOLOR_KEY, 3);
        mWriteDelay = mSharedPref.getInt(ANDPY_CONFS_WRITINGDELAY_KEY, 2);
        mPenWidth = mSharedPref.getInt(ANDPY_CONFS_PENWIDTH_KEY, 2);
        mWaitWriting = mSharedPref.getBoolean(ANDPY_CONFS_INFINITEDELAY_KEY, false);
        mUseLargePad = mSharedPref.getBoolean(ANDPY_CONFS_LARGEPAD_KEY, false);
        // Falls back to the current in-memory value, which is 0 on first load, rather than to a
        // constant.
        mFullScreenMode = mSharedPref.getInt(ANDPY_CONFS_FULLSCREEN_MULTI_RECOG_KEY, mFullScreenMode);

        mEnableHandWriteIM = mSharedPref.getBoolean(ANDPY_CONFS_ENABLE_HANDWRITE_KEY, true);
        mEnableZhuyinIM = mSharedPref.getBoolean(ANDPY_CONFS_ENABLE_ZHUYIN_KEY, true);
        mEnablePinyinIM = mSharedPref.getBoolean(ANDPY_CONFS_ENABLE_PINYIN_KEY, true);
        mEnableCangjieIM = mSharedPref.getBoolean(ANDPY_CONFS_ENABLE_CANGJIE_KEY, true);
        mEnableQKCangjieIM = mSharedPref.getBoolean(ANDPY_CONFS_ENABLE_QKCANGJIE_KEY, true);

        // Needs mWindowManager to be set already, so only instances built through
        // getInstance(Context, WindowManager) get a screen-size default. With no window manager
        // the default is 0.
        int DefaultwritingPadMode = getUseMultiGridDefault(mWindowManager);
        mWritingPadMode = mSharedPref.getInt(ANDPY_CONFS_ENABLE_MULTI_GRID_KEY, DefaultwritingPadMode);
        PPLog.debugLog(TAG, "calling mOverlapWritingPref");
        mbEnableOverlapWriting = mSharedPref.getBoolean(ANDPY_CONFS_OVERLAP_WRITING_KEY, true);
        mHwArea = mSharedPref.getInt(ANDPY_CONFS_HW_AREA_KEY, HW_CHINESE);
        mHwKernel = mSharedPref.getInt(ANDPY_CONFS_HW_KERNEL_KEY, HW_KERNEL_TRADITIONAL_CHINESE);
        // Loaded here as well as by their getters, so a writeBack before those keeps the stored choices.
        mSupplementHKSCS = mSharedPref.getBoolean(ANDPY_CONFS_SUPPLEMENT_HKSCS_KEY, mSupplementHKSCS);
        mPUAConverter = mSharedPref.getBoolean(ANDPY_CONFS_PUA_CONVERTER_KEY, mPUAConverter);

        mSelectedEmailArea = mSharedPref.getInt(ANDPY_CONFS_SELECTED_EMAIL_AREA, mSelectedEmailArea);
    }

    /**
     * Replaces mSharedPref with the context's default preferences and re-reads the kernel on every
     * call, falling back to the in-memory value. This works even before any instance exists.
     */
    public static int getHwKernel(Context context) {
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        mHwKernel = mSharedPref.getInt(ANDPY_CONFS_HW_KERNEL_KEY, mHwKernel);
        return mHwKernel;
    }

    public static void setHwKernel(int kernel) {
        // Wraps the id into the supported range: 5 % 4 gives 1, the Japanese kernel. The result is
        // then saved together with all other fields.
        mHwKernel = kernel % HW_KERNEL_SUPPORTED;
        writeBack();
    }

    public static int getHwArea() {
        return mHwArea;
    }

    public static void setHwArea(int area) {
        // Uses the same wrapping over three areas, so 4 gives 1. Unlike the kernel, the area is
        // not saved until writeBack runs.
        mHwArea = area % HW_AREA_FINAL;
    }

    public static boolean getOverlapWritingState() {
        return mbEnableOverlapWriting;
    }

    public static void setOverlapWritingState(boolean v) {
        mbEnableOverlapWriting = v;
    }

    public static int getUIMode() {
        return mUIMode;
    }

    public static boolean getKeySound() {
        return mKeySound;
    }

    public static void setKeySound(boolean v) {
        mKeySound = v;
    }

    public static boolean getVibrate() {
        return mVibrate;
    }

    public static void setVibrate(boolean v) {
        mVibrate = v;
    }

    public static boolean getFullWordWidth() {
        return mFullWordWidth;
    }

    public static void setFullWordWidth(boolean v) {
        mFullWordWidth = v;
    }

    public static int getRecognizeResult() {
        return mRcognizeResult;
    }

    public static void setRecognizeResult(int num) {
        mRcognizeResult = num;
    }

    public static int getPenColor() {
        return mPenColor;
    }

    public static void setPenColor(int num) {
        mPenColor = num;
    }

    public static int getWriteDelay() {
        return mWriteDelay;
    }

    public static void setWriteDelay(int num) {
        mWriteDelay = num;
    }

    public static int getPenWidth() {
        return mPenWidth;
    }

    public static void setPenWidth(int num) {
        mPenWidth = num;
    }

    public static boolean getWaitWriting() {
        return mWaitWriting;
    }

    public static void setWaitWriting(boolean v) {
        mWaitWriting = v;
    }

    public static boolean getUseLargePad() {
        return mUseLargePad;
    }

    public static void setUseLargePad(boolean v) {
        mUseLargePad = v;
    }

    /**
     * Re-reads the stored flag on each call. If the flag has never been stored, the in-memory
     * value, false by default, is returned.
     */
    public static boolean getSupplementHKSCS(Context context) {
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        mSupplementHKSCS = mSharedPref.getBoolean(ANDPY_CONFS_SUPPLEMENT_HKSCS_KEY, mSupplementHKSCS);
        return mSupplementHKSCS;
    }

    public static void setSupplementHKSCS(boolean bSupplementHKSCS) {
        mSupplementHKSCS = bSupplementHKSCS;
        writeBack();
    }

    /**
     * When nothing is stored, the fallback is the in-memory value. The constructor sets that from
     * the API level: true from JELLY_BEAN_MR2 on, false before.
     */
    public static boolean getPUAConverter(Context context) {
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        mPUAConverter = mSharedPref.getBoolean(ANDPY_CONFS_PUA_CONVERTER_KEY, mPUAConverter);
        return mPUAConverter;
    }

    public static void setPUAConverter(boolean bPUAConverter) {
        mPUAConverter = bPUAConverter;
        writeBack();
    }

    /**
     * The fallback is the in-memory value: the location-based default once initConfs has run, or 0
     * before any instance exists.
     */
    public static int getSelectedEmailArea(Context context) {
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        mSelectedEmailArea = mSharedPref.getInt(ANDPY_CONFS_SELECTED_EMAIL_AREA, mSelectedEmailArea);
        return mSelectedEmailArea;
    }

    public static void setSelectedEmailArea(int selectedEmailArea) {
        mSelectedEmailArea = selectedEmailArea;
        writeBack();
    }

    public static void setFullScreenMode(int v) {
        mFullScreenMode = v;
    }

    public static int getFullScreenMode() {
        return mFullScreenMode;
    }

    public static void setWritingPadMode(int v) {
        mWritingPadMode = v;
    }

    public static int getWritingPadMode() {
        return mWritingPadMode;
    }

    /**
     * Estimates the screen diagonal in inches from pixels and dpi, and returns 2 above 5 inches,
     * else 0. For 1080x1920 px at 400 dpi both ways, the sides are 2.7 and 4.8 inches, and
     * sqrt(7.29 + 23.04) ≈ 5.51 gives 2.
     */
    public static int getUseMultiGridDefault(WindowManager wm) {
        int padMode = 0;
        if (wm == null) {
            Log.d(TAG, "getUseMultiGridDefault wm==null");
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);

            // xdpi and ydpi are floats, so these divisions keep the fraction instead of truncating
            // to whole inches.
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
            double screenInches = Math.sqrt(x + y);
            if (screenInches > 5) {
                padMode = 2;
            }
        }

        return padMode;
    }
}
