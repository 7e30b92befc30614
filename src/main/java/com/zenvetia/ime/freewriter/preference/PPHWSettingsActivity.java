/*
 * Settings screen for the handwriting recognizer: it inflates the preferences in
 * R.xml.settings_hw, shows the values held by the static HWSettings store as list selections,
 * checkbox states and summaries, and sends edits back into HWSettings as they happen. List
 * preferences report changes through small listener classes that parse the chosen value and call
 * the matching HWSettings setter. Pen color, pen width and writing delay open managed dialogs
 * built in code, and their buttons also write to HWSettings. After a change, updateWidgets
 * re-reads HWSettings into both the widgets and the mirror fields; onPause pushes those fields and
 * list indexes back and calls HWSettings.writeBack, and onDestroy releases the HWSettings instance
 * obtained in onCreate.
 */
package com.zenvetia.ime.freewriter.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ppbasicsupport.MyExceptionHandler;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.List;

/*
 * 
 * 手寫辨认相关参数设置
 */
public class PPHWSettingsActivity extends PreferenceActivity {

    static final boolean GRAYOUT = false;

    @SuppressWarnings("unused")
    private CheckBoxPreference mKeySoundPref = null;
    @SuppressWarnings("unused")
    private CheckBoxPreference mVibratePref = null;
    @SuppressWarnings("unused")
    private CheckBoxPreference mFullWordWidthPref = null;
    /**
     * Clickable entry that opens the pen color dialog; updateWidgets sets its summary to the name
     * of the stored color.
     */
    private Preference mPencolorImgPref = null;
    /**
     * Mirror of the stored pen color index (0 to 4) that onPause writes back, so it must be
     * refreshed through updateWidgets after any direct HWSettings.setPenColor call, or onPause
     * would put the older value back.
     */
    @SuppressWarnings("unused")
    private int mPencolor = 0;

    /**
     * Clickable entry that opens the writing delay seek bar dialog; its summary names the stored
     * delay step.
     */
    private Preference mDealyseekbarPref = null;
    /**
     * Mirror of the stored writing delay step (0 to 9), copied from HWSettings in updateWidgets
     * and written back in onPause.
     */
    @SuppressWarnings("unused")
    private int mDealyseekbar = 0;

    /**
     * Clickable entry that opens the pen width dialog; its summary names the stored width.
     */
    private Preference mPenwidthImgPref = null;
    /**
     * Mirror of the stored pen width index (0 to 4), refreshed in updateWidgets and written back
     * in onPause.
     */
    @SuppressWarnings("unused")
    private int mPenwidth = 0;

    // Traditional Chinese 或 Simplified Chinese
    private ListPreference mRcognizeResultPref = null;

    /**
     * List for the full-screen recognition mode; onPause converts its selected position into
     * HWSettings.setFullScreenMode.
     */
    private ListPreference mFullscreenMultiRecogPreference = null;
    /**
     * List for the writing pad mode; if its value matches no entry on the first start in a
     * process, onCreate picks a default from the screen size.
     */
    private ListPreference mGridRecogPreference = null;

    // -- 以下為加速書寫延时相關參數 --
    private int nSelectItem = 0;
    /**
     * The seek bar and its label are built again by each CreateSeekbarDLG call; SeekBarValue and
     * the progress listener both need them set first, and the band chosen on the bar is held in
     * nSelectItem until OK stores it.
     */
    private SeekBar mSeekBar = null;
    private TextView mProgressText = null;
    // -- 以上為加速書寫延时相關參數 --

    // -- 以下為選擇笔色時相關參數 --
    private ImageButton mPencolorIbt = null;

    // -- 以上為選擇笔色時相關參數 --
    // -- 以下為選擇笔宽時相關參數 --
    private ImageButton mPenwidthIbt = null;
    // -- 以上為選擇笔宽時相關參數 --
    @SuppressWarnings("unused")
    private CheckBoxPreference mOverlapWritingPref = null;
    /**
     * onCreate switches overlap writing on in HWSettings and updateWidgets copies that state here,
     * so onPause writes back whatever HWSettings reported at the last refresh.
     */
    @SuppressWarnings("unused")
    private boolean mOverlapWriting = true;

    // For 豪康字
    private CheckBoxPreference mSupplementHKSCSPref = null;
    /**
     * Toggled by the HKSCS checkbox handler; loaded from HWSettings with this activity as context,
     * saved on each click and again in onPause.
     */
    private boolean mSupplementHKSCS = false;

    // For PUA Converter
    private CheckBoxPreference mPUAConverterPref = null;
    /**
     * Toggled by the PUA converter checkbox handler; loaded from HWSettings, saved on each click
     * and again in onPause.
     */
    private boolean mPUAConverter = false;

    private int mHwKernel = 0;
    /**
     * updateWidgets takes this list off the screen, but the field still holds the object, which
     * keeps receiving the stored kernel as its value and summary, and onPause reads its selected
     * position.
     */
    private ListPreference mHWKernelPref = null;

    /**
     * Ids passed to showDialog; onCreateDialog builds the matching dialog, and the handlers call
     * removeDialog with the same id so the next showDialog builds it again from current settings
     * instead of reusing a cached one.
     */
    private static final int DLG_PENWIDTHIMG = 1001;
    private static final int DLG_WRITEDELAYBAR = 1002;
    private static final int DLG_PENCOLORIMG = 1003;
    private static final int DLG_ABOUT = 1004;
    private static final int DLG_HWKERNEL = 1005;

    /**
     * Lets the inner listener classes pass this activity as the context for
     * HWSettings.getHwKernel.
     */
    private PPHWSettingsActivity mSelfReference = this;

    private static String TAG = "PPHWSettingsActivity";

    /**
     * Static, so the screen-size default for pad mode is applied at most once per process, even
     * when the activity is created again.
     */
    private static boolean mFirstCheckPadMode = true;

    /**
     * Looks up the PUA converter checkbox, shows the stored state as its check mark and as the
     * label followed by the yes or no string, then installs a click handler. The settings XML must
     * define this key, because the result is used without a null check.
     */
    private void initPUAConverterPref(PreferenceScreen prefSet) {
        final CheckBoxPreference PUAConverterPref = (CheckBoxPreference) prefSet
                .findPreference(getString(R.string.settings_pua_converter_key));
        mPUAConverter = HWSettings.getPUAConverter(this);
        if (!mPUAConverter) {
            PUAConverterPref.setChecked(false);
            PUAConverterPref.setSummary(getString(R.string.Enable_Unicode_PUA_Converter) + " "
                    + getString(R.string.no));
        } else {
            PUAConverterPref.setChecked(true);
            PUAConverterPref.setSummary(getString(R.string.Enable_Unicode_PUA_Converter) + " "
                    + getString(R.string.yes));
        }

        PUAConverterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The handler keeps its own flag: it flips the field first, then forces the
                // checkbox and summary to match the new value, instead of reading the checkbox
                // state.
                mPUAConverter = !mPUAConverter;
                if (!mPUAConverter) {
                    ((CheckBoxPreference) preference).setChecked(false);
                    preference.setSummary(getString(R.string.Enable_Unicode_PUA_Converter) + " "
                            + getString(R.string.no));
                } else {
                    ((CheckBoxPreference) preference).setChecked(true);
                    preference.setSummary(getString(R.string.Enable_Unicode_PUA_Converter) + " "
                            + getString(R.string.yes));
                }
                // Saved at once, so HWSettings holds the new state even before onPause writes it
                // again.
                HWSettings.setPUAConverter(mPUAConverter);
                // Returning false leaves the click unconsumed, so the framework carries on with
                // its normal click handling for this preference.
                return false;
            }
        });
    }

    /**
     * Same pattern as the PUA helper for the HKSCS supplement checkbox: the stored flag sets the
     * check mark and a label with yes or no, and each click flips the flag, updates both and saves
     * it.
     */
    private void initSupplementHKSCSPref(PreferenceScreen prefSet) {
        final CheckBoxPreference SupplementHKSCSPref = (CheckBoxPreference) prefSet
                .findPreference(getString(R.string.settings_hw_recog_hk_key));
        mSupplementHKSCS = HWSettings.getSupplementHKSCS(this);
        SupplementHKSCSPref.setChecked(mSupplementHKSCS);
        if (!mSupplementHKSCS) {
            SupplementHKSCSPref.setSummary(getString(R.string.Additional_Support_for_HKSCS) + " "
                    + getString(R.string.no));
        } else {
            SupplementHKSCSPref.setSummary(getString(R.string.Additional_Support_for_HKSCS) + " "
                    + getString(R.string.yes));
        }
        SupplementHKSCSPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Flipped before use so the checkbox, the summary and the save below all see the
                // state after the click.
                mSupplementHKSCS = !mSupplementHKSCS;
                ((CheckBoxPreference) preference).setChecked(mSupplementHKSCS);
                if (!mSupplementHKSCS) {
                    // 點下去之後是現在狀態
                    preference.setSummary(getString(R.string.Additional_Support_for_HKSCS) + " "
                            + getString(R.string.no));
                } else {
                    preference.setSummary(getString(R.string.Additional_Support_for_HKSCS) + " "
                            + getString(R.string.yes));
                }
                // Stored in HWSettings right away; onPause stores the same field again before
                // writeBack.
                HWSettings.setSupplementHKSCS(mSupplementHKSCS);
                return false;
            }
        });
    }

    /**
     * Order matters here: the XML is inflated before any lookup, listeners are attached, the pad
     * mode default is chosen, the HWSettings instance and locale are set, and only then does
     * updateWidgets fill the widgets from HWSettings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PPLog.releaseLog(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // For global exception handler
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mPUAConverter = false;
        } else {
            mPUAConverter = true; // Always turn on for Android >= 4.3
        }

        // Must run before the findPreference calls below; without it they return null and the
        // casts and listener calls that follow throw.
        addPreferencesFromResource(R.xml.settings_hw);

        PreferenceScreen prefSet = getPreferenceScreen();

        // Each cast assumes the XML declares this key as a ListPreference.
        mRcognizeResultPref = (ListPreference) prefSet
                .findPreference(getString(R.string.setting_handwriting_result_key));

        mPencolorImgPref = prefSet
                .findPreference(getString(R.string.setting_handwriting_colorimg_key));

        // 設定笔宽
        mPenwidthImgPref = prefSet
                .findPreference(getString(R.string.setting_handwriting_widthimg_key));

        // 設定核心程式
        mHWKernelPref = (ListPreference) prefSet
                .findPreference(getString(R.string.setting_handwriting_kernel_key));

        PPLog.debugLog(TAG, "mHWKernelPref = " + mHWKernelPref);
        PPLog.debugLog(TAG, "mRcognizeResultPref = " + mRcognizeResultPref);

        // 全屏辨认模式
        mFullscreenMultiRecogPreference = (ListPreference) prefSet
                .findPreference(getString(R.string.setting_handwriting_multi_recog_key));

        // 碁盤大小設定
        mGridRecogPreference = (ListPreference) prefSet
                .findPreference(getString(R.string.setting_handwriting_grid_recog_key));

        mDealyseekbarPref = prefSet
                .findPreference(getString(R.string.setting_handwriting_timedelay_key));

        // These change listeners parse the chosen entry value with Integer.parseInt and later
        // treat that number as a list position (updateWidgets passes it to setValueIndex), so each
        // list's entry values must be the decimal strings 0, 1, 2 and so on in entry order.
        mRcognizeResultPref.setOnPreferenceChangeListener(new PPRecogResultOnPreferenceChangeListener());
        mFullscreenMultiRecogPreference
                .setOnPreferenceChangeListener(new PPFullscreenMultiRecogOnPreferenceChangeListener());
        mGridRecogPreference.setOnPreferenceChangeListener(new PPGridRecogOnPreferenceChangeListener());

        // Click entries only open dialogs; the dialogs themselves store the new value.
        mPencolorImgPref.setOnPreferenceClickListener(new PPPencolorPrefOnPreferenceClickListener());

        mPenwidthImgPref.setOnPreferenceClickListener(new PPPenwidthPrefOnPreferenceClickListener());

        mDealyseekbarPref.setOnPreferenceClickListener(new PPTimeDelayPrefOnPreferenceClickListener());

        mHWKernelPref.setOnPreferenceChangeListener(new PPHandWritingKernelOnPreferenceChangeListener());

        // Both helpers look up their checkboxes into local variables and wire their own handlers.
        initSupplementHKSCSPref(prefSet);
        initPUAConverterPref(prefSet);

        // Diagonal in inches, used only to choose the default pad mode below.
        double screenInches = getWindowScreenInches();

        // No stored pad mode yet: pick a default by screen size
        if ((mGridRecogPreference.findIndexOfValue(mGridRecogPreference.getValue()) == -1)
                && (mFirstCheckPadMode)) {
            // findIndexOfValue gives -1 when no value is stored or it matches no entry. Example: a
            // 1080 by 1920 screen at 401 dpi measures about 2.69 by 4.79 inches, a diagonal near
            // 5.49, so pad mode 2; 5 inches or less selects mode 0.
            if (screenInches <= 5) {
                HWSettings.setWritingPadMode(0);
            } else {
                HWSettings.setWritingPadMode(2);
            }

            // Cleared so later creations of this activity keep the stored pad mode.
            mFirstCheckPadMode = false;
        }

        // Gets the HWSettings instance with the application context and this window's manager;
        // onDestroy releases it.
        HWSettings.getInstance(getApplicationContext(), getWindow().getWindowManager());

        // 設定系統语系
        HWSettings.setLocaleSetting(this.getResources().getConfiguration().locale.getCountry());

        // Because updateWidgets copies this state into mOverlapWriting, onPause later writes true
        // back unless HWSettings changes it in between.
        HWSettings.setOverlapWritingState(true); // 確保重疊書寫為開啟狀況

        // Removes the top-level handwriting entry when its intent resolves to no activity on this
        // device.
        updatePreference(prefSet, getString(R.string.setting_handwriting_key));

        PPLog.debugLog(TAG, "HWSettings.getWaitWriting() " + HWSettings.getWaitWriting());
        PPLog.debugLog(TAG, "HWSettings.getOverlapWritingState() "
                + HWSettings.getOverlapWritingState());

        // Fills list selections, checkboxes, summaries and mirror fields from HWSettings.
        updateWidgets();

        PPLog.releaseLog(TAG, "onCreate Leave");
    }

    /**
     * 用于获取设备尺寸
     *
     * @return 设备尺寸
     */
    public double getWindowScreenInches() {
        // Reads the display metrics of this window; the diagonal comes from the physical width and
        // height in inches by Pythagoras.
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // widthPixels is an int and xdpi a float, so the division is done in floating point; 1080
        // pixels at 401 dpi gives about 2.69 inches, squared about 7.25.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);

        return Math.sqrt(x + y);// 屏幕尺寸
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PPLog.releaseLog(TAG, "onResume");

        PPLog.debugLog(TAG, "HWSettings.getWaitWriting() " + HWSettings.getWaitWriting());
        PPLog.debugLog(TAG, "HWSettings.getOverlapWritingState() "
                + HWSettings.getOverlapWritingState());

        // Re-reads HWSettings so the screen shows values changed while the activity was away; on a
        // fresh start this runs right after the call in onCreate.
        updateWidgets();

        PPLog.releaseLog(TAG, "onResume Leave");
    }

    @Override
    protected void onDestroy() {
        PPLog.releaseLog(TAG, "onDestroy");
        // onPause, which calls writeBack, runs before onDestroy, so the settings are persisted
        // before the instance is released.
        HWSettings.releaseInstance();

        PPLog.releaseLog(TAG, "onDestroy Leave");

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PPLog.releaseLog(TAG, "onPause");

        // Maps the list position to a mode: 0 to 0, 1 to 1, and any other position, including -1
        // for an unmatched value, to 2.
        if (getListPrefNumber(mFullscreenMultiRecogPreference) == 0)
            HWSettings.setFullScreenMode(0);
        else if (getListPrefNumber(mFullscreenMultiRecogPreference) == 1)
            HWSettings.setFullScreenMode(1);
        else
            HWSettings.setFullScreenMode(2);

        // Same mapping for the pad mode list: 0 and 1 pass through, everything else, including -1,
        // becomes 2.
        if (getListPrefNumber(mGridRecogPreference) == 0)
            HWSettings.setWritingPadMode(0);
        else if (getListPrefNumber(mGridRecogPreference) == 1)
            HWSettings.setWritingPadMode(1);
        else
            HWSettings.setWritingPadMode(2);

        // The position is passed without mapping, so -1 reaches HWSettings when the stored value
        // matches no entry.
        HWSettings.setRecognizeResult(getListPrefNumber(mRcognizeResultPref));

        // The dialogs already stored these in HWSettings and updateWidgets copied them into the
        // fields, so these calls repeat the current values.
        HWSettings.setPenColor(mPencolor);
        HWSettings.setPenWidth(mPenwidth);
        HWSettings.setWriteDelay(mDealyseekbar);
        HWSettings.setOverlapWritingState(mOverlapWriting);

        // The kernel is read with this activity as context before it is set, the same
        // read-then-set pair used in the kernel change listener.
        HWSettings.getHwKernel(mSelfReference);
        HWSettings.setHwKernel(getListPrefNumber(mHWKernelPref));

        HWSettings.setSupplementHKSCS(mSupplementHKSCS);
        HWSettings.setPUAConverter(mPUAConverter);

        // Runs after all setters above so every value just set is included when persisting.
        HWSettings.writeBack();

        PPLog.releaseLog(TAG, "onPause Leave");
    }

    /**
     * Removes the preference with the given key when it carries an intent that no installed
     * activity can handle; a missing key or a preference without an intent leaves the screen
     * unchanged.
     */
    public void updatePreference(PreferenceGroup parentPref, String prefKey) {
        PPLog.releaseLog(TAG, "updatePreference");

        PPLog.debugLog(TAG, "locating preference for key = " + prefKey);
        Preference preference = parentPref.findPreference(prefKey);
        if (preference == null) {
            PPLog.releaseLog(TAG, "updatePreference Leave, specified preference not found");
            return;
        }

        Intent intent = preference.getIntent();
        if (intent != null) {
            PPLog.debugLog(TAG, "Intent retrieved");
            PackageManager pm = getPackageManager();
            // Flags 0 mean no extra filtering; an empty list means nothing on the device can open
            // this entry.
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            PPLog.debugLog(TAG, "list size = " + list.size());
            if (list.size() == 0) {
                // removePreference only removes direct children of parentPref, so for a key found
                // in a nested group it returns false and the entry stays, as the logged result
                // shows.
                boolean bRemoveResult = parentPref.removePreference(preference);
                PPLog.debugLog(TAG, "remove result = " + bRemoveResult);
            }
        }

        PPLog.releaseLog(TAG, "updatePreference Leave");
    }

    /**
     * Removes the preference with the given key without checking anything; once removed, later
     * calls find nothing and return early, so repeated calls from updateWidgets do nothing more.
     */
    public void updatePreference2(PreferenceGroup parentPref, String prefKey) {
        PPLog.releaseLog(TAG, "updatePreference2");

        PPLog.debugLog(TAG, "locating preference for key = " + prefKey);
        Preference preference = parentPref.findPreference(prefKey);
        if (preference == null) {
            PPLog.releaseLog(TAG, "updatePreference2 Leave, specified preference not found");
            return;
        }

        boolean bRemoveResult = parentPref.removePreference(preference);

        PPLog.releaseLog(TAG, "updatePreference2 Leave, remove result = " + bRemoveResult);
    }

    private int getListPrefNumber(ListPreference listref) {
        // Position of the current value among the entry values, or -1 when there is no value or it
        // matches no entry.
        return listref.findIndexOfValue(listref.getValue());
    }

    /**
     * Brings the screen and mirror fields in line with HWSettings; called from onCreate, onResume,
     * every change listener and the dialog OK and button handlers.
     */
    private void updateWidgets() {
        PPLog.releaseLog(TAG, "updateWidgets");

        PreferenceScreen prefSet = getPreferenceScreen();

        // Takes the kernel list off the screen; after the first call the key is no longer found
        // and the call returns early.
        updatePreference2(prefSet, getString(R.string.setting_handwriting_kernel_key));
        
        // In a Japanese environment the recognition result list is hidden as well.
        if(Utility.isJapanEnv(this)) {
        	updatePreference2(prefSet, getString(R.string.setting_handwriting_result_key));
        }
        
        // setValueIndex indexes the entry values directly, so each stored mode must be a valid
        // position; for example a full-screen mode of 2 selects the third entry, while a value
        // beyond the entries throws.
        mFullscreenMultiRecogPreference.setValueIndex(HWSettings.getFullScreenMode());
        mGridRecogPreference.setValueIndex(HWSettings.getWritingPadMode());
        mRcognizeResultPref.setValueIndex(HWSettings.getRecognizeResult());

        // Copying these makes onPause write the values now in HWSettings instead of older ones.
        mPencolor = HWSettings.getPenColor();
        mPenwidth = HWSettings.getPenWidth();
        mDealyseekbar = HWSettings.getWriteDelay();
        mOverlapWriting = HWSettings.getOverlapWritingState();

        mHWKernelPref.setValueIndex(HWSettings.getHwKernel(this));

        // For 豪康字
        mSupplementHKSCS = HWSettings.getSupplementHKSCS(this);
        // Guarded against null; the init helpers keep their own references to these checkboxes.
        if (mSupplementHKSCSPref != null)
            mSupplementHKSCSPref.setChecked(mSupplementHKSCS);

        // For PUA Converter
        mPUAConverter = HWSettings.getPUAConverter(this);
        if (mPUAConverterPref != null)
            mPUAConverterPref.setChecked(mPUAConverter);

        // The summary arrays are indexed by the stored mode, so each array needs an entry for
        // every mode HWSettings can return.
        String[] multiRecogList = getResources().getStringArray(R.array.setting_fullscreen_mode_list);
        mFullscreenMultiRecogPreference.setSummary(multiRecogList[HWSettings.getFullScreenMode()]);

        String[] gridRecogList = getResources().getStringArray(R.array.setting_grid_mode_list);
        mGridRecogPreference.setSummary(gridRecogList[HWSettings.getWritingPadMode()]);

        // Values outside 0 to 2 leave the summary unchanged.
        switch (HWSettings.getRecognizeResult()) {
            case 0:
                mRcognizeResultPref.setSummary(R.string.setting_recog_result_only_tc);
                break;
            case 1:
                mRcognizeResultPref.setSummary(R.string.setting_recog_result_only_sc);
                break;
            case 2:
                mRcognizeResultPref.setSummary(R.string.setting_recog_result_both);
                break;
        }

        // Kernel names are indexed by the HWSettings kernel constants.
        final String[] hwKernels = getResources().getStringArray(R.array.hw_kernel_lists);

        // Only the two listed kernels set a summary, and the Japanese name is shown only in a
        // Japanese environment; any other kernel leaves the summary unchanged.
        switch (HWSettings.getHwKernel(this)) {
            case HWSettings.HW_KERNEL_TRADITIONAL_CHINESE:
                PPLog.debugLog(TAG, "hwKernels[HWSettings.HW_KERNEL_TRADITIONAL_CHINESE] = "
                        + hwKernels[HWSettings.HW_KERNEL_TRADITIONAL_CHINESE]);
                mHWKernelPref.setSummary(hwKernels[HWSettings.HW_KERNEL_TRADITIONAL_CHINESE]);
                break;
            case HWSettings.HW_KERNEL_JAPANESE:
                if(Utility.isJapanEnv(this)){
                    PPLog.debugLog(TAG, "hwKernels[HWSettings.HW_KERNEL_JAPANESE] = "
                            + hwKernels[HWSettings.HW_KERNEL_JAPANESE]);
                    mHWKernelPref.setSummary(hwKernels[HWSettings.HW_KERNEL_JAPANESE]);
                }
                break;
        }

        // Color indexes 0 to 4 map to the black, red, green, blue and yellow names, the same order
        // as the buttons in the color dialog; other values leave the summary as it was.
        switch (HWSettings.getPenColor()) {
        case 0:
            mPencolorImgPref.setSummary(R.string.setting_pencolor_black);
            break;
        case 1:
            mPencolorImgPref.setSummary(R.string.setting_pencolor_red);
            break;
        case 2:
            mPencolorImgPref.setSummary(R.string.setting_pencolor_green);
            break;
        case 3:
            mPencolorImgPref.setSummary(R.string.setting_pencolor_blue);
            break;
        case 4:
            mPencolorImgPref.setSummary(R.string.setting_pencolor_yellow);
            break;
        }

        // Width indexes 0 to 4 map to their summary strings, matching the button order in the
        // width dialog; other values leave the summary unchanged.
        switch (HWSettings.getPenWidth()) {
        case 0:
            mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_0);
            break;
        case 1:
            mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_1);
            break;
        case 2:
            mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_2);
            break;
        case 3:
            mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_3);
            break;
        case 4:
            mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_4);
            break;
        }

        // Delay steps 0 to 9 map to their summary strings; other values leave the summary
        // unchanged.
        switch (HWSettings.getWriteDelay()) {
        case 0:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_0);
            break;
        case 1:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_1);
            break;
        case 2:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_2);
            break;
        case 3:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_3);
            break;
        case 4:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_4);
            break;
        case 5:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_5);
            break;
        case 6:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_6);
            break;
        case 7:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_7);
            break;
        case 8:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_8);
            break;
        case 9:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_9);
            break;
        }
    }

    /**
     * Puts the stored delay step d on the bar at progress 10 times d with its label, e.g. step 3
     * gives progress 30. The listener is attached before this runs, so a change of progress also
     * sets nSelectItem through onProgressChanged. Needs mSeekBar and mProgressText built by
     * CreateSeekbarDLG.
     */
    public void SeekBarValue() {
        switch (HWSettings.getWriteDelay()) {
        case 0:
            mProgressText.setText(R.string.setting_write_delay_0);
            mSeekBar.setProgress(0);
            break;
        case 1:
            mProgressText.setText(R.string.setting_write_delay_1);
            mSeekBar.setProgress(10);
            break;
        case 2:
            mProgressText.setText(R.string.setting_write_delay_2);
            mSeekBar.setProgress(20);
            break;
        case 3:
            mProgressText.setText(R.string.setting_write_delay_3);
            mSeekBar.setProgress(30);
            break;
        case 4:
            mProgressText.setText(R.string.setting_write_delay_4);
            mSeekBar.setProgress(40);
            break;
        case 5:
            mProgressText.setText(R.string.setting_write_delay_5);
            mSeekBar.setProgress(50);
            break;
        case 6:
            mProgressText.setText(R.string.setting_write_delay_6);
            mSeekBar.setProgress(60);
            break;
        case 7:
            mProgressText.setText(R.string.setting_write_delay_7);
            mSeekBar.setProgress(70);
            break;
        case 8:
            mProgressText.setText(R.string.setting_write_delay_8);
            mSeekBar.setProgress(80);
            break;
        case 9:
            mProgressText.setText(R.string.setting_write_delay_9);
            mSeekBar.setProgress(90);
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids without a case leave dialog as null.
        Dialog dialog = null;

        switch (id) {
        case DLG_PENWIDTHIMG:
            dialog = CreatePenwidthDLG();
            break;
        case DLG_WRITEDELAYBAR:
            dialog = CreateSeekbarDLG();
            break;
        case DLG_PENCOLORIMG:
            dialog = CreatePencolorDLG();
            break;
        case DLG_ABOUT:
            dialog = CreateAboutDLG();
            break;
        }

        return dialog;
    }

    /**
     * Builds the delay dialog: a centered label over a seek bar with ten positions, OK storing the
     * chosen step and Cancel restoring the stored one.
     */
    Dialog CreateSeekbarDLG() {
        DialogInterface.OnClickListener mOkListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Stores the chosen step, lets updateWidgets refresh the summary and mDealyseekbar
                // so onPause keeps it, then discards the dialog so it is rebuilt next time.
                HWSettings.setWriteDelay(nSelectItem);
                updateWidgets();
                removeDialog(DLG_WRITEDELAYBAR);
            }
        };

        DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Puts the bar and label back to the stored step before the dialog is discarded.
                SeekBarValue();
                removeDialog(DLG_WRITEDELAYBAR);
            }
        };

        SeekBar.OnSeekBarChangeListener mSeekbarListener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Snaps any position to the nearest multiple of 10 and records the step: 27
                // becomes 30 with step 3, 4 becomes 0, anything from 85 up becomes 90 with step 9.
                // The nested setProgress calls this method again with the snapped value, which
                // falls in the same band and repeats the same assignments.
                if (progress >= 0 && progress <= 4) {
                    mSeekBar.setProgress(0);
                    nSelectItem = 0;
                    mProgressText.setText(R.string.setting_write_delay_0);
                } else if (progress >= 5 && progress <= 14) {
                    mSeekBar.setProgress(10);
                    nSelectItem = 1;
                    mProgressText.setText(R.string.setting_write_delay_1);
                } else if (progress >= 15 && progress <= 24) {
                    mSeekBar.setProgress(20);
                    nSelectItem = 2;
                    mProgressText.setText(R.string.setting_write_delay_2);
                } else if (progress >= 25 && progress <= 34) {
                    mSeekBar.setProgress(30);
                    nSelectItem = 3;
                    mProgressText.setText(R.string.setting_write_delay_3);
                } else if (progress >= 35 && progress <= 44) {
                    mSeekBar.setProgress(40);
                    nSelectItem = 4;
                    mProgressText.setText(R.string.setting_write_delay_4);
                } else if (progress >= 45 && progress <= 54) {
                    mSeekBar.setProgress(50);
                    nSelectItem = 5;
                    mProgressText.setText(R.string.setting_write_delay_5);
                } else if (progress >= 55 && progress <= 64) {
                    mSeekBar.setProgress(60);
                    nSelectItem = 6;
                    mProgressText.setText(R.string.setting_write_delay_6);
                } else if (progress >= 65 && progress <= 74) {
                    mSeekBar.setProgress(70);
                    nSelectItem = 7;
                    mProgressText.setText(R.string.setting_write_delay_7);
                } else if (progress >= 75 && progress <= 84) {
                    mSeekBar.setProgress(80);
                    nSelectItem = 8;
                    mProgressText.setText(R.string.setting_write_delay_8);
                } else if (progress >= 85) {
                    mSeekBar.setProgress(90);
                    nSelectItem = 9;
                    mProgressText.setText(R.string.setting_write_delay_9);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        // Padding is in pixels.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6, 6, 6, 6);

        ViewGroup.LayoutParams params;

        mProgressText = new TextView(this);
        mProgressText.setGravity(Gravity.CENTER_HORIZONTAL);
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(mProgressText, params);

        mSeekBar = new SeekBar(this);
        mSeekBar.setOnSeekBarChangeListener(mSeekbarListener);
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(mSeekBar, params);
        // A range of 0 to 90 gives ten positions 10 apart, one per delay step 0 to 9.
        mSeekBar.setMax(90);
        mProgressText.setTextSize(32);
        // Runs after the listener is attached and the range is set, so the initial progress is
        // within range and updates nSelectItem.
        SeekBarValue();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Cancelling with back or a touch outside dismisses the dialog without running either
        // button listener.
        builder.setCancelable(true);
        builder.setIcon(R.drawable.setting_logo);

        builder.setView(layout);

        builder.setNegativeButton(android.R.string.cancel, mCancelListener);

        builder.setPositiveButton(android.R.string.ok, mOkListener);

        builder.setTitle(this.getResources().getString(R.string.setting_choose_timedelay));

        return builder.create();
    }

    /**
     * Builds the pen color dialog: five image buttons whose ids ImageButton0 to ImageButton4 stand
     * for colors 0 to 4, a click storing the color at once and closing the dialog.
     */
    Dialog CreatePencolorDLG() {
        View.OnClickListener mClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.ImageButton0:
                    HWSettings.setPenColor(0);
                    break;
                case R.id.ImageButton1:
                    HWSettings.setPenColor(1);
                    break;
                case R.id.ImageButton2:
                    HWSettings.setPenColor(2);
                    break;
                case R.id.ImageButton3:
                    HWSettings.setPenColor(3);
                    break;
                case R.id.ImageButton4:
                    HWSettings.setPenColor(4);
                    break;
                }
                // Refreshes the summary and the mPencolor mirror so onPause writes the new color.
                updateWidgets();
                removeDialog(DLG_PENCOLORIMG);
            }
        };

        View.OnTouchListener mTouchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Moves the pressed look from the last touched or stored button to this one;
                // returning false lets the click still reach mClickListener. It relies on
                // mPencolorIbt already being set by the switch below, so the stored color must be
                // 0 to 4.
                mPencolorIbt.setPressed(false);
                mPencolorIbt = (ImageButton) v;
                mPencolorIbt.setPressed(true);
                return false;
            }
        };

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        ImageButton ibt1 = new ImageButton(this);
        ibt1.setImageResource(R.drawable.setting_color_black);
        ibt1.setOnClickListener(mClickListener);
        ibt1.setOnTouchListener(mTouchListener);
        ibt1.setId(R.id.ImageButton0);
        layout.addView(ibt1, params);

        ImageButton ibt2 = new ImageButton(this);
        ibt2.setImageResource(R.drawable.setting_color_red);
        ibt2.setOnClickListener(mClickListener);
        ibt2.setOnTouchListener(mTouchListener);
        ibt2.setId(R.id.ImageButton1);
        layout.addView(ibt2, params);

        ImageButton ibt3 = new ImageButton(this);
        ibt3.setImageResource(R.drawable.setting_color_green);
        ibt3.setOnClickListener(mClickListener);
        ibt3.setOnTouchListener(mTouchListener);
        ibt3.setId(R.id.ImageButton2);
        layout.addView(ibt3, params);

        ImageButton ibt4 = new ImageButton(this);
        ibt4.setImageResource(R.drawable.setting_color_blue);
        ibt4.setOnClickListener(mClickListener);
        ibt4.setOnTouchListener(mTouchListener);
        ibt4.setId(R.id.ImageButton3);
        layout.addView(ibt4, params);

        ImageButton ibt5 = new ImageButton(this);
        ibt5.setImageResource(R.drawable.setting_color_yellow);
        ibt5.setOnClickListener(mClickListener);
        ibt5.setOnTouchListener(mTouchListener);
        ibt5.setId(R.id.ImageButton4);
        layout.addView(ibt5, params);

        // Marks the button of the stored color and remembers it for the touch listener.
        switch (HWSettings.getPenColor()) {
        case 0:
            ibt1.setPressed(true);
            mPencolorIbt = ibt1;
            break;
        case 1:
            ibt2.setPressed(true);
            mPencolorIbt = ibt2;
            break;
        case 2:
            ibt3.setPressed(true);
            mPencolorIbt = ibt3;
            break;
        case 3:
            ibt4.setPressed(true);
            mPencolorIbt = ibt4;
            break;
        case 4:
            ibt5.setPressed(true);
            mPencolorIbt = ibt5;
            break;
        }

        // The button column sits in a ScrollView so it can scroll when taller than the dialog.
        ScrollView sview = new ScrollView(this);
        sview.addView(layout);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.setting_logo);
        builder.setView(sview);
        // Cancel only dismisses; the stored color is unchanged and the dialog stays cached since
        // removeDialog is not called.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setTitle(this.getResources().getString(R.string.setting_choose_pencolor));

        return builder.create();
    }

    /**
     * Builds the pen width dialog the same way as the color dialog: buttons ImageButton0 to
     * ImageButton4 stand for widths 0 to 4, in the order of their drawables, and a click stores
     * the width and closes the dialog.
     */
    Dialog CreatePenwidthDLG() {
        View.OnClickListener mClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.ImageButton0:
                    HWSettings.setPenWidth(0);
                    break;
                case R.id.ImageButton1:
                    HWSettings.setPenWidth(1);
                    break;
                case R.id.ImageButton2:
                    HWSettings.setPenWidth(2);
                    break;
                case R.id.ImageButton3:
                    HWSettings.setPenWidth(3);
                    break;
                case R.id.ImageButton4:
                    HWSettings.setPenWidth(4);
                    break;
                }
                // Refreshes the summary and the mPenwidth mirror so onPause writes the new width.
                updateWidgets();
                removeDialog(DLG_PENWIDTHIMG);
            }
        };

        View.OnTouchListener mTouchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Same highlight handling as the color dialog; mPenwidthIbt must have been set by
                // the switch below, so the stored width must be 0 to 4.
                mPenwidthIbt.setPressed(false);
                mPenwidthIbt = (ImageButton) v;
                mPenwidthIbt.setPressed(true);
                return false;
            }
        };

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        ImageButton ibt1 = new ImageButton(this);
        ibt1.setImageResource(R.drawable.setting_2px);
        ibt1.setOnClickListener(mClickListener);
        ibt1.setOnTouchListener(mTouchListener);
        ibt1.setId(R.id.ImageButton0);
        layout.addView(ibt1, params);

        ImageButton ibt2 = new ImageButton(this);
        ibt2.setImageResource(R.drawable.setting_4px);
        ibt2.setOnClickListener(mClickListener);
        ibt2.setOnTouchListener(mTouchListener);
        ibt2.setId(R.id.ImageButton1);
        layout.addView(ibt2, params);

        ImageButton ibt3 = new ImageButton(this);
        ibt3.setImageResource(R.drawable.setting_6px);
        ibt3.setOnClickListener(mClickListener);
        ibt3.setOnTouchListener(mTouchListener);
        ibt3.setId(R.id.ImageButton2);
        layout.addView(ibt3, params);

        ImageButton ibt4 = new ImageButton(this);
        ibt4.setImageResource(R.drawable.setting_12px);
        ibt4.setOnClickListener(mClickListener);
        ibt4.setOnTouchListener(mTouchListener);
        ibt4.setId(R.id.ImageButton3);
        layout.addView(ibt4, params);

        ImageButton ibt5 = new ImageButton(this);
        ibt5.setImageResource(R.drawable.setting_18px);
        ibt5.setOnClickListener(mClickListener);
        ibt5.setOnTouchListener(mTouchListener);
        ibt5.setId(R.id.ImageButton4);
        layout.addView(ibt5, params);

        // Marks the button of the stored width and remembers it for the touch listener.
        switch (HWSettings.getPenWidth()) {
        case 0:
            ibt1.setPressed(true);
            mPenwidthIbt = ibt1;
            break;
        case 1:
            ibt2.setPressed(true);
            mPenwidthIbt = ibt2;
            break;
        case 2:
            ibt3.setPressed(true);
            mPenwidthIbt = ibt3;
            break;
        case 3:
            ibt4.setPressed(true);
            mPenwidthIbt = ibt4;
            break;
        case 4:
            ibt5.setPressed(true);
            mPenwidthIbt = ibt5;
            break;
        }

        ScrollView sview = new ScrollView(this);
        sview.addView(layout);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.setting_logo);
        builder.setView(sview);
        // Cancel only dismisses, leaving the stored width unchanged.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setTitle(this.getResources().getString(R.string.setting_handwriting_strokewidth_title));

        return builder.create();
    }

    /**
     * 创建关于对话框
     *
     * @return 将关于对话框实例返回。
     */
    Dialog CreateAboutDLG() {
        // OK discards the dialog so the next showDialog builds it again.
        DialogInterface.OnClickListener mOkListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                removeDialog(DLG_ABOUT);
            }
        };

        ViewGroup.LayoutParams params;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView about = new TextView(this);
        String PackageName = getPackageName();
        PPLog.debugLog(TAG, "**************** Package Name = " + PackageName);

        // get package info.
        PackageInfo pInfo = null;
        try {
            // Flags 0 ask only for basic package information about this app.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            getPackageManager().getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String appVersion = pInfo.versionName;
        String appVersion_Minor = Integer.toString(pInfo.versionCode);

        // Joins versionName, the build time from Utility and versionCode with dots; a versionName
        // of 2.1 and versionCode 15 give 2.1, then the build time, then 15.
        String versionText = appVersion + "." + Utility.getBuildTime(this) + "." + appVersion_Minor;
        String buildYear = Utility.getBuildYear(this);
        PPLog.debugLog(TAG, "**************** tmp = " + versionText);
        // The format string takes the version text first and the build year second.
        about.setText(String.format(getString(R.string.setting_handwriting_about), versionText, buildYear));
        about.setGravity(Gravity.CENTER);
        // Below Honeycomb the text gets an explicit gray color on a black background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {// SDK 3.0
            about.setTextColor(0xFF707070);// 文字颜色
            about.setBackgroundResource(R.color.black); // 背景颜色
        }

        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(about, params);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.setting_logo);
        builder.setCancelable(true);
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok, mOkListener);
        builder.setTitle(this.getResources().getString(R.string.setting_handwriting_about_title));

        return builder.create();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PPLog.releaseLog(TAG, "onKeyDown");

        // Only logs; the key is handled by the framework.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        PPLog.debugLog(TAG, "onKeyUp");

        return super.onKeyUp(keyCode, event);
    }

    /**
     * 大面板的开关设置响应，根据用户的不同选择设置响应的开关选项。
     */
    private final class PPUseLargePadOnPreferenceChangeListener implements
            Preference.OnPreferenceChangeListener {
        /**
         * Code 0 turns the large pad off and any other number turns it on; parseInt throws if the
         * value is not a decimal string.
         */
        public boolean onPreferenceChange(Preference preference, Object object) {
            String val = (String) object;
            int code = Integer.parseInt(val);
            if (code == 0) {
                HWSettings.setUseLargePad(false);
            } else {
                HWSettings.setUseLargePad(true);
            }
            // updateWidgets reads HWSettings, which already holds the new value; returning true
            // then lets the ListPreference store the chosen value too.
            updateWidgets();
            return true;
        }
    }

    /**
     * 下写与模式的选择参数的设置，根据用户的不同设置。
     */
    private final class PPGridRecogOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        /**
         * The parsed value becomes the pad mode, which updateWidgets then uses as a list position
         * and summary index.
         */
        public boolean onPreferenceChange(Preference preference, Object object) {
            String val = (String) object;
            int code = Integer.parseInt(val);
            HWSettings.setWritingPadMode(code);
            updateWidgets();
            return true;
        }
    }

    /**
     * 全屏辨认模式的选择设置，根据用户不同情况做出不同的响应设置。
     */
    private final class PPFullscreenMultiRecogOnPreferenceChangeListener implements
            Preference.OnPreferenceChangeListener {
        /**
         * The parsed value becomes the full-screen mode, which updateWidgets uses as a list
         * position and summary index.
         */
        public boolean onPreferenceChange(Preference preference, Object object) {
            String val = (String) object;
            int code = Integer.parseInt(val);
            HWSettings.setFullScreenMode(code);
            updateWidgets();
            return true;
        }
    }

    /**
     * 手写核心选项的更新，根据用户的不同选项设置不同的内核参数。
     */
    private final class PPHandWritingKernelOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        /**
         * Reads the current kernel with this activity as context, stores the chosen one, then
         * refreshes the screen.
         */
        public boolean onPreferenceChange(Preference preference, Object object) {
            String val = (String) object;
            int code = Integer.parseInt(val);
            HWSettings.getHwKernel(mSelfReference);
            HWSettings.setHwKernel(code);
            updateWidgets();
            return true;
        }
    }

    /**
     * 辨认结果的设置响应，根据不同用户的选择设置响应的开关选择响应的辨认结果。
     */
    private final class PPRecogResultOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        /**
         * The parsed value becomes the recognition result setting, whose summary updateWidgets
         * picks from 0, 1 or 2.
         */
        public boolean onPreferenceChange(Preference preference, Object object) {
            String val = (String) object;
            int code = Integer.parseInt(val);
            HWSettings.setRecognizeResult(code);
            updateWidgets();
            return true;
        }
    }

    /**
     * 笔宽设置的设置响应，用于响应用户的不同选择做出不同的显示。
     */
    private final class PPPenwidthPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
        /**
         * Returning true consumes the click; the width dialog is built by onCreateDialog unless a
         * cached one is still held.
         */
        public boolean onPreferenceClick(Preference preference) {
            showDialog(DLG_PENWIDTHIMG);
            return true;
        }
    }

    /**
     * 笔色的设置响应，用于响应用户的不同选择做出不同的显示。
     */
    private final class PPPencolorPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
        /**
         * Returning true consumes the click; the color dialog is built by onCreateDialog unless a
         * cached one is still held.
         */
        public boolean onPreferenceClick(Preference preference) {
            showDialog(DLG_PENCOLORIMG);
            return true;
        }
    }

    /**
     * 加速书写的动画延时响应设置，用于响应不同的用户的选择。
     */
    private final class PPTimeDelayPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
        /**
         * Returning true consumes the click; the delay dialog is built by onCreateDialog unless a
         * cached one is still held.
         */
        public boolean onPreferenceClick(Preference preference) {
            showDialog(DLG_WRITEDELAYBAR);
            return true;
        }
    }
}
