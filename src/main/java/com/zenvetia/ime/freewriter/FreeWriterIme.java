/*
 * Hosts a set of keyboard objects inside one input method service and forwards the system's input
 * lifecycle callbacks to whichever keyboard is current. onCreate builds every keyboard, filters
 * the cycle list by environment, prepares the core files and connects the native handwriting
 * engine; onStartInputView then picks a keyboard from the field's input type and hands it to
 * switchToKeyboard, which finishes the old keyboard and replays the start sequence on the new one.
 * mCurrentKeyboard, mMainKeyboardList and mKeyboardSwitchIndexList are shared state: the index
 * list must be resynced whenever the current keyboard or the main list changes, because the
 * globe-button cycle reads it. License results arrive as messages on checkValidHandler and decide
 * which keyboards can be reached, while microphone access flows through startVoiceInput and
 * onRequestPermissionsResult.
 */
package com.zenvetia.ime.freewriter;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.voiceime.VoiceRecognitionTrigger;
import com.zenvetia.billing.displayPurchase.BillingModel;
import com.zenvetia.ime.freewriter.chinesekeyboard.Cangjie;
import com.zenvetia.ime.freewriter.chinesekeyboard.Pinyin;
import com.zenvetia.ime.freewriter.chinesekeyboard.QKCangjie;
import com.zenvetia.ime.freewriter.chinesekeyboard.Zhuyin;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.handwrite.FullscreenHandwriteKeyboard;
import com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboard;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.ime.freewriter.keyboard.EmojiKeyboard;
import com.zenvetia.ime.freewriter.keyboard.PhoneKeyboard;
import com.zenvetia.ime.freewriter.keyboard.SymbolKeyboard;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.freewriter.preference.InputMethodSettingActivity;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.MyExceptionHandler;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keyboards are created once and then swapped rather than rebuilt, so their fields keep object
 * identity and every comparison below uses ==. The permission-result callback interface lets this
 * service receive the outcome of the microphone and storage permission requests.
 */
public class FreeWriterIme extends InputMethodService implements
        ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "FreeWriterIme";
    /**
     * Minimum gap in milliseconds between accepted switch requests. switchToNextKeyboard,
     * switchToEmojiKeyboard and switchToSymbolKeyboard all share mLastSystemTime, so any of them
     * arriving within 250 ms of the last accepted one is dropped. For example, a switch at t=1000
     * blocks every other switch until t=1250.
     */
    private static final int EVENT_IGNORE_MS = 250;

    /**
     * Static and public, so it is visible outside this instance. It is set to true once
     * RECORD_AUDIO is seen as granted in onCreate, startVoiceInput or onRequestPermissionsResult,
     * and set to false only when a permission request is denied.
     */
    public static boolean VoicePermission = false;

    protected BaseKeyboard mEnglishKeyboard;
    protected BaseKeyboard mZhuyinKeyboard;
    protected BaseKeyboard mPinyinKeyboard;
    protected BaseKeyboard mCangjieKeyboard;
    protected BaseKeyboard mQKCangjieKeyboard;
    protected BaseKeyboard mGridHandwriteKeyboard;
    protected BaseKeyboard mFullscreenHandwriteKeyboard;
    /**
     * Receives every forwarded lifecycle callback. It stays null when onCreate takes the
     * low-storage branch and becomes null again in onDestroy, which is why each forwarding method
     * checks it first.
     */
    protected BaseKeyboard mCurrentKeyboard;
    /**
     * Saved by switchToSymbolKeyboard so that symbolSwitchBack can return to it. It is never
     * overwritten with the symbol keyboard itself, so repeated symbol requests keep the original
     * target.
     */
    private BaseKeyboard mLastKeyboardBeforeSymbol;
    private BaseKeyboard mPhoneKeyboard;
    private BaseKeyboard mEmojiKeyboard;
    private BaseKeyboard mSymbolKeyboard;
    /**
     * Emoji counterpart of mLastKeyboardBeforeSymbol, saved by switchToEmojiKeyboard and read back
     * by emojiSwitchBack.
     */
    private BaseKeyboard mLastKeyboardBeforeEmoji;

    /**
     * Holds the latest values from onStartInputView. The one-argument switchToKeyboard and the
     * license handler reuse them to restart a keyboard outside the system callbacks.
     */
    public EditorInfo mEditorInfo;
    private boolean mRestarting;

    /**
     * Time of the last accepted switch request, used by the EVENT_IGNORE_MS debounce.
     */
    private long mLastSystemTime = 0;
    /**
     * Toggled by switchHandwriteFullscreen. While it is true, the one-argument switchToKeyboard
     * and the default text-field choice send handwriting requests to the fullscreen keyboard
     * instead of the grid keyboard.
     */
    private boolean mUseFullscreenHandwrite = false;

    private int mLastOrientation = 0;
    /**
     * The previous field's inputType. When a new field's type differs, onStartInputView clears
     * misOrientationChange so the field type decides the keyboard again.
     */
    private int mLastFieldInputType = 0;
    /**
     * Set by onConfigurationChanged. While it is true and the field type is unchanged,
     * onStartInputView restarts the current keyboard instead of choosing one by field type.
     */
    private boolean misOrientationChange = false;

    private static AlertDialog mCrashReportDialog;
    private AlertDialog mKeyboardSwitchDialog;
    private AlertDialog mRequestRecordAudioPermissionDialog;

    /**
     * Set when Utility.needReplaceFiles reports a new install or when the core files are missing.
     * It drives removing the old core files in onCreate and the first-run defaults in
     * updateVoiceImeStatus.
     */
    private boolean mIsNewVersionFirstRun;
    /**
     * Codes stored in mLastNormalTextFieldKeyboard. The value 0 is not among them and means no
     * text-field keyboard has been remembered yet.
     */
    private static final int LAST_KEYBOARD_ENG = 1;
    private static final int LAST_KEYBOARD_HW_GRID = 2;
    private static final int LAST_KEYBOARD_HW_FULL = 3;
    private static final int LAST_KEYBOARD_ZY = 4;
    private static final int LAST_KEYBOARD_PY = 5;
    private static final int LAST_KEYBOARD_CAN = 6;
    private static final int LAST_KEYBOARD_QK = 7;
    /**
     * Static, so the remembered text-field keyboard outlives a single service instance for as long
     * as the class stays loaded.
     */
    private static int mLastNormalTextFieldKeyboard = 0;
    /**
     * Static, and read together with mUsedKernelLang by UpdateHwKernelConnection. The engine is
     * reconnected when this flag is false or when the locale country differs from the one recorded
     * at the last connect.
     */
    private static boolean mKernelInitialized = false;
    /**
     * Country code of the locale that was in effect when the handwriting engine was last
     * connected.
     */
    private static String mUsedKernelLang = "";
    /**
     * Read by checkValid to collapse validity checks that arrive within one second of each other
     * into a single delayed check.
     */
    private static long mLastCheckTime = 0;

    /**
     * Shared singleton built in onCreate from the default shared preferences and released in
     * onDestroy through Settings.releaseInstance.
     */
    public static Settings mSettings = null;

    @Override
    public void onConfigurationChanged(Configuration aNewConfig) {
        PPLog.releaseLog(TAG, "onConfigurationChanged");

        mLastOrientation = aNewConfig.orientation;

        misOrientationChange = true;
        if (mCurrentKeyboard != null) {
            mCurrentKeyboard.onConfigurationChanged(aNewConfig);
        }
        super.onConfigurationChanged(aNewConfig);
    }

    @Override
    public void onFinishInputView(boolean aIsFinishingInput) {
        PPLog.releaseLog(TAG, "onFinishInputView");
        if (mCurrentKeyboard != null) {
            mCurrentKeyboard.onFinishInputView(aIsFinishingInput);
        }
        super.onFinishInputView(aIsFinishingInput);
    }

    @Override
    public void onFinishInput() {
        PPLog.releaseLog(TAG, "onFinishInput");
        if (mCurrentKeyboard != null) {
            mCurrentKeyboard.onFinishInput();
        }
        super.onFinishInput();
    }

    /**
     * Holds every keyboard, including phone, symbol, emoji and fullscreen handwriting. Only this
     * list is walked for onCreate and onDestroy.
     */
    private List<BaseKeyboard> mAllKeyboardList = null;
    /**
     * The order of the globe-button cycle. It is a copy of mValidKeyBoardList, minus the four
     * Chinese keyboards in a Japan environment. The integers in mKeyboardSwitchIndexList and
     * itemIndexList are indexes into this list.
     */
    private List<BaseKeyboard> mMainKeyboardList = null;
    /**
     * Template for mMainKeyboardList, in this fixed order: English, grid handwriting, Zhuyin,
     * Pinyin, Cangjie, QKCangjie. syncKeyboardSwitchIndexList walks the keyboards in the same
     * order.
     */
    private List<BaseKeyboard> mValidKeyBoardList = null;
    /**
     * Parallel to mMainKeyboardList. An entry of -1 means switchToNextKeyboard skips that keyboard
     * because it is current or disabled; any other value is its running position among the
     * switchable entries. Its length must match the main list, so it is reallocated whenever that
     * list is rebuilt.
     */
    private int[] mKeyboardSwitchIndexList = null;

    /**
     * Created lazily by checkValid and posted as a delayed re-check.
     */
    private ValidTimer mValidTimer = null;
    /**
     * Main-thread handler used by onEvaluateInputViewShown to defer its forced switch until the
     * evaluation has returned.
     */
    private Handler mHandler = new Handler();

    /**
     * Registered as the listener of the default uncaught-exception handler in onCreate. When an
     * exception is caught, it shows the crash-report dialog for the file path it receives.
     */
    private MyExceptionHandler.ExceptionCallbackListener mExceptionCallbackHandler = new MyExceptionHandler.ExceptionCallbackListener() {
        @Override
        public void onExceptionCaught(String aPath) {
            Utility.showCrashReportDialog(FreeWriterIme.this, aPath, true);
            Log.d(TAG, "問題回報的程序已經返回");
        }
    };
    /**
     * Crash file that is cleared once the storage permission request succeeds in
     * onRequestPermissionsResult, and forgotten afterwards.
     */
    private String mWaitRemoveCrashFile = null;
    private VoiceRecognitionTrigger mVoiceRecognitionTrigger;

    @Override
    public void onCreate() {
        // Installed first, so failures in the rest of onCreate already reach the crash-report
        // path.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this, mExceptionCallbackHandler));

        PPLog.releaseLog(TAG, "onCreate");

        // On Android M and later, when AccountManager finds no account of
        // Const.GOOGLE_ACCOUNT_TYPE and no name is stored through Utility, an activity is started
        // to ask for one. FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of its
        // own to start the activity in.
        AccountManager aManager = AccountManager.get(this);
        Account[] aAccountArray = aManager.getAccountsByType(Const.GOOGLE_ACCOUNT_TYPE);
        if ((aAccountArray == null || aAccountArray.length == 0) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (Utility.getGoogleAccountName(this) == null || Utility.getGoogleAccountName(this).isEmpty()) {
                Intent queryGoogleAccountIntent = new Intent(FreeWriterIme.this, queryGoogleAccountActivity.class);
                queryGoogleAccountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(queryGoogleAccountIntent);
            }
        }

        mSettings = Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(this));

        PPLog.debugLog(TAG, "onCreate isLiteVersion=" + Const.isLiteVersion);

        // In a fresh instance these lists are null. The clears matter only if onCreate runs again
        // while lists are already built, and the lists are replaced right after either way.
        if (mAllKeyboardList != null) {
            mAllKeyboardList.clear();
        }
        if (mMainKeyboardList != null) {
            mMainKeyboardList.clear();
        }
        if (mValidKeyBoardList != null) {
            mValidKeyBoardList.clear();
        }
        mAllKeyboardList = new ArrayList<>();
        mMainKeyboardList = new ArrayList<>();
        mValidKeyBoardList = new ArrayList<>();

        // English is added first to both lists, so it sits at index 0 of the main list in every
        // environment. That is where mCurrentKeyboard starts.
        mEnglishKeyboard = new EnglishKeyboard();
        mAllKeyboardList.add(mEnglishKeyboard);

        mValidKeyBoardList.add(mEnglishKeyboard);

        mGridHandwriteKeyboard = new GridHandwriteKeyboard();
        mAllKeyboardList.add(mGridHandwriteKeyboard);
        mValidKeyBoardList.add(mGridHandwriteKeyboard);

        // Fullscreen handwriting is left out of the valid list. It is reached by redirecting grid
        // requests through mUseFullscreenHandwrite, and it is counted at the grid's position when
        // cycling.
        mFullscreenHandwriteKeyboard = new FullscreenHandwriteKeyboard();
        mAllKeyboardList.add(mFullscreenHandwriteKeyboard);

        mZhuyinKeyboard = new Zhuyin();
        mAllKeyboardList.add(mZhuyinKeyboard);
        mValidKeyBoardList.add(mZhuyinKeyboard);

        mPinyinKeyboard = new Pinyin();
        mAllKeyboardList.add(mPinyinKeyboard);
        mValidKeyBoardList.add(mPinyinKeyboard);

        mCangjieKeyboard = new Cangjie();
        mAllKeyboardList.add(mCangjieKeyboard);
        mValidKeyBoardList.add(mCangjieKeyboard);

        mQKCangjieKeyboard = new QKCangjie();
        mAllKeyboardList.add(mQKCangjieKeyboard);
        mValidKeyBoardList.add(mQKCangjieKeyboard);

        // Phone, symbol and emoji appear only in the all-keyboards list. They are reached by field
        // type or by their own switch methods, never through the cycle.
        mPhoneKeyboard = new PhoneKeyboard();
        mAllKeyboardList.add(mPhoneKeyboard);

        mSymbolKeyboard = new SymbolKeyboard();
        mAllKeyboardList.add(mSymbolKeyboard);

        mEmojiKeyboard = new EmojiKeyboard();
        mAllKeyboardList.add(mEmojiKeyboard);

        mMainKeyboardList.clear();

        for (int i = 0; i < mValidKeyBoardList.size(); i++) {
            mMainKeyboardList.add(mValidKeyBoardList.get(i));
        }

        // In a Japan environment, for example, the main list shrinks from six entries to [English,
        // grid handwriting].
        if (Utility.isJapanEnv(this)) {
            mMainKeyboardList.remove(mZhuyinKeyboard);
            mMainKeyboardList.remove(mPinyinKeyboard);
            mMainKeyboardList.remove(mCangjieKeyboard);
            mMainKeyboardList.remove(mQKCangjieKeyboard);
        }

        // Sized to the main list here and filled later by syncKeyboardSwitchIndexList.
        mKeyboardSwitchIndexList = new int[mMainKeyboardList.size()];

        mIsNewVersionFirstRun = Utility.needReplaceFiles(this);
        PPLog.debugLog(TAG, "is it a New Version installed ? " + mIsNewVersionFirstRun);

        /*
         * 增加判斷字庫檔是否存在的部分
         */

        boolean isCoreFileExists = Manager.isCoreFilesExist(this);
        PPLog.debugLog(TAG, "is CoreFiles Exists ? " + isCoreFileExists);

        // Missing core files are handled like a new version, which forces the old files to be
        // removed and copied again.
        if (!isCoreFileExists) {
            mIsNewVersionFirstRun = true;
        }

        if (mIsNewVersionFirstRun) {
            Manager.removeCoreFiles(this);
        }

        // Copying is enabled only when the files need replacing. The flag is turned off again once
        // the copy below has run.
        Utility.setCopyToEnable(mIsNewVersionFirstRun);

        // Each keyboard receives the service before its own onCreate runs.
        for (BaseKeyboard k : mAllKeyboardList) {
            k.setInputMethodService(this);
            k.onCreate();
        }

        // Both sizes are logged in MB. The core files are copied only when the available space is
        // strictly larger than the required space.
        long RequiredSize = Manager.getRequiredStorageSize(this);
        long AvailableSize = Manager.getInternalStorageSize();

        PPLog.debugLog(TAG, "Required internal storage size = " + RequiredSize
                + " MB");
        PPLog.debugLog(TAG, "Available internal storage size = "
                + AvailableSize + " MB");

        if (AvailableSize > RequiredSize) {
            Manager.copyCoreFileForHWR(this);
            Utility.setCopyToEnable(false);

            // The flag is set before the call, so UpdateHwKernelConnection connects here only when
            // the locale country differs from mUsedKernelLang.
            mKernelInitialized = true;
            UpdateHwKernelConnection();

            /*
             * support for voice
             */
            boolean Settings_Voice_Enable = InputMethodSettingActivity.getSettingVoiceEnable(this) &&
                    Manager.Settings_Voice_Enable;


            if (Settings_Voice_Enable) {

                // No permission is requested here. If RECORD_AUDIO is missing, voice setup waits
                // until startVoiceInput asks for it.
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    VoicePermission = true;

                    // The trigger is created at most once. Its listener re-runs
                    // updateVoiceImeStatus whenever the voice input method's enabled state
                    // changes.
                    if (mVoiceRecognitionTrigger == null) {

                        mVoiceRecognitionTrigger = new VoiceRecognitionTrigger(this);
                        mVoiceRecognitionTrigger.register(new VoiceRecognitionTrigger.Listener() {
                            @Override
                            public void onVoiceImeEnabledStatusChange() {
                                updateVoiceImeStatus();
                            }
                        });
                    }
                }

            }

            // Starts on index 0 (English), then syncs the index list so the first cycle step skips
            // English. super.onCreate runs last on this branch.
            mCurrentKeyboard = mMainKeyboardList.get(0);
            syncKeyboardSwitchIndexList();
            super.onCreate();
        } else {
            // no core files
            super.onCreate();

            Toast.makeText(this,
                    getResources().getString(R.string.ime_error_miss_corefiles),
                    Toast.LENGTH_LONG).show();

            new Timer().schedule(new TimerTask() {
                public void run() {
                    FreeWriterIme.this.requestHideSelf(0);
                }
            }, 500);
        }
    }

    /**
     * Returns true when at least one activity resolves the intent, and false for an empty result.
     */
    private boolean isIntentAvailable(Context aContext, Intent aIntent) {
        final PackageManager packageManager = aContext.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(aIntent,
                PackageManager.GET_ACTIVITIES);
        return list.size() > 0;
    }

    @Override
    public View onCreateInputView() {
        PPLog.releaseLog(TAG, "onCreateInputView");
        if (mCurrentKeyboard != null) {
            mCurrentKeyboard.onCreateInputView();
        }

        return null;
    }

    @Override
    public void onInitializeInterface() {
        PPLog.releaseLog(TAG, "onInitializeInterface");
        if (mCurrentKeyboard != null) {
            mCurrentKeyboard.onInitializeInterface();
        }

        super.onInitializeInterface();
    }

    @Override
    public void onUpdateSelection(int aOldSelStart, int aOldSelEnd,
                                  int aNewSelStart, int aNewSelEnd, int aCandidatesStart,
                                  int aCandidatesEnd) {
        PPLog.releaseLog(TAG, "onUpdateSelection");

        super.onUpdateSelection(aOldSelStart, aOldSelEnd, aNewSelStart,
                aNewSelEnd, aCandidatesStart, aCandidatesEnd);

        if (mCurrentKeyboard != null) {
            mCurrentKeyboard.onUpdateSelection(aOldSelStart, aOldSelEnd,
                    aNewSelStart, aNewSelEnd, aCandidatesStart, aCandidatesEnd);
        }

        if (mCurrentKeyboard != null && aNewSelStart == 0 && aNewSelEnd == 0) {
            mCurrentKeyboard.resetComposingText();
        }

    }

    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
        PPLog.releaseLog(TAG, "onKeyDown");

        if (mCurrentKeyboard != null) {
            mCurrentKeyboard.onKeyDown(aKeyCode, aEvent);
        }
        return super.onKeyDown(aKeyCode, aEvent);
    }

    // reconnect the handwriting kernel if the device language setting is changed
    public int UpdateHwKernelConnection() {
        PPLog.releaseLog(TAG, "UpdateHwKernelConnection");

        Locale locale = this.getResources().getConfiguration().locale;
        // Only the country part of the locale is compared; for a zh_TW locale this gives "TW".
        String local_lang = locale.getCountry();
        PPLog.debugLog(TAG, "UpdateHwKernelConnection local_lang = " + local_lang);

        //====Get Used Kernel
        int SettingUsedKernel = HWSettings.getHwKernel(this);

        PPLog.debugLog(TAG, "mUsedKernelLang = " + mUsedKernelLang);
        PPLog.debugLog(TAG, "settingUsedKernel = " + SettingUsedKernel);

        if (!mKernelInitialized ||
                !mUsedKernelLang.equals(local_lang))// language has been changed
        {

            // The old connection is dropped before anything else, so the engine is never left
            // bound to the previous locale's data.
            JNISDK_HWR.HWRDisconnect();

            // The country is recorded before connecting. A failed connect is therefore not retried
            // on later calls until the country changes again.
            mUsedKernelLang = local_lang;

            String local_file;
            String aAiPath;
            // Multi-AI data and the dictionary are disabled and their paths stay null.
            byte[] aAiMultiPath = null;
            byte[] aDictPath = null;

            boolean aAiMultiEnable = false;
            boolean aDictEnable = false;


            PPLog.debugLog(TAG, "mMainKeyboardList = " + mMainKeyboardList);
            if (mMainKeyboardList != null) {
                mMainKeyboardList.clear();

                for (int i = 0; i < mValidKeyBoardList.size(); i++) {
                    mMainKeyboardList.add(mValidKeyBoardList.get(i));
                }
                if (Utility.isJapanEnv(this)) {
                    mMainKeyboardList.remove(mZhuyinKeyboard);
                    mMainKeyboardList.remove(mPinyinKeyboard);
                    mMainKeyboardList.remove(mCangjieKeyboard);
                    mMainKeyboardList.remove(mQKCangjieKeyboard);
                }

                if (mMainKeyboardList.size() > 0) {
                    mKeyboardSwitchIndexList = new int[mMainKeyboardList.size()];
                }

                // If the current keyboard is no longer in the rebuilt list, index 0 takes over.
                // This covers Zhuyin after moving into a Japan environment, and also phone, symbol
                // and emoji, which are never in the main list.
                if (mMainKeyboardList.size() > 0 && !mMainKeyboardList.contains(mCurrentKeyboard)) {
                    mCurrentKeyboard = mMainKeyboardList.get(0);
                }

                syncKeyboardSwitchIndexList();
                PPLog.debugLog(TAG, "isJapanEnv(this)=" + Utility.isJapanEnv(this));

                // A Japan environment uses the jis data pair; every other environment uses the big
                // pair.
                if (Utility.isJapanEnv(this)) {

                    aAiPath = "ai_jis.dat";
                    local_file = "ppenjis.bin";


                } else {
                    aAiPath = "ai.dat";
                    local_file = "ppenbig.bin";

                }

                // Both files are read from the app's data directory and passed to the native layer
                // as bytes in the platform default charset.
                String strAiPath = getApplicationInfo().dataDir + "/" + aAiPath;
                String strHwrPath = getApplicationInfo().dataDir + "/"
                        + local_file;

                byte[] AiPath = strAiPath.getBytes();
                byte[] HWRPath = strHwrPath.getBytes();

                // The app type is set before each connect sequence.
                JNISDK_HWR.SetAppType((short) 1);
                int connectResult = JNISDK_HWR.HWRConnect(
                        HWRPath,
                        true,
                        AiPath,
                        aAiMultiEnable,
                        aAiMultiPath,
                        aDictEnable, aDictPath);

                PPLog.debugLog(TAG, "onCreate HWRConnect Return " + connectResult);
                // A non-zero result is treated as failure. The engine is disconnected and
                // connected once more, and the second result is only logged.
                if (connectResult != 0) {
                    JNISDK_HWR.HWRDisconnect();

                    connectResult = JNISDK_HWR.HWRConnect(
                            HWRPath,
                            true,
                            AiPath,
                            aAiMultiEnable,
                            aAiMultiPath,
                            aDictEnable, aDictPath);

                    PPLog.debugLog(TAG, "onCreate HWRConnect-2 Return " + connectResult);
                }
            }
        }
        return 0;
    }

    @Override
    public void onStartInput(EditorInfo aAttribute, boolean aIsRestarting) {
        PPLog.releaseLog(TAG, "onStartInput aIsRestarting=" + aIsRestarting);

        UpdateHwKernelConnection();

        if (mCurrentKeyboard != null) {
            mCurrentKeyboard.onStartInput(aAttribute, aIsRestarting);
        }
        super.onStartInput(aAttribute, aIsRestarting);
    }

    @Override
    public void onStartInputView(EditorInfo aEditorInfo, boolean aIsRestarting) {
        PPLog.releaseLog(TAG, "onStartInputView aIsRestarting=" + aIsRestarting);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!android.provider.Settings.canDrawOverlays(this)) {
                // 如果 使用者尚未允許 系統彈窗的權限
            }
        }
        // Stored before the validity check, so the license handler can restart the keyboard for
        // this field even if the method returns early.
        mEditorInfo = aEditorInfo;
        mRestarting = aIsRestarting;

        // Check if valid period has been expired
        if (!checkValid(checkValidHandler)) {
            return;
        }

        // Resynced on every start, so the cycle reflects any handwriting or Chinese settings
        // changed since the last field.
        syncKeyboardSwitchIndexList();

        if (mVoiceRecognitionTrigger != null) {
            PPLog.debugLog(TAG, "voice input starting");
            mVoiceRecognitionTrigger.onStartInputView();
        }

        // A field with a different inputType ends orientation mode. For example, rotating inside a
        // text field and then tapping a phone-number field lets the field type choose the phone
        // keyboard.
        if (mLastFieldInputType != aEditorInfo.inputType) {
            misOrientationChange = false;
            mLastFieldInputType = aEditorInfo.inputType;
        }

        mEditorInfo = aEditorInfo;
        mRestarting = aIsRestarting;

        // In orientation mode the same keyboard is restarted. If it was disabled in the meantime,
        // the cycle moves on to the next enabled one.
        if (misOrientationChange) {
            PPLog.debugLog(TAG, "change orientation switch to same keyboard");
            Configuration configuration = getResources().getConfiguration();
            mLastOrientation = configuration.orientation;
            if (!isEnableKeyboard(mCurrentKeyboard)) {
                PPLog.debugLog(TAG, "Keyboard is disable");
                switchToNextKeyboard();
            } else {
                switchToKeyboard(mCurrentKeyboard, aEditorInfo, aIsRestarting);
            }
        } else {
            // Only when orientation is not changed, we have to check if
            // field type and keyboard type match or not.

            PPLog.debugLog(TAG, "need to check field type");

            // Mail and URL modes are cleared before every choice, so a previous email or web field
            // does not leave them switched on.
            if (mEnglishKeyboard != null) {
                ((EnglishKeyboard) mEnglishKeyboard).enableMailMode(false);
                ((EnglishKeyboard) mEnglishKeyboard).enableUrlMode(false);
            }
            BaseKeyboard newKeyboard = null;
            int fieldInputType;
            fieldInputType = aEditorInfo.inputType;

            // The input type splits into class and variation. For example, TYPE_CLASS_TEXT |
            // TYPE_TEXT_VARIATION_EMAIL_ADDRESS (0x21) has class 0x1 and variation 0x20, which
            // takes the email branch.
            int variation = fieldInputType & EditorInfo.TYPE_MASK_VARIATION;
            PPLog.debugLog(TAG, "current variation=" + variation);

            switch (fieldInputType & EditorInfo.TYPE_MASK_CLASS) {
                case EditorInfo.TYPE_NULL:
                    PPLog.debugLog(TAG, "沒有屬性的輸入, 使用 英文鍵盤. 變形設置為 : " + variation);
                    newKeyboard = mEnglishKeyboard;
                    break;
                case EditorInfo.TYPE_CLASS_TEXT:
                    PPLog.debugLog(TAG, "case EditorInfo.TYPE_CLASS_TEXT");
                    if (variation == EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                            variation == EditorInfo.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
                        PPLog.debugLog(TAG, "     郵件地址");
                        ((EnglishKeyboard) mEnglishKeyboard).enableMailMode(true);

                        newKeyboard = mEnglishKeyboard;
                    } else if (variation == EditorInfo.TYPE_TEXT_VARIATION_URI) {
                        PPLog.debugLog(TAG, "     網址");
                        ((EnglishKeyboard) mEnglishKeyboard).enableUrlMode(true);

                        newKeyboard = mEnglishKeyboard;
                    } else if (variation == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD ||
                            variation == EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
                            variation == EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                        PPLog.debugLog(TAG, "     密碼或者可見密碼");
                        newKeyboard = mEnglishKeyboard;

                    } else {
                        // An ordinary text field with nothing remembered defaults to handwriting
                        // (grid or fullscreen, following the flag) when handwriting is enabled,
                        // and otherwise to English.
                        if (mLastNormalTextFieldKeyboard == 0) {
                            PPLog.debugLog(TAG, "     預設鍵盤, 通常應該是手寫");
                            if (HWSettings.mEnableHandWriteIM) {
                                if (mUseFullscreenHandwrite) {
                                    newKeyboard = mFullscreenHandwriteKeyboard;
                                } else {
                                    newKeyboard = mGridHandwriteKeyboard;
                                }
                            } else {
                                newKeyboard = mEnglishKeyboard;
                            }
                        } else {
                            PPLog.debugLog(TAG, "     使用前一次的鍵盤, 如果已經關閉, 切換到下一個沒有被關閉的鍵盤.");

                            // The remembered keyboard is used while it is still enabled. Otherwise
                            // switchToNextKeyboard does the switch and newKeyboard stays null.
                            if (isEnableKeyboard(getLastNormalTextFieldKeyboard(mLastNormalTextFieldKeyboard))) {
                                newKeyboard = getLastNormalTextFieldKeyboard(mLastNormalTextFieldKeyboard);
                            } else {
                                PPLog.debugLog(TAG, "Keyboard is disable");
                                switchToNextKeyboard();
                            }
                        }
                    }
                    break;
                // The cases fall through, so number, datetime and phone fields all reach the phone
                // keyboard; a number field logs all three lines.
                case EditorInfo.TYPE_CLASS_NUMBER:
                    PPLog.debugLog(TAG, "case EditorInfo.TYPE_CLASS_NUMBER");
                case EditorInfo.TYPE_CLASS_DATETIME:
                    PPLog.debugLog(TAG, "case EditorInfo.TYPE_CLASS_DATETIME");
                case EditorInfo.TYPE_CLASS_PHONE:
                    PPLog.debugLog(TAG, "case EditorInfo.TYPE_CLASS_PHONE");
                    newKeyboard = mPhoneKeyboard;

                    break;
                // Any other class leaves newKeyboard null, so the current keyboard keeps running
                // unchanged.
                default:
                    PPLog.debugLog(TAG, "未知屬性的輸入, 預設為 之前使用的鍵盤. aEditorInfo.inputType 為 : " + aEditorInfo.inputType);
                    break;
            }

            if (newKeyboard != null) {
                switchToKeyboard(newKeyboard, aEditorInfo, aIsRestarting);
            }
        }
        super.onStartInputView(aEditorInfo, aIsRestarting);

        // Reset dialog, make the dialog updated
        if (mKeyboardSwitchDialog != null) {
            mKeyboardSwitchDialog.cancel();
        }
    }

    /**
     * Maps a keyboard to its LAST_KEYBOARD code. Phone, symbol and emoji match no branch, so the
     * stored code stays unchanged.
     */
    private void setLastNormalTextFieldKeyboard(BaseKeyboard aCurrentKeyboard) {
        if (aCurrentKeyboard == mEnglishKeyboard) {
            mLastNormalTextFieldKeyboard = LAST_KEYBOARD_ENG;
        } else if (aCurrentKeyboard == mGridHandwriteKeyboard) {
            mLastNormalTextFieldKeyboard = LAST_KEYBOARD_HW_GRID;
        } else if (aCurrentKeyboard == mFullscreenHandwriteKeyboard) {
            mLastNormalTextFieldKeyboard = LAST_KEYBOARD_HW_FULL;
        } else if (aCurrentKeyboard == mZhuyinKeyboard) {
            mLastNormalTextFieldKeyboard = LAST_KEYBOARD_ZY;
        } else if (aCurrentKeyboard == mPinyinKeyboard) {
            mLastNormalTextFieldKeyboard = LAST_KEYBOARD_PY;
        } else if (aCurrentKeyboard == mCangjieKeyboard) {
            mLastNormalTextFieldKeyboard = LAST_KEYBOARD_CAN;
        } else if (aCurrentKeyboard == mQKCangjieKeyboard) {
            mLastNormalTextFieldKeyboard = LAST_KEYBOARD_QK;
        }
    }

    /**
     * Inverse of setLastNormalTextFieldKeyboard. It returns null for 0 or for any code outside the
     * seven constants.
     */
    private BaseKeyboard getLastNormalTextFieldKeyboard(int aIndex) {
        PPLog.releaseLog(TAG, "getLastNormalTextFieldKeyboard");

        BaseKeyboard tmpBaseKeyboard = null;

        switch (aIndex) {
            case LAST_KEYBOARD_ENG:
                tmpBaseKeyboard = mEnglishKeyboard;
                break;

            case LAST_KEYBOARD_HW_GRID:
                tmpBaseKeyboard = mGridHandwriteKeyboard;
                break;

            case LAST_KEYBOARD_HW_FULL:
                tmpBaseKeyboard = mFullscreenHandwriteKeyboard;
                break;

            case LAST_KEYBOARD_ZY:
                tmpBaseKeyboard = mZhuyinKeyboard;
                break;

            case LAST_KEYBOARD_PY:
                tmpBaseKeyboard = mPinyinKeyboard;
                break;

            case LAST_KEYBOARD_CAN:
                tmpBaseKeyboard = mCangjieKeyboard;
                break;

            case LAST_KEYBOARD_QK:
                tmpBaseKeyboard = mQKCangjieKeyboard;
                break;
        }
        return tmpBaseKeyboard;
    }

    /**
     * Returns true for any keyboard without its own setting, such as English, phone, symbol and
     * emoji. Both handwriting keyboards share the single handwriting flag.
     */
    private boolean isEnableKeyboard(BaseKeyboard keyboard) {
        boolean result = true;
        if ((keyboard == mGridHandwriteKeyboard)
                || (keyboard == mFullscreenHandwriteKeyboard)) {
            result = HWSettings.mEnableHandWriteIM;
        } else if (keyboard == mZhuyinKeyboard) {
            result = HWSettings.mEnableZhuyinIM;
        } else if (keyboard == mPinyinKeyboard) {
            result = HWSettings.mEnablePinyinIM;
        } else if (keyboard == mCangjieKeyboard) {
            result = HWSettings.mEnableCangjieIM;
        } else if (keyboard == mQKCangjieKeyboard) {
            result = HWSettings.mEnableQKCangjieIM;
        }
        return result;
    }

    @Override
    public boolean onEvaluateInputViewShown() {
        PPLog.releaseLog(TAG, "onEvaluateInputViewShown");
        if (((!Utility.isLiteVersion(this) && Settings.getLVLValid(this) == 0) || !Utility
                .isAllFunctionsEnabled(this))
                && mCurrentKeyboard != mEnglishKeyboard) {
            mHandler.post(new Runnable() {
                public void run() {
                    switchToKeyboard(mEnglishKeyboard);
                }
            });

        }
        return super.onEvaluateInputViewShown();
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        PPLog.releaseLog(TAG, "onEvaluateFullscreenMode");
        if (mCurrentKeyboard != null) {
            // The switch dialog is built here only to reach a WindowManager for display metrics.
            // This also replaces mKeyboardSwitchDialog and refills itemIndexList, unless the menu
            // is on screen and must stay reachable.
            if (mKeyboardSwitchDialog == null || !mKeyboardSwitchDialog.isShowing()) {
                createSwitchKeyboardDialog();
            }
            // If no dialog exists, the size stays 0 and the decision falls through to the base
            // class.
            double screenInches = 0;
            if (mKeyboardSwitchDialog != null) {
                DisplayMetrics dm = new DisplayMetrics();
                mKeyboardSwitchDialog.getWindow().getWindowManager()
                        .getDefaultDisplay().getMetrics(dm);
                // The diagonal is computed from pixels and dpi. For example, 1080×1920 at 440 dpi
                // gives 2.45 and 4.36 inches; their squares are about 6.03 and 19.04, and the
                // square root of the sum is about 5.007, which is over 5.
                double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
                double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
                screenInches = Math.sqrt(x + y);// 屏幕尺寸
                PPLog.debugLog(TAG,
                        "onEvaluateFullscreenMode Screen inches : "
                                + screenInches);
            }
            if (screenInches > 5) {
                return false;
            }
        }
        return super.onEvaluateFullscreenMode();
    }

    /**
     * Uses the editor info stored by onStartInputView. A grid handwriting request is redirected to
     * fullscreen while the fullscreen flag is set.
     */
    protected void switchToKeyboard(BaseKeyboard aKeyboard) {
        PPLog.releaseLog(TAG, "switchToKeyboard 1");
        BaseKeyboard newKeyboard = aKeyboard;
        if (newKeyboard == mGridHandwriteKeyboard && mUseFullscreenHandwrite) {
            newKeyboard = mFullscreenHandwriteKeyboard;
        }
        switchToKeyboard(newKeyboard, mEditorInfo, mRestarting);
    }

    /**
     * Does nothing while mCurrentKeyboard is null. Otherwise it finishes the old keyboard (view
     * first, then input) and replays the framework's start order on the new one. Passing the
     * keyboard that is already current restarts it the same way.
     */
    private void switchToKeyboard(BaseKeyboard aKeyboard, EditorInfo aInfo,
                                  boolean aRestarting) {
        PPLog.releaseLog(TAG, "switchToKeyboard 2");

        if (mCurrentKeyboard != null) {
            boolean isNeedSyncKeyboardSwitchIndexList = false;
            if (mCurrentKeyboard != aKeyboard) {
                isNeedSyncKeyboardSwitchIndexList = true;
            }
            mCurrentKeyboard.onFinishInputView(true);
            mCurrentKeyboard.onFinishInput();

            mCurrentKeyboard = aKeyboard;
            mCurrentKeyboard.setInputMethodService(this);
            mCurrentKeyboard.onInitializeInterface();
            mCurrentKeyboard.onCreateInputView();
            mCurrentKeyboard.onStartInput(aInfo, aRestarting);
            mCurrentKeyboard.onStartInputView(aInfo, aRestarting);

            // Only plain text fields, meaning not email, URL or any password variation, update the
            // remembered text keyboard.
            if ((aInfo.inputType & EditorInfo.TYPE_MASK_CLASS) == EditorInfo.TYPE_CLASS_TEXT) {
                int variation = aInfo.inputType & EditorInfo.TYPE_MASK_VARIATION;

                // check normal text field modes
                if (variation != EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS &&
                        variation != EditorInfo.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
                    if (variation != EditorInfo.TYPE_TEXT_VARIATION_URI) {
                        if (variation != EditorInfo.TYPE_TEXT_VARIATION_PASSWORD &&
                                variation != EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD &&
                                variation != EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                            setLastNormalTextFieldKeyboard(mCurrentKeyboard);
                        }
                    }
                }
            }

            //refine the index list
            if (isNeedSyncKeyboardSwitchIndexList) {
                syncKeyboardSwitchIndexList();
            }
        }

    }


    /**
     * Advances to the next switchable entry of the main list, wrapping around. It returns without
     * switching when debounced, when the list is empty, or when every entry is marked -1.
     */
    public void switchToNextKeyboard() {
        PPLog.releaseLog(TAG, "switchToNextKeyboard");

        if (System.currentTimeMillis() - mLastSystemTime < EVENT_IGNORE_MS) {
            return;
        } else if (mMainKeyboardList.size() == 0) {
            return;
        } else {
            mLastSystemTime = System.currentTimeMillis();

            int indexOfCurrentKeyboard;

            // Fullscreen handwriting is not in the main list, so it counts at the grid's index. A
            // keyboard outside the list, such as symbol, gives -1, so the search starts at index
            // 0.
            if (mCurrentKeyboard == mFullscreenHandwriteKeyboard) {
                indexOfCurrentKeyboard = mMainKeyboardList
                        .indexOf(mGridHandwriteKeyboard);
            } else {
                indexOfCurrentKeyboard = mMainKeyboardList
                        .indexOf(mCurrentKeyboard);
            }
            int size = mMainKeyboardList.size();

            // All keyboards can be cycled only by a lite version with all functions enabled, or by
            // a full version with a non-zero license check. Otherwise size is 1, so index 0
            // (English) is the only target.
            if (!((Utility.isLiteVersion(this) && Utility
                    .isAllFunctionsEnabled(this)) || (!Utility.isLiteVersion(this) && Settings.getLVLValid(this) != 0))) {
                size = 1;
            }

            // For example, with [English, grid, Zhuyin, Pinyin, Cangjie, QKCangjie], the grid
            // current and Zhuyin disabled, the search starts at 2, finds -1, and switches to
            // Pinyin at 3.
            int newIndex = (indexOfCurrentKeyboard + 1) % size;
            int tmp = newIndex;
            while (true) {
                if (mKeyboardSwitchIndexList[newIndex] != -1) {
                    switchToKeyboard(mMainKeyboardList.get(newIndex));
                    return;
                } else {
                    newIndex = (newIndex + 1) % size;
                    // Stops after a full lap with no switchable entry. With size 1 and English
                    // current, this happens after one step.
                    if (tmp == newIndex) {
                        return;
                    }
                }
            }

        }
    }

    public void switchHandwriteFullscreen() {
        // The switch goes through the grid keyboard, and the one-argument switchToKeyboard
        // redirects it to fullscreen when the new flag value is true.
        PPLog.releaseLog(TAG, "switchHandwriteFullscreen");
        mUseFullscreenHandwrite = !mUseFullscreenHandwrite;
        switchToKeyboard(mGridHandwriteKeyboard);
    }

    @Override
    public void onDestroy() {
        PPLog.releaseLog(TAG, "onDestroy");
        for (BaseKeyboard k : mAllKeyboardList) {
            k.onDestroy();
        }
        mAllKeyboardList.clear();
        mMainKeyboardList.clear();
        mValidKeyBoardList.clear();
        mAllKeyboardList = null;
        mMainKeyboardList = null;
        mValidKeyBoardList = null;

        mGridHandwriteKeyboard = null;
        mFullscreenHandwriteKeyboard = null;
        mEnglishKeyboard = null;
        mZhuyinKeyboard = null;
        mPinyinKeyboard = null;
        mCangjieKeyboard = null;
        mQKCangjieKeyboard = null;
        mPhoneKeyboard = null;
        mSymbolKeyboard = null;

        mCurrentKeyboard = null;
        mLastKeyboardBeforeSymbol = null;
        Settings.releaseInstance();
        HWSettings.releaseInstance();

        mKernelInitialized = false;

        if (mVoiceRecognitionTrigger != null) {
            mVoiceRecognitionTrigger.unregister(this);
        }

        super.onDestroy();
    }

    private void switchToOtherInputMethodService() {
        // Hides the keyboard window first, then opens the system input-method picker.
        requestHideSelf(0);
        InputMethodManager imManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        imManager.showInputMethodPicker();
    }

    private boolean keyboardInTable(BaseKeyboard b) {
        // Identity membership test against the main list.
        return mMainKeyboardList.indexOf(b) >= 0;
    }

    /**
     * Refills the parallel index array. It first sets every slot to -1, then walks the six cycle
     * keyboards in valid-list order, giving each keyboard present in the main list the next slot.
     * Because the main list is a filtered copy in the same order, the slots line up with its
     * indexes. A slot receives the running menu position only when its keyboard is not current and
     * its setting is enabled; English has no setting.
     */
    private void syncKeyboardSwitchIndexList() {
        for (int i = 0; i < mKeyboardSwitchIndexList.length; i++) {
            mKeyboardSwitchIndexList[i] = -1;
        }
        int indexOfSwitchKeyboard = 0;
        int switchKeyboardMenuIndex = 0;
        // For example, in a Japan environment with English current and handwriting enabled, the
        // array becomes [-1, 0].
        if (keyboardInTable(mEnglishKeyboard)) {
            //add if not current keyboard
            if (mCurrentKeyboard != mEnglishKeyboard) {
                mKeyboardSwitchIndexList[indexOfSwitchKeyboard] = switchKeyboardMenuIndex;
                switchKeyboardMenuIndex++;
            }
            indexOfSwitchKeyboard++;
        }

        if (keyboardInTable(mGridHandwriteKeyboard)) {
            //add if not current keyboard
            if (mCurrentKeyboard != mGridHandwriteKeyboard && mCurrentKeyboard != mFullscreenHandwriteKeyboard) {
                if (HWSettings.mEnableHandWriteIM) {
                    mKeyboardSwitchIndexList[indexOfSwitchKeyboard] = switchKeyboardMenuIndex;
                    switchKeyboardMenuIndex++;
                }
            }

            indexOfSwitchKeyboard++;

        }

        if (keyboardInTable(mZhuyinKeyboard)) {
            //add if not current keyboard
            if (mCurrentKeyboard != mZhuyinKeyboard) {
                if (HWSettings.mEnableZhuyinIM) {
                    mKeyboardSwitchIndexList[indexOfSwitchKeyboard] = switchKeyboardMenuIndex;
                    switchKeyboardMenuIndex++;
                }

            }
            indexOfSwitchKeyboard++;

        }

        if (keyboardInTable(mPinyinKeyboard)) {
            //add if not current keyboard
            if (mCurrentKeyboard != mPinyinKeyboard) {
                if (HWSettings.mEnablePinyinIM) {
                    mKeyboardSwitchIndexList[indexOfSwitchKeyboard] = switchKeyboardMenuIndex;
                    switchKeyboardMenuIndex++;
                }

            }

            indexOfSwitchKeyboard++;

        }

        if (keyboardInTable(mCangjieKeyboard)) {
            //add if not current keyboard
            if (mCurrentKeyboard != mCangjieKeyboard) {
                if (HWSettings.mEnableCangjieIM) {
                    mKeyboardSwitchIndexList[indexOfSwitchKeyboard] = switchKeyboardMenuIndex;
                    switchKeyboardMenuIndex++;
                }

            }
            indexOfSwitchKeyboard++;

        }


        if (keyboardInTable(mQKCangjieKeyboard)) {
            //add if not current keyboard
            if (mCurrentKeyboard != mQKCangjieKeyboard) {
                if (HWSettings.mEnableQKCangjieIM) {
                    mKeyboardSwitchIndexList[indexOfSwitchKeyboard] = switchKeyboardMenuIndex;
                    switchKeyboardMenuIndex++;
                }

            }
            indexOfSwitchKeyboard++;

        }

    }

    /**
     * Position of the keyboard in the main list by identity, or -1 when it is absent.
     */
    private int getKeyBoardIndex(BaseKeyboard kb) {
        int i = 0;
        for (BaseKeyboard cb : mMainKeyboardList) {
            if (kb == cb) {
                return i;
            } else {
                i++;
            }
        }
        return -1;
    }

    // keyboard indexes of the items shown in the switch dialog
    private static final ArrayList<Integer> itemIndexList = new ArrayList<>();

    /**
     * Builds the menu rows in fixed order. English comes first whenever it is not current,
     * regardless of license. Handwriting and the Chinese keyboards follow only under a valid
     * license and when enabled. The row for picking another input method is always last.
     */
    private void createSwitchKeyboardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.setting_logo);
        builder.setNegativeButton(android.R.string.cancel, null);

        CharSequence itemSwitchEnglish = getString(R.string.option_menu_item_switch_english_name);
        CharSequence itemSwitchZyKb = getString(R.string.option_menu_item_switch_zykb_name);
        CharSequence itemSwitchHW;
        if (Utility.isJapanEnv(this)) {
            itemSwitchHW = getString(R.string.option_menu_item_switch_jpn_hw_name);
        } else {
            itemSwitchHW = getString(R.string.option_menu_item_switch_hw_name);
        }
        CharSequence itemSwitchPinKb = getString(R.string.option_menu_item_switch_pinkb_name);
        CharSequence itemSwitchCanKb = getString(R.string.option_menu_item_switch_cankb_name);
        CharSequence itemSwitchQkCanKb = getString(R.string.option_menu_item_switch_qkcankb_name);

        CharSequence itemInputMethod =
                getString(R.string.option_menu_item_switch_ime_name);

        ArrayList<CharSequence> MenuItemsList = new ArrayList<>();
        itemIndexList.clear();

        if (mCurrentKeyboard != mEnglishKeyboard) {
            MenuItemsList.add(itemSwitchEnglish);
            itemIndexList.add(getKeyBoardIndex(mEnglishKeyboard));
        }

        if ((!Utility.isLiteVersion(this) && (Settings.getLVLValid(this) != 0))
                || Utility.isAllFunctionsEnabled(this)) {
            //add if not current keyboard
            if (mCurrentKeyboard != mGridHandwriteKeyboard && mCurrentKeyboard != mFullscreenHandwriteKeyboard) {
                if (HWSettings.mEnableHandWriteIM) {
                    MenuItemsList.add(itemSwitchHW);
                    // The handwriting row stores the grid's index. The one-argument
                    // switchToKeyboard later turns that into fullscreen when the flag is set.
                    itemIndexList.add(getKeyBoardIndex(mGridHandwriteKeyboard));
                }
            }

            //add if not current keyboard
            if (mCurrentKeyboard != mZhuyinKeyboard &&
                    HWSettings.mEnableZhuyinIM && mMainKeyboardList.contains(mZhuyinKeyboard)) {
                MenuItemsList.add(itemSwitchZyKb);
                itemIndexList.add(getKeyBoardIndex(mZhuyinKeyboard));
            }

            //add if not current keyboard
            if (mCurrentKeyboard != mPinyinKeyboard &&
                    HWSettings.mEnablePinyinIM && mMainKeyboardList.contains(mPinyinKeyboard)) {
                MenuItemsList.add(itemSwitchPinKb);
                itemIndexList.add(getKeyBoardIndex(mPinyinKeyboard));
            }

            //add if not current keyboard
            if (mCurrentKeyboard != mCangjieKeyboard &&
                    HWSettings.mEnableCangjieIM && mMainKeyboardList.contains(mCangjieKeyboard)) {
                MenuItemsList.add(itemSwitchCanKb);
                itemIndexList.add(getKeyBoardIndex(mCangjieKeyboard));
            }

            //add if not current keyboard
            if (mCurrentKeyboard != mQKCangjieKeyboard &&
                    HWSettings.mEnableQKCangjieIM && mMainKeyboardList.contains(mQKCangjieKeyboard)) {
                MenuItemsList.add(itemSwitchQkCanKb);
                itemIndexList.add(getKeyBoardIndex(mQKCangjieKeyboard));
            }

        }

        MenuItemsList.add(itemInputMethod);

        CharSequence[] itemarray = new CharSequence[MenuItemsList.size()];

        for (int i = 0; i < MenuItemsList.size(); i++) {
            itemarray[i] = MenuItemsList.get(i);
        }
        builder.setItems(itemarray, mKeyboardSwitchOnClickListener);

        // Cancel and dismiss both unregister the home-key receiver at most once, guarded by
        // mBoolReceiverUnregistered, and restore the fullscreen handwriting alert attribute. Both
        // listeners are needed because a dismiss can happen without a cancel.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if ((homePressReceiver != null)
                        && !mBoolReceiverUnregistered) {
                    mBoolReceiverUnregistered = true;
                    try {
                        unregisterReceiver(homePressReceiver);
                    } catch (Exception e) {
                        PPLog.releaseLog(TAG, "unregisterReceiver homePressReceiver Exception=" + e.getMessage(), e);
                    }
                }

                if (getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                    ((FullscreenHandwriteKeyboard) getCurrentKeyboard()).changeAlertAttribute(true);
                }

            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                if ((homePressReceiver != null)
                        && !mBoolReceiverUnregistered) {
                    mBoolReceiverUnregistered = true;
                    try {
                        unregisterReceiver(homePressReceiver);
                    } catch (Exception e) {
                        PPLog.releaseLog(TAG, "unregisterReceiver homePressReceiver Exception=" + e.getMessage(), e);
                    }
                }

                if (getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                    ((FullscreenHandwriteKeyboard) getCurrentKeyboard()).changeAlertAttribute(true);
                }
            }
        });
        builder.setTitle(getResources().getString(R.string.app_name_switch));

        mKeyboardSwitchDialog = builder.create();
        mKeyboardSwitchDialog.setCancelable(true);
        mKeyboardSwitchDialog.setCanceledOnTouchOutside(true);
    }

    DialogInterface.OnClickListener mKeyboardSwitchOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface di, int position) {
            // Looks up the clicked row in itemIndexList. Any row without an entry, or an index
            // outside the main list, falls back to the input-method picker. For example, rows
            // [English, Handwriting, Other IME] with itemIndexList [0, 1]: clicking position 2
            // finds no entry and opens the picker.
            boolean isSwitchKeyboard = false;

            for (int i = 0; i < itemIndexList.size(); i++) {
                if (i != position) {
                    continue;
                } else {
                    Object o = itemIndexList.get(i);
                    if (o != null) {
                        int location = (int) o;
                        if (location >= 0 && location < mMainKeyboardList.size()) {

                            if (getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                                ((FullscreenHandwriteKeyboard) getCurrentKeyboard()).changeAlertAttribute(true);
                            }

                            switchToKeyboard(mMainKeyboardList.get(location));
                            isSwitchKeyboard = true;
                        }
                    }
                    break;
                }
            }

            if (!isSwitchKeyboard) { // switch to other keyboard menu should be the end
                switchToOtherInputMethodService();
            }


            // The receiver is released here as well, because di.dismiss below would otherwise
            // leave it to the dismiss listener.
            if ((homePressReceiver != null) && !mBoolReceiverUnregistered) {
                try {
                    mBoolReceiverUnregistered = true;
                    unregisterReceiver(homePressReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                    PPLog.debugLog(TAG, "switchHandwriteFullscreen Exception=" + e.getMessage());
                }
            }
            di.dismiss();
        }
    };

    /**
     * Set to false right after registering in showSwitchKeyboardMenu. Each unregister path sets it
     * to true first, so one registration is unregistered at most once.
     */
    private boolean mBoolReceiverUnregistered;

    /**
     * Closes the menu only if it is currently on screen.
     */
    public void hideSwitchKeyboardMenu() {
        if (mKeyboardSwitchDialog != null && mKeyboardSwitchDialog.isShowing()) {
            mKeyboardSwitchDialog.dismiss();
        }
    }

    /**
     * 這個函式要處理事情有
     * 1. 在按下小地球鈕的時候要呈現鍵盤表列
     * 2. 上面的鍵盤表列如果點選到鍵盤，則呈現換鍵盤
     * 3. 上面的鍵盤表列如果點選到輸入法界面，則呈現到輸入法表列
     * 4. 在呈現鍵盤表列的時候接收到按下 HOME 鈕的 Intent
     */
    public void showSwitchKeyboardMenu() {
        PPLog.releaseLog(TAG, "showSwitchKeyboardMenu");


        // The dialog is rebuilt unless it is already showing, so its rows match the keyboard that
        // is current now.
        if (mKeyboardSwitchDialog == null || !mKeyboardSwitchDialog.isShowing()) {
            createSwitchKeyboardDialog();
            Window window = mKeyboardSwitchDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            View inputView = mCurrentKeyboard.getInputView();
            if (inputView != null) {
                // The dialog borrows the keyboard view's window token so it can be shown from a
                // service. Without a view or a token, the menu is silently not shown and no
                // receiver is registered.
                lp.token = inputView.getWindowToken();
            }
            if (lp.token != null) {
                lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                window.setAttributes(lp);
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

                /* receive home key */
                registerReceiver(homePressReceiver,
                        homeFilter);
                mBoolReceiverUnregistered = false;

                mKeyboardSwitchDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {

                        // The fullscreen handwriting keyboard's alert attribute is switched off
                        // while the menu is on screen, and the cancel and dismiss listeners switch
                        // it back on.
                        if (getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                            ((FullscreenHandwriteKeyboard) getCurrentKeyboard()).changeAlertAttribute(false);
                        }

                    }
                });
                mKeyboardSwitchDialog.show();
            }

        }
    }

    /**
     * Runs when the voice input method's status changes. On the first run of a new version it
     * enables the voice setting if recognition is installed and enabled. If recognition is not
     * installed and the setting is on, it disables the setting and shows a toast.
     */
    private void updateVoiceImeStatus() {
        PPLog.releaseLog(TAG, "updateVoiceImeStatus, if object allocated? " +
                (mVoiceRecognitionTrigger != null));

        if (mVoiceRecognitionTrigger != null) {
            if (mVoiceRecognitionTrigger.isInstalled()) {
                if (mVoiceRecognitionTrigger.isEnabled()) {
                    PPLog.debugLog(TAG, "Voice recognition is installed and enabled");

                    // first run of this version, let voice button be enabled by default
                    if (mIsNewVersionFirstRun) {
                        InputMethodSettingActivity.setVoiceEnable(this, true);
                    }
                }
            } else {
                PPLog.debugLog(TAG, "voice recognition is not installed");

                // disable it because voice recognition is not installed
                if (InputMethodSettingActivity.getSettingVoiceEnable(this) && mIsNewVersionFirstRun) {
                    InputMethodSettingActivity.setVoiceEnable(this, false);
                    Toast.makeText(this,
                            getResources().getString(R.string.voice_not_supported),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * On Android M and later, a missing RECORD_AUDIO permission leads to a request through
     * PermissionHelper. The answer arrives in onRequestPermissionsResult, and this call does not
     * start recognition. With the permission, the trigger is created if needed, recognition
     * starts, and the voice setting is saved as on. Before M, only an existing, installed trigger
     * is used.
     */
    public void startVoiceInput(BaseKeyboard aBaseKeyboard) {
        PPLog.releaseLog(TAG, "startVoiceInput");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                // Marshmallow (6.0) onward needs to request RECORD_AUDIO permission
                PPLog.releaseLog("Kim20180301", "在 FreeWriterIME.startVoiceInput 要求錄音權限");

                // The request carries a title, a rationale message, an icon and a fallback
                // message, each formatted with the app name.
                PermissionHelper.requestPermissions(this,
                        new String[]{
                                Manifest.permission.RECORD_AUDIO
                        },
                        Const.MY_PERMISSIONS_REQUEST_RECORD_AUDIO,
                        getString(com.zenvetia.ppbasicsupport.R.string.criticalPermissionRequest),
                        String.format(getString(com.zenvetia.ppbasicsupport.R.string.PermissionRequestContentMicroPhoneAccess),
                                Utility.getAPPName(this)),
                        R.drawable.hw_notify,
                        new String[]{
                                String.format(getString(com.zenvetia.ppbasicsupport.R.string.promptWithoutRecordAudioPermission),
                                        Utility.getAPPName(this))
                        });
            } else {
                // With permission granted, a missing or uninstalled trigger marks the permission
                // and creates the trigger once. Recognition is then attempted only if the trigger
                // reports itself installed; otherwise a not-supported toast is shown.
                if (mVoiceRecognitionTrigger == null || !mVoiceRecognitionTrigger.isInstalled()) {

                    VoicePermission = true;

                    if (mVoiceRecognitionTrigger == null) {
                        mVoiceRecognitionTrigger = new VoiceRecognitionTrigger(this);
                        mVoiceRecognitionTrigger.register(new VoiceRecognitionTrigger.Listener() {
                            @Override
                            public void onVoiceImeEnabledStatusChange() {
                                updateVoiceImeStatus();
                            }
                        });
                    }
                }
                if (mVoiceRecognitionTrigger != null && mVoiceRecognitionTrigger.isInstalled()) {
                    PPLog.debugLog(TAG, "Voice recognition is installed");

                    mVoiceRecognitionTrigger.startVoiceRecognition();
                    InputMethodSettingActivity.setVoiceEnable(this, true);
                } else {
                    Toast.makeText(this,
                            getResources().getString(R.string.voice_not_supported),
                            Toast.LENGTH_SHORT).show();
                }
            }

        } else {
            if (mVoiceRecognitionTrigger != null && mVoiceRecognitionTrigger.isInstalled()) {
                PPLog.debugLog(TAG, "Voice recognition is installed");

                mVoiceRecognitionTrigger.startVoiceRecognition();
                InputMethodSettingActivity.setVoiceEnable(this, true);
            } else {
                PPLog.releaseLog("Kim20180222", "Show Voice Not Supported Toast at FreeWriterIme/L:1423");
                PPLog.releaseLog("Kim20180306", "FreeWriterIme L1436, calling Toast");
                Toast.makeText(this,
                        getResources().getString(R.string.voice_not_supported),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Debounced like the other switches. Before Jelly Bean it only shows a toast. Otherwise it
     * remembers the keyboard to return to, unless emoji is already current, so repeated presses
     * keep the original target.
     */
    public void switchToEmojiKeyboard() {
        PPLog.releaseLog(TAG, "switchToEmojiKeyboard");

        if (System.currentTimeMillis() - mLastSystemTime < EVENT_IGNORE_MS) {
            return;
        } else {
            mLastSystemTime = System.currentTimeMillis();

            //noinspection ConstantConditions
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                Toast.makeText(this, getString(R.string.Emoji_not_supported), Toast.LENGTH_LONG).show();
            } else {
                if (mCurrentKeyboard != mEmojiKeyboard) {
                    mLastKeyboardBeforeEmoji = mCurrentKeyboard;
                }
                switchToKeyboard(mEmojiKeyboard);
            }
        }
    }

    /**
     * Returns to the keyboard saved by switchToEmojiKeyboard through the one-argument switch,
     * which keeps the handwriting redirect.
     */
    public void emojiSwitchBack() {
        switchToKeyboard(mLastKeyboardBeforeEmoji);
    }

    /**
     * Debounced like switchToNextKeyboard. The previous keyboard is saved only when symbol is not
     * already current.
     */
    public void switchToSymbolKeyboard() {
        if (System.currentTimeMillis() - mLastSystemTime < EVENT_IGNORE_MS) {
            PPLog.debugLog(TAG, "ignore switchToSymbolKeyboard event");
        } else {
            mLastSystemTime = System.currentTimeMillis();
            if (mCurrentKeyboard != mSymbolKeyboard) {
                mLastKeyboardBeforeSymbol = mCurrentKeyboard;
            }
            switchToKeyboard(mSymbolKeyboard);
        }
    }

    /**
     * Returns to the keyboard saved by switchToSymbolKeyboard.
     */
    public void symbolSwitchBack() {
        switchToKeyboard(mLastKeyboardBeforeSymbol);
    }

    /**
     * Listens for ACTION_CLOSE_SYSTEM_DIALOGS and acts only when the "reason" extra equals
     * "homekey". In that case it unregisters itself while the menu is showing and dismisses the
     * menu. Other reasons, such as the recent-apps key, are ignored.
     */
    private final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {

        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    PPLog.debugLog(TAG, "HOME Key Detected! set ConnectPdVisibility false");


                    if (mKeyboardSwitchDialog != null && mKeyboardSwitchDialog.isShowing()) {

                        if (homePressReceiver != null) {
                            mBoolReceiverUnregistered = true;
                            try {
                                unregisterReceiver(homePressReceiver);
                            } catch (Exception e) {
                                PPLog.debugLog(TAG, "unregisterReceiver homePressReceiver Exception=" + e.getMessage(), e);
                            }
                        }
                    }

                    mKeyboardSwitchDialog.dismiss();
                }
            }
        }
    };
    private final IntentFilter homeFilter = new IntentFilter(
            Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

    /**
     * Builds a cancelable dialog with the given message and stores it in
     * mRequestRecordAudioPermissionDialog. Its cancel and dismiss listeners do the same receiver
     * and fullscreen-alert cleanup as the switch menu.
     */
    private void createRequestRecordAudioPermissionDialog(String aMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.setting_logo);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setMessage(aMessage);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if ((homePressReceiver != null)
                        && !mBoolReceiverUnregistered) {
                    mBoolReceiverUnregistered = true;
                    try {
                        unregisterReceiver(homePressReceiver);
                    } catch (Exception e) {
                        PPLog.releaseLog(TAG, "unregisterReceiver homePressReceiver Exception=" + e.getMessage(), e);
                    }
                }

                if (getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                    ((FullscreenHandwriteKeyboard) getCurrentKeyboard()).changeAlertAttribute(true);
                }

            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                if ((homePressReceiver != null)
                        && !mBoolReceiverUnregistered) {
                    mBoolReceiverUnregistered = true;
                    try {
                        unregisterReceiver(homePressReceiver);
                    } catch (Exception e) {
                        PPLog.releaseLog(TAG, "unregisterReceiver homePressReceiver Exception=" + e.getMessage(), e);
                    }
                }

                if (getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                    ((FullscreenHandwriteKeyboard) getCurrentKeyboard()).changeAlertAttribute(true);
                }
            }
        });
        builder.setTitle(Utility.getAPPName(this));

        mRequestRecordAudioPermissionDialog = builder.create();
        mRequestRecordAudioPermissionDialog.setCancelable(true);
        mRequestRecordAudioPermissionDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Only the first grant result is considered. For RECORD_AUDIO, a grant creates the trigger
     * once and sets VoicePermission. A denial clears the flag, unregisters and drops the trigger,
     * and shows the explanation as a toast. For the crash-log storage request, a grant clears the
     * pending crash file and forgets its name.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        PPLog.releaseLog(TAG, "onRequestPermissionsResult, requestCode = " + requestCode);
        PPLog.releaseLog("Kim20180301", "onRequestPermissionsResult, permissions = " + permissions);
        if (permissions != null && grantResults != null && grantResults.length > 0) {
            PPLog.releaseLog("Kim20180301", "onRequestPermissionsResult, grantResults[0] = " + grantResults[0]);
        }

        if (requestCode == Const.MY_PERMISSIONS_REQUEST_RECORD_AUDIO) {
            if (grantResults != null && grantResults.length > 0 &&
                    permissions != null && permissions.length > 0) {
                PPLog.releaseLog(TAG, "onRequestPermissionsResult, permissions[0] = " + permissions[0]
                        + ", Granted = " + grantResults[0]);
            }
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mVoiceRecognitionTrigger == null) {
                    mVoiceRecognitionTrigger = new VoiceRecognitionTrigger(this);
                    mVoiceRecognitionTrigger.register(new VoiceRecognitionTrigger.Listener() {
                        @Override
                        public void onVoiceImeEnabledStatusChange() {
                            updateVoiceImeStatus();
                        }
                    });
                }
                VoicePermission = true;
            } else {
                VoicePermission = false;

                if (mVoiceRecognitionTrigger != null) {
                    mVoiceRecognitionTrigger.unregister(this);
                    mVoiceRecognitionTrigger = null;
                }

                Toast.makeText(this,
                        String.format(getString(com.zenvetia.ppbasicsupport.R.string.PermissionRequestContentMicroPhoneAccess),
                                Utility.getAPPName(this)),
                        Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == Const.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_REMOVE_CRASH_LOG) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Utility.clearCrashLabel(this, mWaitRemoveCrashFile);
                mWaitRemoveCrashFile = null;
            }
        }
    }

    /**
     * Used by the dialog listeners to check whether fullscreen handwriting is current before
     * changing its alert attribute.
     */
    public BaseKeyboard getCurrentKeyboard() {
        return mCurrentKeyboard;
    }

	/**
	 * Shows the lite-version limit message as a short toast.
	 */
	public void EvaluationEnd() {
        Toast.makeText(this, R.string.lite_version_limition, Toast.LENGTH_SHORT).show();
    }

    /**
     * The first check (mLastCheckTime of 0) runs ValidChecker immediately. A call within 1000 ms
     * of mLastCheckTime cancels any pending re-check, posts one 500 ms later, updates the time and
     * returns true. For example, calls at t=0 ms and t=300 ms after a recorded check lead to a
     * single check at about t=800 ms. Older times run the check synchronously.
     */
    private boolean checkValid(Handler handler) {
        boolean result = true;

        if (mValidTimer == null) {
            mValidTimer = new ValidTimer();
        }

        if (mLastCheckTime == 0) {
            result = ValidChecker.isValid(this, handler);
        } else if (System.currentTimeMillis() - mLastCheckTime < 1000) {
            mValidTimer.removeCallbacks(mValidTimer);
            mValidTimer.postDelayed(mValidTimer, 500);
            mLastCheckTime = System.currentTimeMillis();
        } else {
            result = ValidChecker.isValid(this, handler);
        }

        return result;
    }

    /**
     * Being both a Handler and a Runnable lets it post itself. A failed check here passes no
     * handler and hides the keyboard window.
     */
    class ValidTimer extends Handler implements Runnable {
        @Override
        public void run() {
            boolean result = ValidChecker.isValid(FreeWriterIme.this, null);
            if (!result) {
                FreeWriterIme.this.requestHideSelf(0);
            }
        }
    }

    /**
     * Receives license results from ValidChecker. Cases 101, 103 and 106 set the license version,
     * the lite flag and the active license mode. Cases 103 and 106 also store account data and
     * restart the current keyboard, and case 28 is only logged.
     */
    private Handler checkValidHandler = new Handler() {
        public void handleMessage(Message aMessage) {
            switch (aMessage.what) {

                case 101: {

                    BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FREE;
                    Const.isLiteVersion = true;
                    Settings.setActiveLicenseMode(FreeWriterIme.this, 0);
                    break;
                }

                case 103: {

                    PPLog.debugLog(TAG, "FreeWriterIme.license check : purchased.");

                    String HWID;

                    AccountManager aManager = AccountManager.get(FreeWriterIme.this);
                    // The account is the first AccountManager entry of type "com.google",
                    // uppercased. If there is none, the first name from Utility.getGoogleAccounts
                    // is used, and with no names no account is stored.
                    Account[] eMailAccounts = aManager.getAccountsByType("com.google");
                    PPLog.releaseLog("Kim20180302", "FreeWriterIme L572, eMailAccounts.length = " + eMailAccounts.length);
                    if (eMailAccounts != null && eMailAccounts.length > 0) {
                        PPLog.debugLog(TAG, "eMailAccounts[0]=" + eMailAccounts[0].name);
                        HWID = eMailAccounts[0].name;
                        HWID = HWID.toUpperCase();
                        Settings.setAccount(FreeWriterIme.this, HWID);
                    }
                    else
                    {
                        final ArrayList<String> accounts = new ArrayList<>();
                        Utility.getGoogleAccounts(FreeWriterIme.this, accounts);
                        if(accounts!=null && !accounts.isEmpty()){
                            HWID = accounts.get(0);
                            HWID = HWID.toUpperCase();
                            Settings.setAccount(FreeWriterIme.this, HWID);
                        }
                    }

                    BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FULL;
                    Settings.setActiveLicenseMode(FreeWriterIme.this, 4);

                    Const.isLiteVersion = false;

                    // Replays the lifecycle on the current keyboard with the stored editor info,
                    // in the same order as switchToKeyboard, without changing which keyboard is
                    // current.
                    if (mCurrentKeyboard != null) {
                        mCurrentKeyboard.onFinishInputView(true);
                        mCurrentKeyboard.onFinishInput();

                        mCurrentKeyboard.setInputMethodService(FreeWriterIme.this);
                        mCurrentKeyboard.onInitializeInterface();
                        mCurrentKeyboard.onCreateInputView();
                        mCurrentKeyboard.onStartInput(mEditorInfo, mRestarting);
                        mCurrentKeyboard.onStartInputView(mEditorInfo, mRestarting);
                    }

                    break;
                }

                case 28: {
                    PPLog.debugLog(TAG, "******** MSG_NETWORK_CONNECT_TIMEOUT");
                    break;
                }

                case 106: {
                    PPLog.debugLog(TAG, "******** MSG_IS_REGISTERED_VERSION : 這是啟動碼版本, 所以可以使用所有的正式版功能");

                    // enable all functions for registered version
                    BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FULL;
                    Settings.setActiveLicenseMode(FreeWriterIme.this, 1);
                    Const.isLiteVersion = false;



                    // The "ActiveCode" and "EMail" extras are each stored only when present and
                    // non-empty.
                    Bundle bundle = aMessage.getData();
                    if (bundle != null) {
                        String activeCode = bundle.getString("ActiveCode");
                        String account = bundle.getString("EMail");

                        if (account!=null && !account.isEmpty())
                            Settings.setAccount(FreeWriterIme.this, account);

                        if (activeCode!=null && !activeCode.isEmpty())
                            Settings.setProductSNCode(FreeWriterIme.this, activeCode);
                    }

                    if (mCurrentKeyboard != null) {
                        mCurrentKeyboard.onFinishInputView(true);
                        mCurrentKeyboard.onFinishInput();

                        mCurrentKeyboard.setInputMethodService(FreeWriterIme.this);
                        mCurrentKeyboard.onInitializeInterface();
                        mCurrentKeyboard.onCreateInputView();
                        mCurrentKeyboard.onStartInput(mEditorInfo, mRestarting);
                        mCurrentKeyboard.onStartInputView(mEditorInfo, mRestarting);
                    }

                    break;
                }
            }
        }
    };
}
