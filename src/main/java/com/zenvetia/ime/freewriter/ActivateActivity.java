/*
 * Guides the user through turning on this input method: the first button opens the system input
 * method settings so it can be enabled, the second shows the input method picker so it can be made
 * current, and a done button then opens PPSettingsActivity. onCreate skips the wizard and goes
 * straight to settings when this package is already the default input method or when the shortcut
 * flag in preferences is already set. While the window lacks focus, a one-shot polling thread
 * watches the enabled list and brings this activity back. onResume, onActivityResult and a
 * broadcast receiver re-read the system state and tick off the steps. On Android M and later,
 * onResume also asks for a Google account when the device has none and no account name is saved.
 */
package com.zenvetia.ime.freewriter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.MyExceptionHandler;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.List;

/**
 * The permission callback interface lets this activity receive the result of the crash-log storage
 * permission request in onRequestPermissionsResult.
 */
public class ActivateActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "ActivateActivity";
    /**
     * Request code handled by the WAITING_ENABLE_FREEWRITER case in onActivityResult, where a
     * RESULT_OK re-checks the enabled input method list.
     */
    private final int WAITING_ENABLE_FREEWRITER = 100001;
    /**
     * Set to true once this package shows up in the enabled input method list, in onResume or
     * onActivityResult, and set back to false only by the first button. While it is true, losing
     * focus does not start the polling thread.
     */
    private boolean mIsActivated = false;

    private TextView mFirstStep = null;
    private CheckedTextView mFirstBtn = null;
    private TextView mSecondStep = null;
    private CheckedTextView mSecondBtn = null;
    private TextView mAllDone = null;
    private CheckBox mNeverShowAgain = null;
    private Button mAllDoneBtn = null;
    /**
     * Selects the check the receiver runs: 1 first looks at the enabled list, and any other value
     * goes straight to the default input method check.
     */
    private int mCheckId = 0;
    /**
     * One receiver instance is registered by the second button and unregistered either by itself
     * or by onDestroy. mIsReceiverRegistered guards both paths, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private final InputMethodChangeReceiver mReceiver = new InputMethodChangeReceiver();
    private boolean mIsReceiverRegistered = false;
    /**
     * Template intent for the input method settings screen. The first button replaces it, and the
     * polling thread copies its flags when it relaunches this activity.
     */
    private Intent mViewIntent = null;
    private Intent mHomePressReceiverIntent = null;
    private final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only this request code is handled, and only a granted first result resets the field. An
        // empty grantResults array, as from a cancelled request, or a denial leaves it unchanged.
        if (requestCode == Const.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_REMOVE_CRASH_LOG) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Utility.mWaitRemoveCrashFile = null; // reset
            }
        }
    }

    // Polls until this IME is enabled, then brings this activity back to front
    private Thread waitingEnableThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Thread.interrupted() clears the flag as it reads it, so an interrupt that arrives
            // between sleeps ends the loop here, and one that arrives during the sleep ends it
            // through the catch below.
            while (!Thread.interrupted()) {
                try {
                    // With a 200 ms interval, the activity comes back at most about one poll after
                    // the user enables the input method.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Interrupted while asleep: the user came back or the activity is gone.
                    return;
                }
                boolean isExists = false;
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                final List<InputMethodInfo> enabledIMEInfoList = imm.getEnabledInputMethodList();
                for (InputMethodInfo imeInfo : enabledIMEInfoList) {
                    String packageName = imeInfo.getPackageName();
                    // This match ignores case, while onResume and onActivityResult compare with
                    // contentEquals, which is case-sensitive.
                    if (packageName.equalsIgnoreCase(getPackageName())) {
                        isExists = true;
                        break;
                    }
                }
                if (isExists) {
                    // Fallback for when no template exists yet: a settings intent without
                    // FLAG_ACTIVITY_NEW_TASK, like the one the first button builds.
                    if (mViewIntent == null) {
                        mViewIntent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
                        mViewIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        );
                    }
                    // Copying keeps the template unchanged. setClass makes the intent explicit, so
                    // it starts this activity even though its action is the settings action. After
                    // a first-button click, for example, the copy carries MULTIPLE_TASK and
                    // EXCLUDE_FROM_RECENTS, and CLEAR_TOP is added below.
                    Intent viewIntent = new Intent(mViewIntent);
                    viewIntent.setClass(ActivateActivity.this, ActivateActivity.class);
                    // CLEAR_TOP finishes any activities above an existing instance of this
                    // activity in the target task, instead of stacking a second instance on top.
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(viewIntent);
                    // The thread relaunches the activity once and then ends. It can only be
                    // started from the NEW state, so this activity instance never polls again.
                    break;
                }
            }
        }
    });


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus or already being activated stops the poller. isInterrupted only skips
        // setting a flag that is already set.
        if (hasFocus || mIsActivated) {
            if (waitingEnableThread.isAlive()) {
                if (!waitingEnableThread.isInterrupted())
                    waitingEnableThread.interrupt();
            }
        } else if (!waitingEnableThread.isAlive()
                && (waitingEnableThread.getState() == Thread.State.NEW)) {
            // A Thread can be started only once, and a second start throws
            // IllegalThreadStateException. The NEW check therefore lets the poller run at most
            // once per activity instance, and later losses of focus after it ends start nothing.
            waitingEnableThread.start(); // Thread will start ...
        }
    }

    /**
     * Asks the launcher, through its shortcut broadcasts, to put a home-screen icon on the screen
     * that opens this activity with ACTION_MAIN.
     */
    private void addShortcut() {
        Intent shortcutIntent = new Intent(getApplicationContext(), ActivateActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        // One intent serves both broadcasts with only the action changed, so the removal names the
        // same target intent and label as the icon that is then added.
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, Utility.getAPPName(this));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource
                .fromContext(getApplicationContext(), R.drawable.setting_logo));

        // Uninstall before install for updating icon
        addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);

        // Install new icon
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler is installed as the process-wide default, so it also covers uncaught
        // exceptions on the polling thread.
        super.onCreate(savedInstanceState);

        // Install the crash handler
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        String packageName = getPackageName();
        setContentView(R.layout.activate_activity_view);

        // This first template includes FLAG_ACTIVITY_NEW_TASK. The first button later replaces it
        // with one that does not.
        mViewIntent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
        mViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        PPLog.debugLog("Alex 測試", "獲取到的 PackageName = " + packageName);

        // All three package names make the same call, so the Settings singleton is set up with the
        // default shared preferences only when the package is one of them.
        if ("com.zenvetia.ime.freewriter".equalsIgnoreCase(packageName)) {

            Settings.getInstance(PreferenceManager
                    .getDefaultSharedPreferences(this));
        } else if ("com.zenvetia.ime.freewriter.play".equalsIgnoreCase(packageName)) {
            Settings.getInstance(PreferenceManager
                    .getDefaultSharedPreferences(this));
        } else if ("com.zenvetia.ime.freewriter.cn".equalsIgnoreCase(packageName)) {
            Settings.getInstance(PreferenceManager
                    .getDefaultSharedPreferences(this));
        }

        // Captured by the second button's click listener, which calls showInputMethodPicker on it.
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView welcome = (TextView) findViewById(R.id.txtview_welcome);
        welcome.setText(String.format(getString(R.string.welcome_use_freewriter), Utility.getAPPName(this)));

        TextView guideText = (TextView)findViewById(R.id.txtview_following_guide);
        guideText.setText(String.format(getString(R.string.following_guide_to_activate), Utility.getAPPName(this)));

        mFirstStep = (TextView) findViewById(R.id.txtview_first_step);
        mFirstStep.setText(String.format(getString(R.string.enable_freewriter), Utility.getAPPName(this)));

        mFirstBtn = (CheckedTextView) findViewById(R.id.btn_first_step_activate);
        mFirstBtn.setText(String.format(getString(R.string.click_me_to_activate), Utility.getAPPName(this)));
        // Clearing mIsActivated before leaving for the settings screen matters: the resulting loss
        // of focus then starts the poller, which brings this activity back once the input method
        // is enabled.
        mFirstBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirstBtn.setChecked(false);
                mIsActivated = false;
                mViewIntent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
                mViewIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(mViewIntent);
            }
        });

        mSecondStep = (TextView) findViewById(R.id.txtview_second_step);
        mSecondStep.setText(String.format(getString(R.string.select_freewriter), Utility.getAPPName(this)));
        // Step two stays disabled until onResume, onActivityResult or the receiver sees this input
        // method in the enabled list.
        mSecondStep.setEnabled(false);

        mSecondBtn = (CheckedTextView) findViewById(R.id.btn_click_me_to_select);
        mSecondBtn.setText(String.format(getString(R.string.click_me_to_select), Utility.getAPPName(this)));
        mSecondBtn.setEnabled(false);
        // Registers the receiver just before showing the picker, so the resulting
        // ACTION_INPUT_METHOD_CHANGED broadcast is caught.
        mSecondBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSecondBtn.setChecked(false);
                IntentFilter filter = new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED);
                registerReceiver(mReceiver, filter);
                mIsReceiverRegistered = true;
                // With mCheckId at 2, the receiver skips the enabled-list branch and only checks
                // whether this package is now the default input method.
                mCheckId = 2;
                imm.showInputMethodPicker();
            }
        });

        mAllDone = (TextView) findViewById(R.id.txtview_done_and_leave);
        mAllDone.setText(String.format(getString(R.string.freewriter_enabled_and_selected), Utility.getAPPName(this)));
        mNeverShowAgain = (CheckBox) findViewById(R.id.never_show_again);
        mAllDoneBtn = (Button)findViewById(R.id.btn_done);
        // Stays disabled until onResume or the receiver finds this package as the default input
        // method.
        mAllDoneBtn.setEnabled(false);
        mAllDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 都設定完成後，若使用者按下完成後，會開啟 FreeWriter 的設定畫面
                 Intent intent = new Intent();
                 intent.setClass(ActivateActivity.this, PPSettingsActivity.class);
                 startActivity(intent);
                 // 並且關閉啟用畫面
                 finish();
            }
        });

        String myIME = getPackageName();
        String enabledIME = android.provider.Settings.Secure.getString(
                getContentResolver(),
                android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);

        // DEFAULT_INPUT_METHOD has the form "package/serviceClass", so
        // "com.zenvetia.ime.freewriter.cn/.Svc" yields array[0] "com.zenvetia.ime.freewriter.cn".
        // The package match ignores case.
        String[] array = enabledIME.split("/");
        // If this package is already the default, both steps are marked done and the activity
        // hands over to settings. finish() keeps Back from returning to the wizard.
        if (array != null && array.length > 0 && array[0].equalsIgnoreCase(myIME)) {
            mFirstStep.setEnabled(false);
            mFirstBtn.setEnabled(false);
            mFirstBtn.setChecked(true);
            mFirstBtn.setCheckMarkDrawable(R.drawable.checkmark2);
            mFirstBtn.setText(R.string.done);

            mSecondStep.setEnabled(false);
            mSecondBtn.setEnabled(false);
            mSecondBtn.setChecked(true);
            mSecondBtn.setCheckMarkDrawable(R.drawable.checkmark2);
            mSecondBtn.setText(R.string.done);

            Intent intent = new Intent();
            intent.setClass(this, PPSettingsActivity.class);
            startActivity(intent);
            finish();
        } else {

            // This preference file is named after the package. Once
            // IconCreated is true, the wizard is skipped and settings opens even if this IME is
            // not the default.
            SharedPreferences p = getSharedPreferences(myIME, Context.MODE_PRIVATE);
            // On the first run the flag is false: the shortcut is created, the flag is stored, and
            // the wizard stays open. On any later run the wizard is skipped.
            boolean bCreateIcon = p.getBoolean("IconCreated", false);
            if (!bCreateIcon) {
                // commit() writes the flag synchronously before onCreate continues.
                addShortcut();

                // Save the flag
                getSharedPreferences(myIME, Context.MODE_PRIVATE).edit().putBoolean("IconCreated", true).commit();
            } else {
                // Both steps are shown as done before moving on, the same as in the
                // default-input-method branch above.
                mFirstStep.setEnabled(false);
                mFirstBtn.setEnabled(false);
                mFirstBtn.setChecked(true);
                mFirstBtn.setCheckMarkDrawable(R.drawable.checkmark2);
                mFirstBtn.setText(R.string.done);

                mSecondStep.setEnabled(false);
                mSecondBtn.setEnabled(false);
                mSecondBtn.setChecked(true);
                mSecondBtn.setCheckMarkDrawable(R.drawable.checkmark2);
                mSecondBtn.setText(R.string.done);

                Intent intent = new Intent();
                intent.setClass(this, PPSettingsActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ask the user to pick a Google account if none is available
        Account[] accounts = AccountManager.get(this).getAccountsByType(Const.GOOGLE_ACCOUNT_TYPE);
        // This runs on every resume. For example, on API 23 with no Google accounts and a saved
        // name of "", the picker opens, and it opens again on each later resume until a non-empty
        // name is saved.
        if (accounts == null || accounts.length == 0) {
            // 在較新的 Android 上, 沒有 google 帳號, 再次要求使用者選擇 google帳號
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    (
                            Utility.getGoogleAccountName(this) == null ||
                            (
                                    Utility.getGoogleAccountName(this) != null &&
                                    Utility.getGoogleAccountName(this).isEmpty()
                            )
                    )
            ) {
                PPLog.releaseLog("Alex20180302", "ActivateActivity 調用 AccountPicker");
                String[] accountTypes = new String[]{Const.GOOGLE_ACCOUNT_TYPE};
                // Only Google accounts are offered, and the true argument asks the picker to
                // prompt even when just one account matches.
                Intent intent = AccountPicker.newChooseAccountIntent(
                        null, null,
                        accountTypes, true, null, null,
                        null, null
                        );
                // Request code 104 is handled in onActivityResult, which saves the chosen account
                // name.
                startActivityForResult(intent, 104);
            }
        }
        String myIME = getPackageName();
        String enabledIME = android.provider.Settings.Secure.getString(
                getContentResolver(),
                android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);

        // Same package/serviceClass split as in onCreate. A match here reveals the done controls
        // because both steps are then complete.
        String[] array = enabledIME.split("/");
        if (array != null && array.length > 0 && array[0].equalsIgnoreCase(myIME)) {
            mAllDone.setVisibility(View.VISIBLE);
            // 並且讓完成鍵，變成可點選的
            mAllDoneBtn.setEnabled(true);
            mFirstStep.setEnabled(false);
            mFirstBtn.setChecked(true);
            mFirstBtn.setEnabled(false);
            mFirstBtn.setCheckMarkDrawable(R.drawable.checkmark2);
            mFirstBtn.setText(R.string.done);

            mSecondStep.setEnabled(false);
            mSecondBtn.setChecked(true);
            mSecondBtn.setEnabled(false);
            mSecondBtn.setCheckMarkDrawable(R.drawable.checkmark2);
            mSecondBtn.setText(R.string.done);
        }

        boolean isExists = false;
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        final List<InputMethodInfo> enabledIMEInfoList = imm.getEnabledInputMethodList();
        for (InputMethodInfo imeInfo : enabledIMEInfoList) {
            String packageName = imeInfo.getPackageName();
            // contentEquals is case-sensitive, so only an exact package name sets mIsActivated.
            if (packageName.contentEquals(myIME)) {
                isExists = true;
                break;
            }
        }

        if (isExists) {
            mIsActivated = true;
        }

        // mIsActivated may still be true from an earlier check even if isExists is false now,
        // because this method never clears it.
        if (mIsActivated) {
            mFirstStep.setEnabled(false);
            mFirstBtn.setEnabled(false);
            mFirstBtn.setChecked(true);
            mFirstBtn.setCheckMarkDrawable(R.drawable.checkmark2);
            mFirstBtn.setText(R.string.done);

            // Unlocks step two once step one is confirmed.
            mSecondStep.setEnabled(true);
            mSecondBtn.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only if the second button registered the receiver and it has not already
        // unregistered itself.
        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        }
        // Interrupting the poller keeps it from relaunching this activity after it is destroyed.
        if (waitingEnableThread.isAlive()) {
            waitingEnableThread.interrupt();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PPLog.releaseLog("Alex20180302", "onActivityResult, requestCode = " + requestCode);
        PPLog.releaseLog("Alex20180302", "onActivityResult, resultCode = " + resultCode);
        switch(requestCode) {
            case 104:
                if (resultCode == RESULT_OK) {
                    PPLog.releaseLog("Alex20180302", "data = " + data);
                    if (data != null) {
                        // set account name
                        Utility.setGoogleAccountName(this, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                    }
                }
                break;

            // Repeats onResume's enabled-list check, so step two unlocks when that result arrives.
            case WAITING_ENABLE_FREEWRITER:
                if (resultCode == RESULT_OK) {
                    boolean isExists = false;
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    final List<InputMethodInfo> enabledIMEInfoList = imm.getEnabledInputMethodList();
                    String packageName = this.getPackageName();
                    for (InputMethodInfo imeInfo : enabledIMEInfoList) {
                        String aPackageName = imeInfo.getPackageName();
                        if (aPackageName.contentEquals(packageName)) {
                            isExists = true;
                            break;
                        }
                    }
                    if (isExists) {
                        mIsActivated = true;
                    }

                    if (mIsActivated) {
                        mFirstStep.setEnabled(false);
                        mFirstBtn.setEnabled(false);
                        mFirstBtn.setChecked(true);
                        mFirstBtn.setCheckMarkDrawable(R.drawable.checkmark2);
                        mFirstBtn.setText(R.string.done);

                        mSecondStep.setEnabled(true);
                        mSecondBtn.setEnabled(true);
                    }
                }
            // The WAITING_ENABLE_FREEWRITER case has no break, so it falls through here and does
            // nothing more.
            default:
                break;
        }

        // super is called after the request codes are handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A non-static inner class, so it can update this activity's views and its registration flag
     * directly.
     */
    public class InputMethodChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent intent) {
            String action = intent.getAction();
            // Only input-method-change broadcasts are handled. Other actions do nothing and leave
            // the receiver registered.
            if (action.equals(Intent.ACTION_INPUT_METHOD_CHANGED)) {
                String myIME = aContext.getPackageName();
                // Enabled-list branch: when this package is found, step one is marked done, step
                // two is unlocked, and the receiver unregisters and returns before the default
                // check.
                if (mCheckId == 1) {
                    boolean isExists = false;
                    InputMethodManager imm = (InputMethodManager) aContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    final List<InputMethodInfo> enabledIMEInfoList = imm.getEnabledInputMethodList();
                    for (InputMethodInfo imeInfo : enabledIMEInfoList) {
                        String packageName = imeInfo.getPackageName();
                        if (packageName.equalsIgnoreCase(myIME)) {
                            isExists = true;
                            break;
                        }
                    }
                    if (isExists) {
                        mFirstStep.setEnabled(false);
                        mFirstBtn.setEnabled(false);
                        mFirstBtn.setChecked(true);
                        mFirstBtn.setCheckMarkDrawable(R.drawable.checkmark2);
                        mFirstBtn.setText(R.string.done);

                        mSecondStep.setEnabled(true);
                        mSecondBtn.setEnabled(true);
                        // Step two is left unchecked because the input method is enabled but not
                        // yet chosen.
                        mSecondBtn.setChecked(false);

                        // 註銷 receiver
                        if (mIsReceiverRegistered) {
                            unregisterReceiver(mReceiver);
                        }
                        mIsReceiverRegistered = false;
                        return;
                    }
                }

                // Runs when mCheckId is not 1, or when the enabled list did not contain this
                // package. A default match completes both steps.
                String enabledIME = android.provider.Settings.Secure.getString(
                        aContext.getContentResolver(),
                        android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);

                String[] array = enabledIME.split("/");
                if (array != null && array.length > 0 && array[0].equalsIgnoreCase(myIME)) {
                    mAllDone.setVisibility(View.VISIBLE);
                    // 並且讓完成鍵，變成可點選的
                    mAllDoneBtn.setEnabled(true);
                    mFirstStep.setEnabled(false);
                    mFirstBtn.setEnabled(false);
                    mFirstBtn.setChecked(true);
                    mFirstBtn.setCheckMarkDrawable(R.drawable.checkmark2);
                    mFirstBtn.setText(R.string.done);

                    mSecondStep.setEnabled(false);
                    mSecondBtn.setEnabled(false);
                    mSecondBtn.setChecked(true);
                    mSecondBtn.setCheckMarkDrawable(R.drawable.checkmark2);
                    mSecondBtn.setText(R.string.done);

                    // The never-show-again box is locked once setup is complete.
                    mNeverShowAgain.setEnabled(false);

                    // 註銷 receiver
                    if (mIsReceiverRegistered) {
                        unregisterReceiver(mReceiver);
                    }
                    // The flag is cleared only in this branch, so if the chosen input method is
                    // not this one, the receiver stays registered for the next change.
                    mIsReceiverRegistered = false;
                }
            }
        }
    }
}
