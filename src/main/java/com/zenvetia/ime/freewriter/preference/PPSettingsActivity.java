/*
 * Shows the input method's settings screen from an XML preference resource, keeps several
 * preference widgets in step with the shared Settings store, and handles unlocking the full
 * version. onCreate wires listeners and summaries. onResume rebuilds the summary of enabled input
 * methods and, when a Google account is known or has been picked, refreshes the license state.
 * onPause writes key sound and auto-space back. Unlocking goes either to an activation-code
 * activity or to an in-app purchase through IabHelper, and on success both paths post a message to
 * mHandler, which records the license mode in Settings and redraws the unlock preference. A
 * feedback path builds a diagnostic mail with a collected log file attached, plus an optional
 * crash log.
 */
package com.zenvetia.ime.freewriter.preference;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.zenvetia.billing.displayPurchase.BillingModel;
import com.zenvetia.billing.util.IabHelper;
import com.zenvetia.billing.util.IabResult;
import com.zenvetia.billing.util.Purchase;
import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.License_register;
import com.zenvetia.ime.freewriter.Manager;
import com.zenvetia.ime.freewriter.PermissionHelper;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.ValidChecker;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.manual.HelpActivity;
import com.zenvetia.ime.freewriter.manual.PrivacyPolicyActivity;
import com.zenvetia.lite.JNISDK_LITE;
import com.zenvetia.ppbasicsupport.MyExceptionHandler;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the permission result callback so that the storage request made from the feedback
 * preference comes back to onRequestPermissionsResult, which retries the feedback mail.
 */
public class PPSettingsActivity extends PreferenceActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Intent extra key carrying the path of a crash log file; when onCreate finds a non-empty
     * value under it, the crash report dialog is shown instead of leaving the screen idle.
     */
    public static final String CRASH_REPORT = "IME_CRASH_REPORT";

    private static final boolean UIMODE_ENABLE = false;

    private static String TAG = "PPSettingsActivity";
    private static final boolean GRAYOUT = false;
    private static final int DLG_ABOUT = 1004;
    private static CheckBoxPreference mAutoSpacePref = null;
    private CheckBoxPreference mKeySoundPref = null;
    private Preference mInputMethodPref = null;
    private ListPreference mVibratePref = null;
    private ListPreference mUIModePref = null;
    private ListPreference mKeyboardStylePref = null;
    private Preference mUnlockPref = null;
    private Preference mPrivacyPolicyPref = null;
    private Preference mAboutPref = null;
    private Preference mHelpPref = null;
    private Preference mFeedbackPref = null;
    /**
     * Created anew by each initBilling call; it is disposed and set to null once it has consumed
     * an activity result, and onDestroy disposes whatever is still held.
     */
    private IabHelper mBillingHelper = null;

    /**
     * Holds the crash report dialog while it is on screen; each of its three exits (send, do not
     * send, cancel) clears it before finishing the activity.
     */
    private AlertDialog mCrashReportDialog = null;
    // The account picker is offered once per screen, so a cancelled pick does not bring it back on resume.
    private boolean mAccountPickerShown = false;

    /**
     * Request code for the License_register activity; a RESULT_OK under this code posts message
     * 106 to mHandler, marking the app as unlocked by activation code.
     */
    private static final int REQUEST_CODE_FOR_UNLOCK = 10001;

    /**
     * Rebuilds the unlock preference summary as "<setting_ac_summary> : <status>" and decides
     * whether the preference can still be clicked. Example: a non-lite build with license mode 4
     * gets the purchase status and is disabled; with mode 1 it gets the activation-code status and
     * is disabled; with any other mode the summary ends in " : " and stays enabled.
     */
    private void updateUnlockPref()	{
        // Settings is opened on the default shared preferences before reading the license mode and
        // is released again at the end of the method.
        Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(this));
        boolean ifLiteVersion = Const.isLiteVersion;
        int iLicenseMode = Settings.getActiveLicenseMode(this);

        String UnlockSummary = getString(R.string.setting_ac_summary);
        UnlockSummary = UnlockSummary + " : ";
        // Enabled first so that a previous disable is undone; only the two recorded unlock modes
        // below turn it off again.
        mUnlockPref.setEnabled(true);
        if (!ifLiteVersion) {
            if(iLicenseMode == 4) {		// unlocked by purchase
                UnlockSummary = UnlockSummary + getString(R.string.unlocked_by_purchase);
                mUnlockPref.setEnabled(false);
            } else if(iLicenseMode == 1){	// unlocked by activation code
                UnlockSummary = UnlockSummary + getString(R.string.unlocked_by_activation_code);
                mUnlockPref.setEnabled(false);
            }
        } else {
            // A lite build reports "not yet unlocked" whatever license mode is stored, and keeps
            // the preference clickable.
            UnlockSummary = UnlockSummary + getString(R.string.unlocked_not_yet);
        }
        mUnlockPref.setSummary(UnlockSummary);
        Settings.releaseInstance();
        return;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == Const.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Resend
            sendFeedback(this, null);
        } else {
            // User not give us the permission
            PPLog.releaseLog("Dev20180306","PPSettingsActivity, L232 using Toast");
            // Also reached for request codes other than the storage request, and when the user
            // denies or cancels (empty grant arrays).
            Toast.makeText(getApplicationContext(),
                    String.format(getString(com.zenvetia.ppbasicsupport.R.string.PermissionRequestContentExternalStorageWrite), Utility.getAPPName(getApplicationContext())),
                    Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Gives the billing helper first chance at every result, because the purchase flow started in
     * initBilling delivers its outcome here; the remaining request codes are then dispatched the
     * same way whether or not the helper consumed the result.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        boolean handled  = false;

        // mBillingHelper is null unless initBilling has run and no result has disposed it yet, so
        // most results skip straight to the else branch.
        if (mBillingHelper != null){
            handled = mBillingHelper.handleActivityResult(requestCode, resultCode, data);
        }

        // handleActivityResult returned true, meaning the result belonged to the purchase flow;
        // the purchase uses request code 101, which falls to the default case below.
        if (handled)	{		// IAB Purchase API result
            switch (requestCode) {
                // Result of the account picker launched from onResume; the chosen account name is
                // stored so later onResume calls no longer open the picker.
                case 104:  // auth Gmail account
                    if (resultCode == RESULT_OK) {
                        PPLog.releaseLog("Dev20180302", "data = " + data);
                        if (data != null) {
                            Utility.setGoogleAccountName(this, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                        }
                    }
                    // Runs even when the picker was cancelled, so the license check and unlock
                    // summary are refreshed in both cases.
                    checkValid();
                    updateUnlockPref();
                    break;
                case REQUEST_CODE_FOR_UNLOCK:
                    if (resultCode == RESULT_OK)	{
                        // An empty message carries no data bundle, so handling 106 sets license
                        // mode 1 but stores neither account nor activation code here.
                        mHandler.sendEmptyMessage(106);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
            // very important:
            if (mBillingHelper != null) {
                // After the helper has handled a result it is disposed and dropped, so a second
                // unlock attempt has initBilling build a new helper, and onDestroy skips the
                // dispose when the field is null.
                try {
                    mBillingHelper.dispose();
                } catch (IabHelper.IabAsyncInProgressException ex) {
                    ex.printStackTrace();
                }
                mBillingHelper = null;
            }
        } else {
            // Same dispatch as above for results the billing helper did not claim, without
            // disposing anything.
            switch (requestCode) {
                case 104:  // auth Gmail account
                    if (resultCode == RESULT_OK) {
                        PPLog.releaseLog("Dev20180302", "data = " + data);
                        if (data != null) {
                            Utility.setGoogleAccountName(this, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                        }
                    }
                    checkValid();
                    updateUnlockPref();
                    break;
                case REQUEST_CODE_FOR_UNLOCK:
                    if (resultCode == RESULT_OK)	{
                        mHandler.sendEmptyMessage(106);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    /**
     * Receives license-state messages from this activity and from ValidChecker (via checkValid).
     * It updates Const.isLiteVersion, BillingModel.mLicenseVersion and the stored license mode
     * together, then redraws the unlock preference, so these three stay consistent after every
     * handled message.
     */
    public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message aMessage) {
			switch (aMessage.what) {
				case 101:	// MSG_IS_FREE_VERSION
                    Const.isLiteVersion = true;
                    BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FREE;
                    updateUnlockPref();
                    // Re-enables the preference explicitly after updateUnlockPref so the user can
                    // start an unlock again.
                    mUnlockPref.setEnabled(true);
					break;
                case 28:	// MSG_NETWORK_CONNECT_TIMEOUT
                    PPLog.debugLog(TAG, "******** MSG_NETWORK_CONNECT_TIMEOUT");
                    break;

				case 103: // MSG_IS_PAID_VERSION, in-app billing
                    PPLog.debugLog(TAG, "******** MSG_IS_PAID_VERSION : 這是正式版, 所以可以使用所有的正式版功能");
                    // The first Google account on the device, upper-cased, is saved as the account
                    // tied to the license; when AccountManager returns none, the first name from
                    // Utility.getGoogleAccounts is used instead.
                    Account[] eMailAccounts = AccountManager.get(PPSettingsActivity.this).getAccountsByType("com.google");
                    PPLog.releaseLog("Dev20180302","PPSettingsActivity L 594, eMailAccounts.length = " + eMailAccounts.length);
                    if (eMailAccounts != null && eMailAccounts.length > 0)	{
                        PPLog.debugLog(TAG, "eMailAccounts[0]=" + eMailAccounts[0].name);
                        String hwid = eMailAccounts[0].name.toUpperCase();
                        Settings.setAccount(PPSettingsActivity.this, hwid);		// to hold email account for future verification
                    } else {
                        ArrayList<String> mailAccounts = new ArrayList<String>();
                        Utility.getGoogleAccounts(PPSettingsActivity.this, mailAccounts);
                        if (mailAccounts != null && !mailAccounts.isEmpty())	{
                            String hwid = mailAccounts.get(0).toUpperCase();
                            Settings.setAccount(PPSettingsActivity.this, hwid);
                        }
                    }
                    BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FULL;
                    // Mode 4 is the value updateUnlockPref and onCreate treat as unlocked by
                    // purchase.
                    Settings.setActiveLicenseMode(PPSettingsActivity.this, 4);
					Const.isLiteVersion = false;			// to notify IME later of being PAID version
                    // The activation date is stored alongside, and sendFeedback later reports it
                    // as the register date for builds whose package matches the play package name.
                    Settings.setCurrentDate(PPSettingsActivity.this, Utility.getActivationDateInfo());
                    updateUnlockPref();
                    mUnlockPref.setEnabled(false);
					break;
                // Reached after License_register returns RESULT_OK; mode 1 is the value
                // updateUnlockPref treats as unlocked by activation code.
                case 106: 	// MSG_IS_REGISTERED_VERSION, unlocked by activation code
                    PPLog.debugLog(TAG, "******** MSG_IS_REGISTERED_VERSION : 這是啟動碼版本, 所以可以使用所有的正式版功能");
                    BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FULL;
                    Settings.setActiveLicenseMode(PPSettingsActivity.this, 1);
                    Const.isLiteVersion = false;
                    // Optional "ActiveCode" and "EMail" extras are stored only when present and
                    // non-empty, so a message without them leaves any earlier account and code
                    // untouched.
                    Bundle  bundle = aMessage.getData();
                    if (bundle != null)	{
                        String strProductSNCode = bundle.getString("ActiveCode");
                        String strGmailAccount = bundle.getString("EMail");
                        if (strGmailAccount != null && !strGmailAccount.isEmpty()) {
                            Settings.setAccount(PPSettingsActivity.this, strGmailAccount);
                        }
                        if (strProductSNCode != null && !strProductSNCode.isEmpty())	{
                            Settings.setProductSNCode(PPSettingsActivity.this, strProductSNCode);
                        }
                    }
                    updateUnlockPref();
                    mUnlockPref.setEnabled(false);
                    break;
			}
		}
	};

    /**
     * Maps a stored vibrate value string to its position in R.array.array_vibrate_title: "0"→0,
     * "10"→1, "25"→2, "40"→3. Any other integer falls through to index 0, and a non-numeric string
     * makes Integer.valueOf throw NumberFormatException.
     */
    private int getVibratePrefIndex(String aKey) {
        int itindex = 0;
        // Example: a stored value "25" becomes 25, matches the third case, and the summary shows
        // vibrateTitles[2].
        switch (Integer.valueOf(aKey)) {
            case 0:
                itindex = 0;
                break;
            case 10:
                itindex = 1;
                break;
            case 25:
                itindex = 2;
                break;
            case 40:
                itindex = 3;
                break;
        }

        return  itindex;
    }

    /**
     * Builds the screen once: loads R.xml.settings, looks up the preferences that later methods
     * use, sets summaries and listeners, removes entries that cannot work on this device, and
     * finally shows the crash dialog when launched with a crash log path.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Replaces the process-wide default uncaught exception handler, so crashes on any thread
        // without its own handler go to MyExceptionHandler from here on.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        addPreferencesFromResource(R.xml.settings);

        // Opened and released right away on the default shared preferences before the preference
        // widgets are read.
        Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(this));
        Settings.releaseInstance();
        PreferenceScreen prefSet = getPreferenceScreen();
        mKeySoundPref = (CheckBoxPreference) prefSet.findPreference(getString(R.string.setting_sound_key));

        mVibratePref = (ListPreference) prefSet.findPreference(getString(R.string.setting_vibrate_key));
        // The summary is set by hand from the stored value because the listener below only updates
        // it on later changes.
        int vibrateIndex = getVibratePrefIndex(String.valueOf(mVibratePref.getValue()));
        String[] vibrateTitles = getResources().getStringArray(R.array.array_vibrate_title);
        mVibratePref.setSummary(vibrateTitles[vibrateIndex]);
        // Keeps the summary and Settings in step with the new choice; returning true lets the
        // ListPreference persist the value itself.
        mVibratePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                int iIndex = getVibratePrefIndex(String.valueOf(newValue));
                String[] keys = getResources().getStringArray(R.array.array_vibrate_title);
                preference.setSummary(keys[iIndex]);
                Settings.setVibrate(getApplicationContext(), String.valueOf(newValue));

                return true;
            }
        });

        mAboutPref = prefSet.findPreference(getString(R.string.setting_pp_ime_about_key));

        // PackageManager lookups for the About summary; the version name and code read below come
        // from pInfo.
        PackageInfo pInfo = null;
        ApplicationInfo appInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }
        String appVersion = pInfo.versionName;
        String appVersion_Minor = Integer.toString(pInfo.versionCode);
        String appName = (String) getPackageManager().getApplicationLabel(appInfo);
        String str_BuildTime = Utility.getBuildTime(this);
        // Example: version name "2.1", build time string T and version code 57 give "2.1.T.57",
        // which is then placed into the setting_pp_ime_about_summary format.
        String about =  new StringBuilder().append(appVersion).append(".").append(str_BuildTime).append(".").append(appVersion_Minor).toString();
        about = String.format(getString(R.string.setting_pp_ime_about_summary), about);
        mAboutPref.setSummary(about);

        mAboutPref.setOnPreferenceClickListener(new PPAboutPrefOnPreferenceClickListener());

        mUnlockPref = prefSet.findPreference(getString(R.string.setting_ac_key));
		// On the official build the unlock entry is removed from the help category, so neither its
		// click listener nor its initial disabled state is set up.
		int aVersion = Utility.getApplicationVersionInfo(this);
		if (aVersion == Const.FREEWRITER_OFFICIAL)	{
			PreferenceCategory pc = (PreferenceCategory) prefSet.findPreference(getString(R.string.setting_help_title));
			if (pc != null)	{
				pc.removePreference(mUnlockPref);
			}
		} else {
                // A non-lite build already unlocked by purchase (4) or activation code (1) starts
                // with the unlock entry greyed out.
                if (!Const.isLiteVersion)	{
                    if( (Settings.getActiveLicenseMode(PPSettingsActivity.this) == 4) || (Settings.getActiveLicenseMode(PPSettingsActivity.this) == 1) )
                        mUnlockPref.setEnabled(false);
                }
                mUnlockPref.setOnPreferenceClickListener(new PPUnlockPrefOnPreferenceClickListener());
        }
        mPrivacyPolicyPref = prefSet.findPreference(getString(R.string.setting_privacy_policy_key));
        mPrivacyPolicyPref.setOnPreferenceClickListener(new PPPrivacyPolicyPrefOnPreferenceClickListener());
        mHelpPref = prefSet.findPreference(getString(R.string.setting_pp_ime_help_key));
        mHelpPref.setOnPreferenceClickListener(new PPHelpPrefOnPreferenceClickListener());
        mFeedbackPref = prefSet.findPreference(getString(R.string.setting_pp_ime_feedback_key));
        mFeedbackPref.setOnPreferenceClickListener(new PPFeedbackPrefOnPreferenceClickListener());

        mKeyboardStylePref = (ListPreference) prefSet.findPreference(getString(R.string.setting_pp_ime_keyboard_style_key));
        mKeyboardStylePref.setOnPreferenceChangeListener(new PPKeyboardStyleOnPreferenceChangeListener());

        // This Settings instance is kept open for the life of the screen; onPause writes through
        // it and onDestroy releases it.
        Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        Settings.setLocaleSetting(getResources().getConfiguration().locale.getCountry());
        // Drops the handwriting and activation entries when their intents resolve to no activity
        // on this device.
        updatePreference(prefSet, getString(R.string.setting_handwriting_key));
		updatePreference(prefSet, getString(R.string.setting_ac_key));

        mKeySoundPref.setChecked(Settings.getKeySound(getApplicationContext()));

		mAutoSpacePref = (CheckBoxPreference) prefSet.findPreference(getString(R.string.setting_space_key));
        // On API level 11 exactly, auto-space is shown as on regardless of the stored value; other
        // levels read it from Settings.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) {
            mAutoSpacePref.setChecked(true);
        } else
            mAutoSpacePref.setChecked(Settings.getAutoSpace(getApplicationContext()));

        // Pushes the auto-space state back to Settings and formats the keyboard style summary from
        // the stored UI style.
        updateWidgets();

        // CRASH_REPORT carries the path of a saved crash log; with it the dialog offers to mail
        // the log, and either answer finishes this activity.
        Intent crash_intent = getIntent();
        if (crash_intent != null)   {
            String strExtraLogPath = crash_intent.getStringExtra(CRASH_REPORT);
            if (strExtraLogPath != null && !strExtraLogPath.isEmpty())  {
                showCrashReportDialog(this, strExtraLogPath);
            }
        }
    }

    /**
     * Returns true when at least one activity can handle the intent; used to choose between the
     * Gmail-only mail intent, an unrestricted one and the plain-text fallback.
     */
    private boolean isIntentAvailable(Context aContext, Intent aIntent)     {
        final PackageManager packageManager = aContext.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(aIntent,
                PackageManager.GET_ACTIVITIES);
        return list.size() > 0;
    }
	/**
	 * Builds and starts a feedback mail. The body lists current settings and device facts, the
	 * subject carries app name, version and time, and attachments are the optional crash log plus
	 * a freshly written log file. It needs mInputMethodPref, which onResume sets, so it must run
	 * after the first onResume, and it returns true even when no mail app is found.
	 */
	public boolean sendFeedback(Context aContext, String aExtraLogPath)     {
        // Log collection runs before the body is built; the collected output is written to a file
        // further down with generateLogFile.
        LogCollector lc = new LogCollector(this);
            lc.collect();
		String os_version_code = android.os.Build.VERSION.SDK;
        String os_version_release = android.os.Build.VERSION.RELEASE;
        String model = android.os.Build.MODEL;
        String manu = android.os.Build.MANUFACTURER;
        String appPackageName = getPackageName();
        String screenInches = "";
        int screenDPI = -1;
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Diagonal in inches from pixel size divided by per-axis dpi. Example: 1080×1920 pixels at
        // 420 dpi both ways gives 2.571² + 4.571² ≈ 27.51, whose square root is about 5.24.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        screenInches = String.valueOf(Math.sqrt(x + y));
        screenDPI = dm.densityDpi;

        String content = getString(R.string.setting_pp_ime_feedback_summary);
        String keySound = mKeySoundPref.getTitle() + ": " + mKeySoundPref.isChecked();
        String vibrateValue = mVibratePref.getTitle() + ": " + mVibratePref.getSummary();
        String autoSpace = mAutoSpacePref.getTitle() + ": " + mAutoSpacePref.isChecked();
        String[] modes = getResources().getStringArray(R.array.setting_fullscreen_mode_list);
        String[] grid_modes = getResources().getStringArray(R.array.setting_grid_mode_list);
        // HWSettings modes are used directly as array indexes, so they must lie within the grid
        // and fullscreen mode arrays.
        String grid_mode = getString(R.string.setting_handwriting_grid_recog_title) + ": " +  grid_modes[HWSettings.getWritingPadMode()];
        String fullscreen_mode = getString(R.string.setting_handwriting_multi_recog_title) + ": " + modes[HWSettings.getFullScreenMode()];
        String languages = mInputMethodPref.getTitle() + ": " + mInputMethodPref.getSummary();

        content += keySound + "\n"
                + vibrateValue + "\n"
                + autoSpace + "\n"
                + grid_mode + "\n"
                + fullscreen_mode + "\n"
                + languages + "\n"
                + "\n"
                + "App PackageName: " + appPackageName + "\n"
                + "OS vserion Code: " + os_version_code + "\n"
                + "OS vserion Release: " + os_version_release + "\n"
                + "model: " + model + "\n"
                + "manufacturer: " + manu + "\n"
                + "screenInches: " + screenInches + "\n"
                + "dpi: " + screenDPI;
        PackageInfo pInfo = null;
        ApplicationInfo appInfo = null;
        // License fields are appended only for packages whose name contains the play package
        // string.
        if (getPackageName().contains("com.zenvetia.ime.freewriter.play")) {
            content += "\n" + " is Lite Version ? " + Const.isLiteVersion;
            content += "\n" + " register Account = " + Settings.getAccount(this);
            content += "\n" + " register Date = " + Settings.getCurrentDate(this);
            content += "\n" + " register Mode = " + Settings.getActiveLicenseMode(this);
        }

        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }

        String appVersion = pInfo.versionName;
        String appVersion_Minor = Integer.toString(pInfo.versionCode);
        String appName = (String) getPackageManager().getApplicationLabel(appInfo);
        // In this Android DateFormat pattern, hh is the 12-hour clock, so morning and evening
        // times with the same digits format alike.
        final String dateFormat = "yyyy-MM-dd hh:mm:ss";
        String currentDate = (String) DateFormat.format(dateFormat,new Date(System.currentTimeMillis()));
        String str_BuildTime = Utility.getBuildTime(this);
        String subject =
                "appName: " + appName +
                        " appVersion: " + appVersion + "." + str_BuildTime + "." + appVersion_Minor +
                        " date: " + currentDate;
        String to = getString(R.string.setting_pp_ime_feedback_email);
        // Turns the subject timestamp into a file name: spaces become underscores and colons and
        // hyphens are removed, so the pattern becomes yyyyMMdd_hhmmss plus ".txt".
        currentDate = currentDate.replace(" ", "_");
        currentDate = currentDate.replace(":", "");
        currentDate = currentDate.replace("-", "");
        // The log file is written to the root of external storage, which is why the feedback
        // preference asks for WRITE_EXTERNAL_STORAGE first on Android M and later.
        String filePath = Environment.getExternalStorageDirectory().toString() + File.separator + currentDate + ".txt";

        lc.generateLogFile("Preface\nPreface line 2", filePath);
        // set to true once the mail intent has been started
        boolean isCreate = false;
        // ACTION_SEND_MULTIPLE is used so that both the crash log and the new log file can travel
        // in one EXTRA_STREAM list.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        String[] mailto = { to };
        intent.putExtra(Intent.EXTRA_EMAIL, mailto);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        File img = null;
        if (aExtraLogPath != null && !aExtraLogPath.isEmpty())   {
            img = new File(aExtraLogPath);
        }

        ArrayList<Uri> uriArray = new ArrayList<>();
        Uri uri;
        // The crash log is attached only when a path was passed and the file still exists.
        if (img != null && img.exists())   {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 解决Android VM Policy引发的android.os.FileUriExposedException异常
                uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_freewriter), img);
            } else {
                uri = Uri.parse("file://" + aExtraLogPath);
            }
            uriArray.add(uri);
        }
        // The new log file is attached only if generateLogFile actually created it at filePath.
        if (filePath != null && !filePath.isEmpty())   {
            File dest_img = new File(filePath);
            if (dest_img != null && dest_img.exists())   {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // 解决Android VM Policy引发的android.os.FileUriExposedException异常
                    uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_freewriter), dest_img);
                } else {
                    uri = Uri.parse("file://" + filePath);
                }
                uriArray.add(uri);
            }
        }
        // EXTRA_STREAM is set only when there is at least one attachment.
        if (!uriArray.isEmpty()) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray);
        }

        // The first attempt is limited to the Gmail app; if it is not installed, the package
        // restriction is lifted below.
        intent.setPackage("com.google.android.gm");
        intent.setType("*/*");
        // Receiving apps get URI permission through these flags, which matters for the
        // FileProvider content URIs built on Android M and later.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // FLAG_ACTIVITY_NEW_TASK is added because aContext may be any Context, not necessarily
        // this activity.
        if (isIntentAvailable(aContext, intent))    {
            aContext.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            isCreate = true;
        } else {
            intent.setPackage(null);
            if (isIntentAvailable(aContext, intent))    {
                aContext.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                isCreate = true;
            }
        }
        // When neither multi-attachment intent resolved, a single plain-text mail with the same
        // address, subject and body is tried without attachments.
        if (!isCreate) {
            Intent emailOnly= new Intent(Intent.ACTION_SEND);
            emailOnly.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            emailOnly.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailOnly.putExtra(Intent.EXTRA_TEXT, content);
            emailOnly.setType("text/plain");
            emailOnly.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no activity handles this last intent either, nothing is started and the method
            // still returns true.
            if(this.getPackageManager().resolveActivity(emailOnly, PackageManager.MATCH_DEFAULT_ONLY) != null)
                startActivity(emailOnly);
        }

        return true;
    }

    /**
     * Starts the in-app purchase of "freewriter_license". It first requires a Google account on
     * the device, then shows a non-cancelable progress dialog, builds a new IabHelper and sets it
     * up asynchronously. On successful setup the purchase flow is launched, and its outcome comes
     * back through onActivityResult to the listener defined below.
     */
    private void initBilling()	{
        // Try to query google in-app billing API
        if (!Utility.isExistGoogleAccount(this))	{
            PPLog.releaseLog("Dev20180306","PPSettingsActivity, L647 using Toast");
            // Without a Google account, no helper is created: the user is warned and sent to the
            // account settings screen, and this call ends there.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_no_google_account_warning),
                    Toast.LENGTH_LONG).show();
            Utility.invokeAccountSettingActivity(this);
            return;
        }
		// Not cancelable, so it stays on screen until setup fails or the purchase listener
		// dismisses it.
		ProgressDialog mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		String base64EncodedPublicKey = getString(R.string.billing_publickey);

        // Create the helper, passing it our context and the public key to verify signatures with
        mBillingHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mBillingHelper.enableDebugLogging(true);
        // Read here because the setup callback below needs it as the developer payload of the
        // purchase.
        final String GooglePlayPayLoad = getString(R.string.google_play_pay_load);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult aResult) {
                PPLog.debugLog(TAG, "******** onIabSetupFinished, aResult.isSuccess() = " + aResult.isSuccess());
                // A failed setup only logs and removes the progress dialog; no purchase flow is
                // launched and the helper stays in mBillingHelper until onDestroy.
                if (!aResult.isSuccess()) {
                    PPLog.debugLog(TAG, "Problem setting up In-app Billing: " + aResult);
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                } else {
                    // result of the purchase flow, delivered through onActivityResult
                    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener=new IabHelper.OnIabPurchaseFinishedListener() {
                        // Called by the helper once onActivityResult hands it the purchase result.
                        // Every outcome that counts as paid posts message 103 so the handler
                        // records license mode 4.
                        public void onIabPurchaseFinished(IabResult aResult, Purchase aInfo) {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            if (aResult.isFailure()) {
                                // An already owned item is treated as a restore: the stored
                                // payment file in the app data directory is checked against the
                                // account name instead of buying again.
                                if (aResult.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {        // 物件已經購買 already owned
                                    PPLog.debugLog(TAG, "******** 物件已經購買 already owned");
                                    // The app's private data directory with a trailing separator;
                                    // the payment file "lite2.dat" named below lives there.
                                    String dataPath = getApplicationInfo().dataDir + File.separator;
                                    String hwid = "";
                                    // Same account lookup as message 103: the first Google account
                                    // upper-cased, or the first name from
                                    // Utility.getGoogleAccounts; with no account at all the
                                    // listener returns without changing the license.
                                    Account[] eMailAccounts = AccountManager.get(PPSettingsActivity.this).getAccountsByType("com.google");
                                    PPLog.releaseLog("Dev20180302","PPSettingsActivity L 664, eMailAccounts.length = " + eMailAccounts.length);
                                    if (eMailAccounts != null && eMailAccounts.length > 0)	{
                                        PPLog.debugLog(TAG, "eMailAccounts[0]=" + eMailAccounts[0].name);
                                        hwid = eMailAccounts[0].name.toUpperCase();
                                    } else {
                                        ArrayList<String> mailAccounts = new ArrayList<String>();
                                        Utility.getGoogleAccounts(PPSettingsActivity.this, mailAccounts);
                                        if (mailAccounts == null || mailAccounts.isEmpty())	{
                                            return;
                                        } else
                                            hwid = mailAccounts.get(0);
                                    }

                                    int rtnCode = JNISDK_LITE.VerifyPaymentFile(dataPath.getBytes(), hwid.getBytes(), 10);
                                    PPLog.debugLog(TAG, "******** IAB, verifypayment result = " + rtnCode);
                                    // A zero return from VerifyPaymentFile is taken as a valid
                                    // record, and the handler marks the app paid.
                                    if(rtnCode == 0)	{
                                        mHandler.sendEmptyMessage(103);
                                    } else if(rtnCode == -309)	{
                                        // On -309 the record file is deleted and the stored
                                        // account, serial code, license mode (0) and date are
                                        // cleared, the app is marked lite, and initBilling runs
                                        // again so a new helper launches the purchase flow once
                                        // more.
                                        File f = new File(dataPath + "lite2.dat");
                                        if(f != null)	f.delete();		// delete invalid record;

                                        Settings.setAccount(PPSettingsActivity.this, "");
                                        Settings.setProductSNCode(PPSettingsActivity.this, "");
                                        Settings.setActiveLicenseMode(PPSettingsActivity.this, 0);
                                        Settings.setCurrentDate(PPSettingsActivity.this, "");
                                        Const.isLiteVersion = true;
                                        BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FREE;
                                        initBilling();
                                        return;
                                    } else	{		//generate .dat
                                        // For any other non-zero verification result, a new
                                        // payment file is generated for this package, the SKU and
                                        // the account; message 103 is posted only when generation
                                        // returns 0.
                                        rtnCode = JNISDK_LITE.GeneratePaymentFile(dataPath.getBytes(), getPackageName().getBytes(), "freewriter_license".getBytes(), hwid.getBytes());
                                        if(rtnCode == 0){
                                            mHandler.sendEmptyMessage(103);
                                        }
                                    }
                                } else	{	// Handle failed purchase
                                    // Failures other than already owned, such as a cancelled
                                    // purchase, only log; the license stays as it was.
                                    PPLog.debugLog(TAG, "**** TrivialDrive Error: Error purchasing: " + aResult);
                                    return;
                                }
                            } else {
                                PPLog.debugLog(TAG, "******** 物件 " + aInfo.getSku() + " 購買 成功");
                                // Only the "freewriter_license" SKU writes a payment file and
                                // unlocks; any other purchased SKU is logged and ignored.
                                if (aInfo.getSku().equals("freewriter_license")) {
                                    String dataPath = getApplicationInfo().dataDir + File.separator;
                                    String hwid = "";
                                    Account[] eMailAccounts = AccountManager.get(PPSettingsActivity.this).getAccountsByType("com.google");
                                    PPLog.releaseLog("Dev20180302","PPSettingsActivity L 706, eMailAccounts.length = " + eMailAccounts.length);
                                    if (eMailAccounts != null && eMailAccounts.length > 0)	{
                                        PPLog.debugLog(TAG, "eMailAccounts[0]=" + eMailAccounts[0].name);
                                        hwid = eMailAccounts[0].name.toUpperCase();
                                    } else {
                                        ArrayList<String> mailAccounts = new ArrayList<String>();
                                        Utility.getGoogleAccounts(PPSettingsActivity.this, mailAccounts);
                                        if (mailAccounts == null || mailAccounts.isEmpty())	{
                                            return;
                                        } else
                                            hwid = mailAccounts.get(0);
                                    }

                                    // Unlike the restore path, package name and SKU come from the
                                    // Purchase object rather than from this app.
                                    int rtnCode = JNISDK_LITE.GeneratePaymentFile(dataPath.getBytes(), aInfo.getPackageName().getBytes(), aInfo.getSku().getBytes(), hwid.getBytes());
                                    PPLog.debugLog(TAG, "******** IAB, GeneratePaymentFile result = " + rtnCode);
                                    if(rtnCode == 0)	{
                                        mHandler.sendEmptyMessage(103);
                                    }
                                }
                            }
                        }
                    };

                    try	{
                        // Request code 101 ties the result back to this helper in
                        // onActivityResult; the listener above receives it from there.
                        mBillingHelper.launchPurchaseFlow(PPSettingsActivity.this, "freewriter_license", 101, purchaseFinishedListener, GooglePlayPayLoad);
                    } catch(Exception ex)	{
                        PPLog.debugLog(TAG, "launchPurchaseFlow failed", ex);
                    }
                }
            }
        });
	}

	/**
	 * Opens License_register for an activation code; its result returns to onActivityResult under
	 * REQUEST_CODE_FOR_UNLOCK.
	 */
	private void invoke_activation()  {
		Intent intent = new Intent();

		intent.setClass(this, License_register.class);
        startActivityForResult(intent, REQUEST_CODE_FOR_UNLOCK);
	}

	/**
	 * Chooses the unlock path from Utility.getLicenseCheckMechanism: 3 lets the user pick, 2 goes
	 * straight to the activation code, 1 straight to in-app billing, and any other value does
	 * nothing.
	 */
	private void createListPreferenceDialog()	{
		// choose how to unlock: activation code, in-app billing, or let the user pick
		int UsedLicenseMechanism = Utility.getLicenseCheckMechanism(this);
		if(UsedLicenseMechanism == 3)	{
            String[] choices = getResources().getStringArray(R.array.unlock_mechanism_choice);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setItems(choices, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:						// activation code
                            // Item order follows R.array.unlock_mechanism_choice: index 0 is the
                            // activation code, index 1 is the purchase; other indexes do nothing.
                            invoke_activation();
                            break;
                        case 1:							// google play
                            initBilling();
                            break;
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else if(UsedLicenseMechanism == 2)	{
            invoke_activation();
        } else if(UsedLicenseMechanism == 1)	{
            initBilling();
        }
    }

	/**
	 * Delegates to ValidChecker, passing mHandler along; the callers in this class ignore the
	 * returned boolean.
	 */
	private boolean checkValid() {
		boolean r = ValidChecker.isValid(this, mHandler);
        return r;
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

    /**
     * Rebuilds the input method summary each time the screen returns, since the enabled methods
     * can change in other settings screens. It then either refreshes the license state or, once
     * per activity instance, asks the user to pick a Google account.
     */
    @Override
	protected void onResume() {
        super.onResume();
        // HWSettings is opened here so its static mEnable flags can be read, and released after
        // updateWidgets.
        HWSettings hwPref = HWSettings.getInstance(this, getWindowManager());
        PreferenceScreen prefset = getPreferenceScreen();
        PPLog.debugLog(TAG, "child preference count = " + prefset.getPreferenceCount());
        String inputMethods = "";
        // 英文
        if (inputMethods.isEmpty()) {
            inputMethods += getString(R.string.ime_settings_english);
        } else {
            inputMethods += " + " + getString(R.string.ime_settings_english);
        }
        // In a Japanese environment, handwriting is listed under its Japanese title and the
        // Zhuyin, Pinyin and Cangjie entries are left out even when enabled.
        boolean isJapanEnv = Utility.isJapanEnv(this);

        if (HWSettings.mEnableHandWriteIM) {
            if (isJapanEnv) {
                inputMethods += " + " + getString(R.string.ime_settings_jpn_handwriting);
            } else {
                inputMethods += " + " + getString(R.string.ime_settings_handwriting);
            }
        }
        if (!isJapanEnv && HWSettings.mEnableZhuyinIM) {
            inputMethods += " + " + getString(R.string.ime_settings_zhuyin);
        }
        // 拼音(Pinyin)
        if (!isJapanEnv && HWSettings.mEnablePinyinIM) {
            inputMethods += " + " + getString(R.string.ime_settings_pinyin);
        }
        // 倉頡(Cangjie)
        if (!isJapanEnv && HWSettings.mEnableCangjieIM) {
            inputMethods += " + " + getString(R.string.ime_settings_cangjie);
        }
        // Cangjie(Quick)
        if (!isJapanEnv && HWSettings.mEnableQKCangjieIM) {
            inputMethods += " + " + getString(R.string.ime_settings_qkcangjie);
        }
        // 語音
        if (InputMethodSettingActivity.getSettingVoiceEnable(this)){
            // Voice appears only when both the per-user voice setting and the Manager flag are on.
            if(Manager.Settings_Voice_Enable)   {
                inputMethods += " + " + getString(R.string.setting_voice_title);
            }
        }

        // Removes these two literal substrings from the combined summary text.
        inputMethods = inputMethods.replaceAll("艾克米", "");
        inputMethods = inputMethods.replaceAll("Acme", "");

        // Assigned here rather than in onCreate, which is why sendFeedback must not run before the
        // first onResume.
        mInputMethodPref = prefset.findPreference(getString(R.string.setting_ime_key));
 		mInputMethodPref.setSummary(inputMethods);

        updateWidgets();
        hwPref.releaseInstance();

        // The license check runs when the device has a Google account, runs below Android M, or
        // has an account name stored from an earlier picker result.
        Account[] eMailAccounts = AccountManager.get(this).getAccountsByType("com.google");
        if ((eMailAccounts != null && eMailAccounts.length != 0) ||
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
            (Utility.getGoogleAccountName(this) != null && !Utility.getGoogleAccountName(this).isEmpty())
         ) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (eMailAccounts != null && eMailAccounts.length > 0) ||
                    (Utility.getGoogleAccountName(this) != null && !Utility.getGoogleAccountName(this).isEmpty()))
                checkValid();
            updateUnlockPref();
        } else if (!mAccountPickerShown) {
            // Set before launching so that returning from a cancelled picker, which calls onResume
            // again, does not open it a second time.
            mAccountPickerShown = true;
            PPLog.releaseLog("Dev20180306","PPSettingsActivity 調用 AccountPicker");
            String[] accountTypes = new String[]{"com.google"};
            // Limited to Google accounts; the chosen name comes back to onActivityResult under
            // request code 104.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, true, null, null, null, null);
            startActivityForResult(intent, 104);
        }
    }

    /**
     * Asks whether to mail the crash log at aPath. Sending attaches the file through sendFeedback;
     * declining or cancelling deletes the file. All three exits finish the activity.
     */
    private void showCrashReportDialog(Context aContext, final String aPath)   {
        AlertDialog.Builder builder = new AlertDialog.Builder(aContext);
        // Set the dialog title
        builder.setTitle(R.string.com_crashlytics_CrashSubmissionPromptTitle)
                // Set the action buttons
                .setMessage(R.string.com_crashlytics_CrashSubmissionPromptMessage)
                .setPositiveButton(R.string.com_crashlytics_CrashSubmissionSendTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The feedback mail is started before finish, so the chooser or mail app
                        // opens while this screen closes.
                        sendFeedback(PPSettingsActivity.this, aPath);
                        dialog.dismiss();
                        mCrashReportDialog = null;

                        finish();
                    }
                })
                .setNegativeButton(R.string.com_crashlytics_CrashSubmissionCancelTitle, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)   {
                        // Declining deletes the crash log so it is not offered again.
                        File f = new File(aPath);
                        if (f.exists()) {
                            boolean bResult = f.delete();
                            Log.d(TAG, "不回報, 檔案刪除結果 = " + bResult);
                        }
                        dialog.dismiss();
                        mCrashReportDialog = null;


                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or touch-outside cancels the dialog, which is treated like
                        // declining: the log file is deleted and the screen closes.
                        File f = new File(aPath);
                        if (f.exists()) {
                            boolean bResult = f.delete();
                            Log.d(TAG, "不回報, 檔案刪除結果 = " + bResult);
                        }
                        dialog.dismiss();
                        mCrashReportDialog = null;


                        finish();
                    }
                })
        ;
        mCrashReportDialog = builder.create();
        mCrashReportDialog.show();
    }

    /**
     * Disposes a billing helper that has not yet been disposed after a result, then releases the
     * Settings instance kept open since onCreate.
     */
    @Override
    protected void onDestroy() {
        if (null != mBillingHelper) {
            try {
                mBillingHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException ex) {
                ex.printStackTrace();
            }
        }
        Settings.releaseInstance();
        super.onDestroy();
    }

    /**
     * Saves the two checkbox states and flushes Settings when the screen leaves the foreground, so
     * changes survive even if the activity is then killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Settings.setKeySound(this, mKeySoundPref.isChecked());
        Settings.setAutoSpace(mAutoSpacePref.isChecked());
        Settings.writeBack();
	}
	
    /**
     * Removes the preference under key from parent when its intent resolves to no activity; a
     * missing key or a preference without an intent is left alone.
     */
    public void updatePreference(PreferenceGroup parent, String key) {
        Preference preference = parent.findPreference(key);
        if (preference == null) return;

        Intent intent = preference.getIntent();
            if (intent != null) {
                PackageManager pm = getPackageManager();
                List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
                if (list.size() == 0)
                    parent.removePreference(preference);
            }
    }
    
    /**
     * Returns the position of the current value in the entry list, or -1 when the value matches no
     * entry.
     */
    @SuppressWarnings("unused")
	private int getListPrefNumber(ListPreference listref)	{
    	return listref.findIndexOfValue(listref.getValue());
	}

    /**
     * Re-syncs widgets with Settings: copies the auto-space checkbox into Settings and formats the
     * keyboard style summary. Example: a stored UI style of 1 puts settings_keyboard_style_list[1]
     * into the summary, so the stored style must be a valid index of that array.
     */
    @SuppressWarnings("deprecation")
	private void updateWidgets() {
        mKeySoundPref.setChecked(mKeySoundPref.isChecked());
    	Settings.setAutoSpace(mAutoSpacePref.isChecked());
        mKeyboardStylePref.setSummary(String.format(getResources().getString(R.string.setting_pp_ime_keyboard_style_summary), getResources().getStringArray(R.array.settings_keyboard_style_list)[Settings.getUIStyle(this)]));
    }
    
    /**
     * Builds the About dialog on the first showDialog(DLG_ABOUT); other ids yield null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	Dialog d;
        switch (id) {
            case DLG_ABOUT: {
            	DialogInterface.OnClickListener mOkListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // removeDialog drops the cached instance, so the next showDialog call
                        // builds the dialog and its version text again.
                        removeDialog(DLG_ABOUT);
                    }
                };
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT);
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                TextView about_tv = new TextView(this);

                PackageInfo pInfo = null;
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e2) {
                    e2.printStackTrace();
                }
                String appVersion = pInfo.versionName;
                String appVersion_Minor = Integer.toString(pInfo.versionCode);
                String str_BuildTime = Utility.getBuildTime(this);
                // Same "versionName.buildTime.versionCode" form as the About summary in onCreate,
                // combined with the build year in setting_handwriting_about.
                String versionText = appVersion + "." + str_BuildTime + "." + appVersion_Minor;
                String str_BuildYear = Utility.getBuildYear(this);

                about_tv.setText(String.format(getString(R.string.setting_handwriting_about), versionText, str_BuildYear));
                about_tv.setGravity(Gravity.CENTER);
                // Below Honeycomb the text colour and background are set by hand.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    // 改字顏色 and 背景顏色
                    about_tv.setTextColor(0xFF707070);
                    about_tv.setBackgroundResource(R.color.black);
                }
                layout.addView(about_tv, params);

                AlertDialog.Builder b = new AlertDialog.Builder(PPSettingsActivity.this);
                b.setIcon(R.drawable.setting_logo);
                b.setCancelable(true);
                b.setView(layout);
                b.setPositiveButton(android.R.string.ok, mOkListener);
                b.setTitle(getResources().getString(R.string.setting_handwriting_about_title));
                d = b.create();

                break;
            }                
            default:
            	d = null;
        }
        return d;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Sends feedback directly before Android M or when the storage permission is held; otherwise
     * it requests the permission, and onRequestPermissionsResult sends the mail after a grant.
     */
    private final class PPFeedbackPrefOnPreferenceClickListener implements
            Preference.OnPreferenceClickListener {
        public boolean onPreferenceClick(Preference preference) {
            boolean bResult = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(PPSettingsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean externalStorage_got = (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED);
                // 检查存储权限是否已经获得
                if (!externalStorage_got) {
                        PermissionHelper.requestPermissions(PPSettingsActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Const.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                                getString(com.zenvetia.ppbasicsupport.R.string.criticalPermissionRequest),
                                String.format(getString(com.zenvetia.ppbasicsupport.R.string.PermissionRequestContentExternalStorageWrite), Utility.getAPPName(PPSettingsActivity.this)),
                                R.drawable.hw_notify,
                                new String[]{String.format(getString(com.zenvetia.ppbasicsupport.R.string.promptWithoutExternalStoragePermission), Utility.getAPPName(PPSettingsActivity.this))});
                        // Returns false while the permission is pending; the mail is started later
                        // from the permission callback.
                        bResult = false;
                } else {
                    bResult = sendFeedback(PPSettingsActivity.this, null);
                }
            } else {
                bResult = sendFeedback(PPSettingsActivity.this, null);
            }
            return bResult;

        }
    }

    private final class PPAboutPrefOnPreferenceClickListener implements
            Preference.OnPreferenceClickListener {
        public boolean onPreferenceClick(Preference preference) {
            showDialog(DLG_ABOUT);
            return true;
        }
    }

    /**
     * Opens HelpActivity in a new task.
     */
    private final class PPHelpPrefOnPreferenceClickListener implements
            Preference.OnPreferenceClickListener {

        public boolean onPreferenceClick(Preference preference) {
            Intent helpintent = new Intent();
            helpintent.setClass(PPSettingsActivity.this, HelpActivity.class);
            helpintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(helpintent);

            return true;
        }
    }

    /**
     * Hands off to the unlock chooser; the change to the license arrives later through mHandler.
     */
    private final class PPUnlockPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            createListPreferenceDialog();
            return false;
        }
    }

    /**
     * Parses the new value as an integer UI mode, stores it in Settings and refreshes the widgets;
     * a non-numeric value makes Integer.parseInt throw.
     */
    private final class PPUIModeOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String val = (String) newValue;
            int code = Integer.parseInt(val);
            Settings.setUIMode(code);
            updateWidgets();
            return true;
        }
    }

    /**
     * Opens PrivacyPolicyActivity in a new task and returns false.
     */
    private final class PPPrivacyPolicyPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener	{
        public boolean onPreferenceClick(Preference preference)	{
            Intent intent = new Intent();
            intent.setClass(PPSettingsActivity.this, PrivacyPolicyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return false;
        }
    }

    /**
     * Stores the chosen keyboard style and refreshes its summary. Example: choosing the entry with
     * value "2" stores style 2 and updateWidgets shows settings_keyboard_style_list[2]; returning
     * true lets the ListPreference keep the new value.
     */
    private final class PPKeyboardStyleOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String val = (String) newValue;
            int style = Integer.parseInt(val);
            Settings.setUIStyle(PPSettingsActivity.this, style);
            updateWidgets();
            return true;
        }
    }
}
