package com.zenvetia.ime.freewriter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings.Secure;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.PreferenceObfuscator;
import com.android.vending.licensing.ServerManagedPolicy;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Launching LVL checker and showing LVL check result
 */

public class LVLChecker {

    /**
     * A single callback object serves every check this instance runs.
     */
    private LicenseCheckerCallback	mLicenseCheckerCallback;
    private LicenseChecker	mChecker;
    // Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private Context			mContext;
    /**
     * Every dismiss of this dialog is guarded by a null check.
     */
    private ProgressDialog	myDialog = null;
    static final 		String TAG = "LVLChecker";
    /**
     * Created lazily by getInstance from the first context it is given; later contexts passed in
     * are not used.
     */
    private static LVLChecker mInstance = null;

    private PreferenceObfuscator mPreferences = null;
    private      int mLVLCheckCount = 0;

    /**
     * Extra key under which the notification intent carries the dialog id, so the opened screen
     * can tell which message applies.
     */
    public static final String				LVL_ERROR_TYPE	= "LVL_ERROR_TYPE";
    /**
     * A fixed id makes each new notification replace the previous one instead of stacking.
     */
    private static final int				STATUSBAR_NOTIF_ID = 1;
    /**
     * These three ids pick the texts in ShowStatusBar and ShowToastDlg and the dialog in
     * CreateAlertDlg.
     */
    private static final int				DIALOG_ID_LVL_ERROR = 0;
    private static final int				DIALOG_ID_LVL_DISCARD = 1;
    private static final int				DIALOG_ID_LVL_DISCONNECT = 2;
    /**
     * Static, so they are shared by all code; checkLVL and myFinish both clear them, so they hold
     * a result only between a callback and the end of myFinish.
     */
    public static 	boolean mbCheckfinish = false;
    public static 	boolean mbLVLCheckOK = false;

    LVLChecker(Context context) {
        mContext = context;
        String deviceId = Secure.getString(
                mContext.getContentResolver(), Secure.ANDROID_ID);
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        PPLog.debugLog(TAG, "package name = " + mContext.getPackageName());
        AESObfuscator obfuscator = new AESObfuscator(SALT, mContext.getPackageName(), deviceId);
        ServerManagedPolicy policy = new ServerManagedPolicy(mContext, obfuscator);
        // Construct the LicenseChecker with a Policy.
        mChecker = new LicenseChecker(
                mContext, policy,
                mContext.getResources().getString(R.string.billing_publickey));
        if(myDialog!=null) myDialog.dismiss();
    }

    /**
     * Returns the single shared instance, building it on the first call.
     */
    public static LVLChecker getInstance(Context context) {
        if(mInstance == null)
            mInstance = new LVLChecker(context);
        return mInstance;
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow() {
            PPLog.releaseLog(TAG, "allow");
            mbCheckfinish = true;
            String deviceId = Secure.getString(
                    mContext.getContentResolver(), Secure.ANDROID_ID);
            SharedPreferences sp = mContext.getSharedPreferences(
                    "com.android.vending.licensing.ServerManagedPolicy", Context.MODE_PRIVATE);
            mPreferences = new PreferenceObfuscator(sp,
                    new AESObfuscator(SALT, mContext.getPackageName(), deviceId));
            String productPackageName = mPreferences.getString(
                    "applicationpackagename", "");

            // compareToIgnoreCase returns 0 only when the strings are equal ignoring case.
            if (mContext.getPackageName().compareToIgnoreCase(productPackageName) == 0) {
                // Should allow user access.
                if(myDialog!=null) myDialog.dismiss();
                mbLVLCheckOK = true;
                Settings.setLVLValid(mContext, 1);
                // With mbLVLCheckOK true, myFinish schedules no input-view refresh and just clears
                // the flags.
                myFinish();
            }else{
                // When the stored package name doesn't match, the whole check runs again on a new
                // thread instead of granting access.
                exeLVLThread();
            }
        }
        /**
         * Called when the license is refused: validity is saved as 0 and the unlicensed
         * notification and toast are shown.
         */
        public void dontAllow() {
            PPLog.releaseLog(TAG, "dontAllow");
            mbCheckfinish = true;
            mbLVLCheckOK = false;
            if(myDialog!=null) myDialog.dismiss();
            Settings.setLVLValid(mContext, 0);
            ShowStatusBar(DIALOG_ID_LVL_DISCARD);
            ShowToastDlg(DIALOG_ID_LVL_DISCARD);
            myFinish();
        }
        /**
         * Unlike the other failure callbacks it leaves the saved validity unchanged and shows the
         * error texts; the error code is not used.
         */
        public void applicationError(ApplicationErrorCode errorCode) {
            PPLog.releaseLog(TAG, "applicationError");
            mbCheckfinish = true;
            mbLVLCheckOK = false;
            if(myDialog!=null) myDialog.dismiss();
            ShowStatusBar(DIALOG_ID_LVL_ERROR);
            ShowToastDlg(DIALOG_ID_LVL_ERROR);
            myFinish();
        }

        /**
         * Also called directly by checkLVL, on the caller's thread, when no Google account is
         * found; validity is saved as 0 and the error notification and toast are shown.
         */
        public void connectFailed() {
            PPLog.debugLog(TAG, "connectFailed");
            mbCheckfinish = true;
            mbLVLCheckOK = false;
            if(myDialog!=null) myDialog.dismiss();
            Settings.setLVLValid(mContext, 0);
            ShowStatusBar(DIALOG_ID_LVL_DISCONNECT);
            ShowToastDlg(DIALOG_ID_LVL_DISCONNECT);
            myFinish();
        }
    }

    /**
     * Ends every check: after a failure a timer task asks the IME to update its input view 500 ms
     * later, then both static flags are cleared so the next check starts from false.
     */
    private void myFinish() {
        PPLog.debugLog(TAG, "myFinish, mbLVLCheckOK=" + mbLVLCheckOK);
        if(!mbLVLCheckOK) {
            Timer timer = new Timer();
            TimerTask ITCheck = new TimerTask() {

                @Override
                public void run() {
                    // The refresh only applies when the context is the IME service itself; for any
                    // other context the task does nothing.
                    if (mContext instanceof FreeWriterIme) {
                        ((FreeWriterIme)mContext).updateInputViewShown();
                    }
                }
            };

            // Each call makes its own Timer and schedules the task once.
            timer.schedule(ITCheck, 500);
        }
        // The task reads no flags, so clearing them right away doesn't affect the delayed refresh.
        mbCheckfinish = false;
        mbLVLCheckOK = false;
    }

    /**
     * Posts a notification whose texts depend on the dialog id; for an unknown id the texts stay
     * null.
     */
    private void ShowStatusBar(int id){
        // Prepare notification manager
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager) mContext.getSystemService(ns);

        int icon = R.drawable.hw_notify;
        CharSequence tickerText = null;   // null suppresses the notifier in the status bar
        CharSequence contentTitle = null; // main title of expanded notifier
        CharSequence contentText = null;  // secondary title of expanded notifier

        // The error case uses the error title for all three texts, while the unlicensed and
        // disconnect cases pair a title with a longer body.
        switch ( id ) {
            case DIALOG_ID_LVL_ERROR:
                tickerText = mContext.getResources().getString(R.string.ids_lvl_statusbar_error_title);
                contentTitle = mContext.getResources().getString(R.string.ids_lvl_statusbar_error_title);
                contentText = mContext.getResources().getString(R.string.ids_lvl_statusbar_error_title);
                break;
            case DIALOG_ID_LVL_DISCARD:
                tickerText = mContext.getResources().getString(R.string.ids_lvl_statusbar_unlicensed_title);
                contentTitle = mContext.getResources().getString(R.string.ids_lvl_statusbar_unlicensed_title);
                contentText = mContext.getResources().getString(R.string.ids_lvl_dialog_unlicensed_body);
                break;
            case DIALOG_ID_LVL_DISCONNECT:
                tickerText = mContext.getResources().getString(R.string.ids_lvl_statusbar_error_title);
                contentTitle = mContext.getResources().getString(R.string.ids_lvl_statusbar_error_title);
                contentText = mContext.getResources().getString(R.string.ids_lvl_dialog_unlicensed_error_body);
                break;
            default:
                break;
        }

        long when = System.currentTimeMillis();

        Context context = mContext.getApplicationContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Notification notification;

        // Tapping the notification opens LVLShowError with the dialog id as an extra.
        Intent notificationIntent = new Intent(mContext, LVLShowError.class);
        notificationIntent.putExtra(LVL_ERROR_TYPE, id);
        // Request code 0 and FLAG_UPDATE_CURRENT reuse one pending intent and replace its extras,
        // so the latest id is the one delivered.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel removes the notification once it is tapped.
        notification =
                builder.setContentIntent(contentIntent)
                        .setSmallIcon(icon)
                        .setTicker(tickerText)
                        .setWhen(when)
                        .setAutoCancel(true)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .build();

        mNotificationManager.notify(STATUSBAR_NOTIF_ID, notification);
    }

    /**
     * Shows a long toast for the dialog id; the error and disconnect cases share the error body,
     * and an unknown id shows an empty message.
     */
    private void ShowToastDlg(int id){
        int Showtime = Toast.LENGTH_LONG;
        String ShowString = "";

        switch ( id ) {
            case DIALOG_ID_LVL_ERROR:
                ShowString = mContext.getResources().getString(R.string.ids_lvl_dialog_unlicensed_error_body);
                break;
            case DIALOG_ID_LVL_DISCARD:
                ShowString = mContext.getResources().getString(R.string.ids_lvl_dialog_unlicensed_body);
                break;
            case DIALOG_ID_LVL_DISCONNECT:
                ShowString = mContext.getResources().getString(R.string.ids_lvl_dialog_unlicensed_error_body);
                break;
            default:
                break;
        }

        Toast.makeText(mContext, ShowString, Showtime).show();
    }

    /**
     * Builds a non-cancelable alert for the dialog id; every button and the back key end in
     * myFinish, and the disconnect case offers only the quit button.
     */
    private void CreateAlertDlg(int id) {
        switch (id) {
            case DIALOG_ID_LVL_ERROR:
                new AlertDialog.Builder(mContext)
                        .setIcon(R.drawable.setting_logo)
                        .setTitle(R.string.ids_lvl_dialog_error_title)
                        .setCancelable(false)
                        .setMessage(R.string.ids_lvl_dialog_unlicensed_error_body)
                        .setPositiveButton(R.string.ids_lvl_dialog_get_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://market.android.com/details?id=" + mContext.getPackageName()));

                                        // The store page is opened only when some activity
                                        // resolves the view intent, so a device without a handler
                                        // doesn't throw on startActivity.
                                        ResolveInfo resolveInfo = mContext.getPackageManager()
                                                .resolveActivity(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                        if (resolveInfo != null) {
                                            mContext.startActivity(marketIntent);
                                        }
                                        myFinish();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.ids_lvl_dialog_quit_button,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        myFinish();
                                    }
                                }
                        )
                        .setOnKeyListener(
                                new DialogInterface.OnKeyListener()
                                {
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode,
                                                         KeyEvent event)
                                    {
                                        // Returning false leaves the key event unconsumed, so the
                                        // dialog's default handling still runs after this.
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            dialog.dismiss();
                                            myFinish();
                                        }
                                        return false;
                                    }
                                }
                        )
                        .create();
                break;
            case DIALOG_ID_LVL_DISCARD:
                new AlertDialog.Builder(mContext)
                        .setIcon(R.drawable.setting_logo)
                        .setTitle(R.string.ids_lvl_dialog_unlicensed_title)
                        .setCancelable(false)
                        .setMessage(R.string.ids_lvl_dialog_unlicensed_body)
                        .setPositiveButton(R.string.ids_lvl_dialog_get_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://market.android.com/details?id=" + mContext.getPackageName()));

                                        ResolveInfo resolveInfo = mContext.getPackageManager()
                                                .resolveActivity(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                        if (resolveInfo != null) {
                                            mContext.startActivity(marketIntent);
                                        }
                                        myFinish();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.ids_lvl_dialog_quit_button,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        myFinish();
                                    }
                                }
                        )
                        .setOnKeyListener(
                                new DialogInterface.OnKeyListener()
                                {
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode,
                                                         KeyEvent event)
                                    {
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            dialog.dismiss();
                                            myFinish();
                                        }
                                        return false;
                                    }
                                }
                        )
                        .create();
                break;
            case DIALOG_ID_LVL_DISCONNECT:
                new AlertDialog.Builder(mContext)
                        .setIcon(R.drawable.setting_logo)
                        .setTitle(R.string.ids_lvl_dialog_error_title)
                        .setCancelable(false)
                        .setMessage(R.string.ids_lvl_dialog_unlicensed_error_body)
                        .setNegativeButton(R.string.ids_lvl_dialog_quit_button,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        myFinish();
                                    }
                                }
                        )
                        .setOnKeyListener(
                                new DialogInterface.OnKeyListener()
                                {
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode,
                                                         KeyEvent event)
                                    {
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            dialog.dismiss();
                                            myFinish();
                                        }
                                        return false;
                                    }
                                }
                        )
                        .create()
                        .show();
                break;
            default:
                break;
        }
    }

    /**
     * Starts a check: flags are cleared, then a Google account is looked for before the licensing
     * service is asked.
     */
    public void checkLVL(){
        PPLog.debugLog(TAG, "checkLVL");
        mbCheckfinish = false;
        mbLVLCheckOK = false;

        AccountManager accountManager = AccountManager.get(mContext);
        Account[] accounts = accountManager.getAccounts();
        boolean AccountValid = false;

        for (Account account : accounts) {
            // The type is lowercased and only has to contain the Google account type, so an
            // account of type "com.google" counts and one match is enough.
            if (account.type.toLowerCase().contains(Const.GOOGLE_ACCOUNT_TYPE)) {
                AccountValid = true;
            }
        }

        // An empty account list leaves AccountValid false, so the check fails at once through
        // connectFailed.
        if (AccountValid) {

            exeLVLThread();

        }else{
            mLicenseCheckerCallback.connectFailed();
        }
    }

    /**
     * Runs checkAccess on a new thread each time; the result arrives later through
     * mLicenseCheckerCallback.
     */
    private void exeLVLThread(){
        if(myDialog!=null) myDialog.dismiss();
        new Thread() {
            public void run() {
                try {
                    PPLog.debugLog(TAG, "mLicenseCheckerCallback = " + String.valueOf(mLicenseCheckerCallback));
                    mChecker.checkAccess(mLicenseCheckerCallback);
                } catch (Exception e) {
                    // An exception here means no callback reports a result, so myFinish is called
                    // directly to refresh the input view and clear the flags.
                    PPLog.releaseLog(TAG, e.getMessage(), e);
                    if (myDialog != null)
                        myDialog.dismiss();
                    myFinish();
                }
            }
        }.start();
    }
}
