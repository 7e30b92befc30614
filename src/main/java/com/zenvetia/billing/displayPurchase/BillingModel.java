/*
 * Decides whether the app runs in paid or free mode and reports the outcome by posting message
 * codes to a caller-supplied Handler. hasPurchased picks one of two checks from a settings bit
 * mask. The store check first verifies a local payment file with the native library, keyed by the
 * device's first account name; if that fails, exeLVLThread queries the in-app billing inventory
 * and either regenerates the file or resets everything to free. The activation-code check
 * (doActiveCodeChecker) compares the stored email, applies a one-day local window and checks the
 * payment file, then queries a license server on a background thread whose result returns through
 * mHandler. The mIsRunning flag, the static Const.isLiteVersion, the Settings values and a
 * purchased flag in the default SharedPreferences carry the state between these steps.
 */
package com.zenvetia.billing.displayPurchase;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.zenvetia.billing.util.IabHelper;
import com.zenvetia.billing.util.IabResult;
import com.zenvetia.billing.util.Inventory;
import com.zenvetia.billing.util.Purchase;
import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.PPLicenseChecker;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.lite.JNISDK_LITE;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.File;
import java.util.ArrayList;

public class BillingModel {
    public static final int FREE_VERSION_RECOG_LIST_LIMIT = 300;
    
    // for saving the translation count
    private static final String FREE_VERSION_TRANS_COUNT_FILE = "TRANS_COUNT_FILE";
    private static final String TRANS_COUNT = "TRANS_COUNT";
    /**
     * Boolean key in the default SharedPreferences: set true by savePurchasedRecord on each paid
     * outcome and false by clearPurchasedRecord on the free fallback.
     */
    private static final String PURCHASED_RECORD_KEY = "PURCHASED_RECORD_KEY";

    /**
     * Billing helper, rebuilt on every exeLVLThread call and disposed and nulled once the
     * inventory query answers.
     */
    private IabHelper mHelper;
    /**
     * Static, and set only on the first getInstance call, so it keeps the first Activity for the
     * life of the process.
     */
    private static Activity mActivity;
    /**
     * Static context replaced on every hasPurchased call; mHandler and doActiveCodeChecker fall
     * back to it when mActivity is null.
     */
    private static Context mContext;
    /**
     * Caller's handler that receives every result code; hasPurchased sets it together with the
     * paid and activation-code message ids.
     */
    private Handler mAppHandler = null;
    private int mPaidVersionMsg = 0;
    private int mActiveCodeMsg = 0;
    private int mLeastOneDictMsg = 0;
    /**
     * Code posted on each failure or free outcome; it starts at 0 and hasPurchased does not set
     * it.
     */
    private int mNoDictMsg = 0;

    public static BillingModel mInstance;
    /**
     * Set to FREE when the store check finds no valid purchase.
     */
    public static LicenseEnum mLicenseVersion = LicenseEnum.FREE;

    public static final String ACCOUNT = "EMail";
    public static final String ACTIVE_CODE = "ActiveCode";

    /**
     * Guards against overlapping checks: hasPurchased returns at once while it is true, and each
     * finishing branch clears it.
     */
    private boolean mIsRunning = false;

    /**
     * Only logged by the server-check thread.
     */
    private int mChoosedActivateMode = 1;

    public enum LicenseEnum {
        FREE,
        FULL
    }

    /**
     * Lazy singleton without synchronization; the Activity argument is stored only when the
     * instance is first created, and later calls ignore it.
     */
    public static BillingModel getInstance(Activity aActivity) {
        if(mInstance == null) {
            mInstance = new BillingModel();
            mActivity = aActivity;
        }
        return mInstance;
    }

    /**
     * Records where and how to report, then runs one check; results arrive later as messages on
     * aHandler, not as a return value. A null context falls back to the Activity captured by
     * getInstance.
     */
    public void hasPurchased( Handler aHandler, int aActiveCodeVersionMsg, int aPaidVersionMsg, Context context){
        mAppHandler = aHandler;
        mPaidVersionMsg = aPaidVersionMsg;
        mActiveCodeMsg = aActiveCodeVersionMsg;

        if(context == null)
            context = mActivity;

        mContext = context;

        PPLog.debugLog("20150925PenPower","E-Mail Account Exist, mIsRunning = " + mIsRunning);

        // A call made while a check is in progress posts nothing, so the caller only ever sees the
        // pending check's result.
        if(!mIsRunning) {
            mIsRunning = true;

            // check account and date
            int getActiveMode = 0;
            getActiveMode = Settings.getActiveLicenseMode(context);
            // Bit 0 of the mechanism value selects the store path; any value with that bit clear
            // uses the activation-code path.
            int MechanismForCheck = Utility.getLicenseCheckMechanism(context);

            if((MechanismForCheck & 0x01)!=0){
                PPLog.debugLog("20151216PenPower","******** CheckLVL");
                //Check LVL
                // 檢查是否有使用者帳號
                if (!Utility.isExistGoogleAccount(context)){

                    // The warning toast appears only when a license mode was active before, but -1
                    // is posted either way.
                    if(getActiveMode != 0){
                        Toast.makeText(context, context.getResources().getString(R.string.main_no_google_account_warning), Toast.LENGTH_LONG).show();
                    }

                    aHandler.sendEmptyMessage(-1);
                }else{
                    String getCurrentDate = "20150924";

                    getCurrentDate = Utility.getActivationDateInfo();
                    long nDate1 = 0;
                    long nDate2 = 0;
                    // A date string is parsed only when it has at least 8 characters and no '-',
                    // for example "20150925" becomes 20150925; anything else leaves the value at
                    // 0.
                    if(getCurrentDate != null) {
                        if (getCurrentDate.length() >= 8 && !getCurrentDate.contains("-")) {
                            nDate1 = Long.valueOf(getCurrentDate);
                        }
                    }

                    String getCheckCodeDate = "";
                    getCheckCodeDate = Settings.getCurrentDate(context);
                    if(getCheckCodeDate != null) {
                        if (getCheckCodeDate.length() >= 8 && !getCheckCodeDate.contains("-")) {
                            nDate2 = Long.valueOf(getCheckCodeDate);
                        }
                    }

                    // The app's data directory with a trailing separator, where the native library
                    // looks for the payment file.
                    String getPath = context.getApplicationInfo().dataDir + File.separator;
                    String getHWID = new String("");

                    //check is enable GMail or not
                    Account[] eMailAccounts = AccountManager.get(context).getAccountsByType("com.google");
                    PPLog.releaseLog("Boris20180302", "BillingModel L167, eMailAccounts.length = " + eMailAccounts.length);

                    // Hardware id: the first account of type com.google, upper-cased; otherwise
                    // the first name from Utility.getGoogleAccounts; otherwise the empty string.
                    if (eMailAccounts != null && eMailAccounts.length > 0) {
                        PPLog.debugLog("20151008PenPower", "onQueryInventoryFinished, eMailAccounts[0]=" + eMailAccounts[0].name);
                        getHWID = eMailAccounts[0].name.toUpperCase();
                    }else{
                        ArrayList<String> list = new ArrayList<String>();
                        Utility.getGoogleAccounts(context, list);
                        if(list != null && !list.isEmpty()){
                            getHWID = list.get(0).toUpperCase();
                        }
                    }
                    PPLog.debugLog("20151008PenPower", "onQueryInventoryFinished, BillingModel/exeLVLThread, mContext = " + mContext + " context = " + context);
                    int getRtnCode = JNISDK_LITE.VerifyPaymentFile( getPath.getBytes(), getHWID.getBytes(), 10);

                    String getRtnMessage = "unknown";
                    // Maps the native return code to text for the log only; codes not listed stay
                    // "unknown".
                    switch (getRtnCode) {
                        case -203:getRtnMessage = " verify error ";break;
                        case -309:getRtnMessage = " account error ";break;
                        case -308:getRtnMessage = " file error ";break;
                        case -303:getRtnMessage = " memory allocate error ";break;
                        case 0:getRtnMessage = " no error ";break; // for success
                    }
                    PPLog.debugLog("20151008PenPower", "******** onQueryInventoryFinished, IAB, verifypayment result = " + getRtnCode + " , " + getRtnMessage);
                    // A verified payment file makes the app paid at once without contacting the
                    // store; any other code falls back to the inventory query.
                    if( getRtnCode == 0 ){
                        mIsRunning = false;
                        //google 帳號存在且已購買 (或是Lite2.DAT檔案存在)， 進入付費模式
                        Const.isLiteVersion = false;
                        mAppHandler.sendEmptyMessage(mPaidVersionMsg);

                        savePurchasedRecord(context);
                    }else{
                        exeLVLThread(context);
                    }// end if

                }
            }else{
                //SN Check
                PPLog.debugLog("20151216PenPower","******** Check Activation Code ");
                doActiveCodeChecker(context);
            }

        }
    }// end func hasPurchased


    /**
     * Disposes any previous helper, builds a new one from the resource public key and runs setup,
     * then an inventory query, both asynchronously. Setup failure is only logged, and no message
     * is posted.
     */
    private void exeLVLThread(Context context){
        if ( mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        mHelper = null;

        String base64EncodedPublicKey = context.getString(R.string.billing_publickey);
        mHelper = new IabHelper(context, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult aIabResult) {
                if (!aIabResult.isSuccess()) {
                    Log.d("BillingModel", "onIabSetupFinished() aIabResult.isSuccess() == false");
                } else {
                    ArrayList<String> moreSkus = new ArrayList<String>();
                    try {
                        // Query the purchased items.
                        mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                            public void onQueryInventoryFinished(IabResult aIabResult, Inventory aInventory) {
                                PPLog.debugLog("20151008PenPower", "******** onQueryInventoryFinished, aInventory = " + aInventory);
                                // The helper is disposed before the result is examined, so each
                                // check uses a fresh helper.
                                if (mHelper != null) {
                                    try {
                                        mHelper.dispose();
                                    } catch (IabHelper.IabAsyncInProgressException e) {
                                        e.printStackTrace();
                                    }
                                    mHelper = null;
                                }

                                // With no inventory at all, only mNoDictMsg is posted; the stored
                                // account, code and date are left untouched, unlike the
                                // not-purchased branch below.
                                if (aInventory == null) {
                                    mIsRunning = false;
                                    mAppHandler.sendEmptyMessage(mNoDictMsg);
                                } else {

                                    PPLog.debugLog("20151008PenPower", "******** onQueryInventoryFinished, IabResult = " + aIabResult);
                                    PPLog.debugLog("20151008PenPower", "******** onQueryInventoryFinished, aInventory = " + aInventory);
                                    PPLog.debugLog("20151008PenPower", "******** onQueryInventoryFinished, moreSkus.size = " + moreSkus.size());
                                    String getPath = context.getApplicationInfo().dataDir + File.separator;
                                    String getHWID = new String("");

                                    //check is enable GMail or not
                                    Account[] eMailAccounts = AccountManager.get(context).getAccountsByType("com.google");
                                    PPLog.releaseLog("Boris20180302", "PPSettingsActivity L264, eMailAccounts.length = " + eMailAccounts.length);
                                    // Same hardware-id choice as in hasPurchased, so the file is
                                    // verified or generated against the same upper-cased account
                                    // name.
                                    if (eMailAccounts != null && eMailAccounts.length > 0) {
                                        PPLog.debugLog("20151008PenPower", "onQueryInventoryFinished, eMailAccounts[0]=" + eMailAccounts[0].name);
                                        getHWID = eMailAccounts[0].name.toUpperCase();
                                    } else {
                                        ArrayList<String> list = new ArrayList<String>();
                                        Utility.getGoogleAccounts(context, list);
                                        if (list != null && !list.isEmpty()) {
                                            getHWID = list.get(0).toUpperCase();
                                        }
                                    }

                                    // Only the single "freewriter_license" product is treated as a
                                    // purchase.
                                    if (aInventory.hasPurchase("freewriter_license")) {
                                        PPLog.debugLog("20151008PenPower", "onQueryInventoryFinished, BillingModel/exeLVLThread, mContext = " + mContext + " context = " + context);
                                        int getRtnCode = JNISDK_LITE.VerifyPaymentFile( getPath.getBytes(), getHWID.getBytes(), 10);


                                        String getRtnMessage = "unknown";
                                        switch (getRtnCode) {
                                            case -203:getRtnMessage = " verify error ";break;
                                            case -309:getRtnMessage = " account error ";break;
                                            case -308:getRtnMessage = " file error ";break;
                                            case -303:getRtnMessage = " memory allocate error ";break;
                                            case 0:getRtnMessage = " no error ";break; // for success
                                        }
                                        PPLog.debugLog("20151008PenPower", "******** onQueryInventoryFinished, IAB, verifypayment result = " + getRtnCode + " , " + getRtnMessage);
                                        // On success the activation date is stored, the paid
                                        // message is posted and the method returns, skipping the
                                        // free reset.
                                        if( getRtnCode == 0 ){
                                            mIsRunning = false;
                                            //google 帳號存在且已購買 (或是Lite2.DAT檔案存在)， 進入付費模式
                                            Const.isLiteVersion = false;

                                            //記錄購買當天的時間
                                            Settings.setCurrentDate(context, Utility.getActivationDateInfo());
                                            mAppHandler.sendEmptyMessage(mPaidVersionMsg);

                                            savePurchasedRecord(context);
                                            return;
                                        }else if(getRtnCode == -308 /* file error: generate the payment file */){

                                            // Cleared before generation because every outcome from
                                            // here on ends the check, either paid or through the
                                            // free reset.
                                            mIsRunning = false;

                                            Purchase pruchase = aInventory.getPurchase("freewriter_license");
                                            if(pruchase != null){

                                                // Rebuilds the payment file from the purchase's
                                                // package name, the product id and the hardware id;
                                                // only a 0 result counts as paid.
                                                int getRtnPaymentCode = JNISDK_LITE.GeneratePaymentFile(getPath.getBytes(),pruchase.getPackageName().getBytes(),"freewriter_license".getBytes(),getHWID.getBytes());
                                                if( getRtnPaymentCode == 0 ) {
                                                    // goPaidVersion
                                                    Const.isLiteVersion = false;

                                                    //記錄購買當天的時間
                                                    Settings.setCurrentDate(context, Utility.getActivationDateInfo());
                                                    mAppHandler.sendEmptyMessage(mPaidVersionMsg);

                                                    savePurchasedRecord(context);
                                                    return;
                                                }
                                            }
                                        }//end if
                                    }

                                    // not purchased: fall back to the free version
                                    mIsRunning = false;
                                    File f = new File(getPath + "lite2.dat");

                                    if(f!=null){
                                        f.delete();
                                    }
                                    Settings.setAccount(context, "");
                                    Settings.setProductSNCode(context, "");
                                    Settings.setActiveLicenseMode(context, 0);
                                    Settings.setCurrentDate(context, "");

                                    Const.isLiteVersion = true;
                                    mLicenseVersion = LicenseEnum.FREE;
                                    mAppHandler.sendEmptyMessage(101);
                                    clearPurchasedRecord(context);
                                }

                            }

                            // Returns true as soon as any header+language product id is purchased.
                            // For example, a header "p_" with languages {"en","ja"} checks "p_en"
                            // and then "p_ja". It returns false for a null inventory or an empty
                            // array.
                            private boolean hasPurchased(String[] aEngineLang, Inventory aInventory, String aProductidHeader) {
                                if(aInventory != null) {
                                    for(int i = 0; i < aEngineLang.length; i++) {
                                        String productID = aProductidHeader + aEngineLang[i];
                                        boolean isPaid = aInventory.hasPurchase(productID);
                                        if(isPaid) {
                                            return true;
                                        }
                                    }
                                }
                                return false;
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        PPLog.releaseLog("BillingModel", "queryInventoryAsync failed", e);
                    }
                } // end if If (!aIabResult.isSuccess())
            } //end abstract method onIabSetupFinished
        });
    }//end method exeLVLThread

    /**
     * Activation-code path: validates the stored email, may accept a local payment file within a
     * one-day window or when offline, and otherwise asks the license server on a new thread.
     */
    private void doActiveCodeChecker(final Context context){

        String getCurrentDate = "";
        long nCurrentDate    = 0;
        long nCheckCodeDate = 0;

        // Keeps an existing static context; this context is stored only if none was set.
        if(mContext == null)
            mContext = context;

        ArrayList<String> getAccountNameList = new ArrayList<String>();

        String getAccountName = "";
        // Candidate identities are the device account names plus the Wi-Fi MAC address.
        Utility.getGoogleAccounts(context, getAccountNameList);
        getAccountName = PPLicenseChecker.getWifiMacAddress(context);
        getAccountNameList.add(getAccountName);

        String getEmail = Settings.getAccount(context);

        //check email
        if( getEmail != null  && getEmail.length() > 0){

            boolean isFound = false;
            for(String ptrEmail : getAccountNameList) {

                if(getEmail.compareToIgnoreCase(ptrEmail)==0){
                    isFound = true;
                    break;
                }
            }

            if(!isFound){
                Toast.makeText(context, context.getResources().getString(R.string.main_ac_email_warning), Toast.LENGTH_LONG).show();
                mIsRunning = false;
                Settings.setActiveLicenseMode(context, 0);
                mAppHandler.sendEmptyMessage(mNoDictMsg);
                return;
            }
        }

        getCurrentDate = Utility.getActivationDateInfo();
        if(getCurrentDate != null) {
            if (getCurrentDate.length() >= 8 && !getCurrentDate.contains("-")) {
                nCurrentDate = Long.valueOf(getCurrentDate);
            }
        }


        getCurrentDate = "";
        getCurrentDate = Settings.getCurrentDate(context);
        if(getCurrentDate != null) {
            if (getCurrentDate.length() >= 8 && !getCurrentDate.contains("-")) {
                nCheckCodeDate = Long.valueOf(getCurrentDate);
            }
        }

        //timer
        if( nCurrentDate != 0 // not NULL
         && nCheckCodeDate != 0 // not NULL
         && (nCurrentDate-nCheckCodeDate) < 86400000
         && (nCurrentDate-nCheckCodeDate) >= 0 // 避免手機被挖到小於事先儲存的時間
            || !Utility.isNetworkAvailable(context)  ) { // 或沒有開啟網路

            PPLog.debugLog("20150929PenPower", "BillingModel/doActiveCodeChecker, mContext = " + mContext + " context = " + context);
            String getPath = context.getApplicationInfo().dataDir + File.separator;
            // The stored account, upper-cased, is the hardware id for the second verification
            // routine.
            String getHWID = Settings.getAccount(mContext).toUpperCase();
            int check_length = getPath.length() ;

            if( check_length < getHWID.length() )
                check_length = getHWID.length() ;

            int getRtnCode = JNISDK_LITE.VerifyPaymentFile2( getPath.getBytes(), getHWID.toCharArray(), 10);

            // Return codes 1 and 3 are both accepted as an activated license: mode 1 is stored and
            // the activation-code message is posted.
            if( getRtnCode == 1
                    || getRtnCode == 3 ){

                mIsRunning = false;
                Settings.setActiveLicenseMode(context, 1);
                mAppHandler.sendEmptyMessage(mActiveCodeMsg);
                return;
            }

            // With both the serial code and the account present, execution falls through to the
            // server query below; if either is missing, the app goes free without contacting the
            // server.
            String mSNCode = Settings.getProductSNCode(mContext);
            String mRegisterHWID = Settings.getAccount(mContext);
            if( mSNCode != null  &&  !mSNCode.isEmpty()
                    && mRegisterHWID != null && !mRegisterHWID.isEmpty() ){

                // SN and account present: check with the server
            }else{ // SN or account empty

                Settings.setActiveLicenseMode(context, 0);


                Const.isLiteVersion = true;
                mAppHandler.sendEmptyMessage(mNoDictMsg);

                return;
            }
        }

        // Runs the server query off the calling thread and hands its result to mHandler.
        Thread checkLicenseT = new Thread() {
            public void run() {
                // Cleared at the start of the thread, so a new hasPurchased call may begin while
                // this request is still in flight.
                mIsRunning = false;
                String getPackagePath = context.getApplicationInfo().dataDir + "/";
                String getEmail = Settings.getAccount(context);
                String getHWID = "";

                // with a Google account the stored account is the hardware id, otherwise the Wi-Fi MAC address
                if (Utility.isExistGoogleAccount(context)) {
                    if (getEmail != null) {
                        getHWID = Settings.getAccount(context).toUpperCase();
                    } else {
                        getEmail = "";
                    }
                } else {
                    getHWID = PPLicenseChecker.getWifiMacAddress(context);
                }

                PPLog.debugLog("20151216PenPower", "mChoosedActivateMode = " + mChoosedActivateMode + " getHWID = " + getHWID);

                String getSN = Settings.getProductSNCode(context);
                int getDeviceType = 2;
                String getCmdAction = "query";

                // The request is made only when email, serial code and hardware id are all
                // non-empty; otherwise the app goes free.
                if (getEmail.length() > 0 &&
                        getSN.length() > 0 &&
                        getHWID.length() > 0
                        ) {
                    // Builds a "query" request for device type 2 from the serial code, hardware id
                    // and email.
                    String getUrlData = PPLicenseChecker.getUrlData(getCmdAction, getSN, getHWID, getDeviceType, getEmail);

                    PPLicenseChecker checker = new PPLicenseChecker(context);
                    int getResult = checker.doServerChecker("http://license.example/Register/PPRManage.dll?v=100&dt=YOUR_LICENSE_TOKEN", getUrlData, getHWID, getPackagePath);
                    PPLog.debugLog("ZenveTia", "******** getPackagePath = " + getPackagePath);
                    // The server result travels in arg1 under the udm_active_code id for mHandler
                    // to apply.
                    Message msg = new Message();
                    msg.what = R.id.udm_active_code;
                    msg.arg1 = getResult;
                    PPLog.debugLog("ZenveTia", "******** getEmail = " + getEmail + " getHWID = " + getHWID);
                    PPLog.debugLog("ZenveTia", "******** getCmdAction = " + getCmdAction + " getDeviceType = " + getDeviceType);

                    // A 0 result refreshes the stored date, which restarts the one-day local
                    // window used above.
                    if( getResult == 0 ){
                        //記錄購買當天的時間
                        Settings.setCurrentDate(context, Utility.getActivationDateInfo());
                    }


                    // Negative results other than -11 first retry the local payment file; if that
                    // returns 1 or 3, the app is activated and no server message is sent.
                    if( getResult < 0 &&
                        getResult != -11){

                        String getPath = context.getApplicationInfo().dataDir + File.separator;
                        String getHWID2 = Settings.getAccount(context).toUpperCase();
                        int check_length = getPath.length() ;

                        if( check_length < getHWID2.length())
                            check_length = getHWID2.length() ;

                        int getRtnCode = JNISDK_LITE.VerifyPaymentFile2( getPath.getBytes(), getHWID2.toCharArray(), 10);

                        if( getRtnCode == 1
                                || getRtnCode == 3 ){

                            mIsRunning = false;
                            Settings.setActiveLicenseMode(context, 1);
                            mAppHandler.sendEmptyMessage(mActiveCodeMsg);
                            return;

                        }
                    }

                    // Delivered to mHandler, which was created with the no-argument constructor
                    // and so handles messages on the looper of the thread that constructed this
                    // object.
                    mHandler.sendMessage(msg);
                }else{
                    Settings.setActiveLicenseMode(context,0);
                    Const.isLiteVersion = true;
                    mAppHandler.sendEmptyMessage(mNoDictMsg);
                }
            }
        };

        checkLicenseT.start();
    }

    /**
     * Message ids: 25 reruns the store check, 26 reports mNoDictMsg, and udm_active_code applies a
     * server result.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 25){
                if(mActivity != null )
                    exeLVLThread(mActivity);
                else if(mContext != null )
                    exeLVLThread(mContext);
            } else if (msg.what == 26 ){
                mAppHandler.sendEmptyMessage(mNoDictMsg);
            } else if (msg.what == R.id.udm_active_code) {
                // This local variable shadows the static field; it prefers the Activity and falls
                // back to the static context.
                Context mContext = null;
                if (mActivity != null) {
                    mContext = mActivity;
                } else {
                    mContext = BillingModel.mContext;
                }

                // Results 1 and 3 mean success. getData returns an empty Bundle when none was
                // attached, so the account and serial code are overwritten only when the sender
                // supplied them.
                if (msg.arg1 == 1 || msg.arg1 == 3) {
                    Bundle data = msg.getData();
                    if (data != null) {
                        String getEmail = data.getString(ACCOUNT);
                        String getActiveCode = data.getString(ACTIVE_CODE);

                        if (getEmail != null && !getEmail.isEmpty()) {
                            Settings.setAccount(BillingModel.mContext, getEmail);
                        }

                        if (getActiveCode != null && !getActiveCode.isEmpty()) {
                            Settings.setProductSNCode(BillingModel.mContext, getActiveCode);
                        }
                    }
                    Settings.setActiveLicenseMode(mContext, 1); //Active Success
                    String getCurrentDate = Utility.getActivationDateInfo();
                    Settings.setCurrentDate(mContext, getCurrentDate);

                    Const.isLiteVersion = false;
                    mAppHandler.sendEmptyMessage(mActiveCodeMsg);
                } else {
                    Settings.setActiveLicenseMode(mContext, 0);
                    Const.isLiteVersion = true;
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.setting_active_code_error_sn), Toast.LENGTH_LONG).show();
                    mAppHandler.sendEmptyMessage(mNoDictMsg);
                }
            }
        }
    };

    /** Getting translation count ... */
    public int getTranslationCount() {
        // Uses mActivity, so getInstance must have run with a non-null Activity; a missing count
        // reads as 0.
        SharedPreferences settings = mActivity.getSharedPreferences(FREE_VERSION_TRANS_COUNT_FILE, 0);
        return settings.getInt(TRANS_COUNT, 0);
    }

    /** Setting translation count */
    public void setTranslationCount(int aCount) {
        SharedPreferences settings = mActivity.getSharedPreferences(FREE_VERSION_TRANS_COUNT_FILE, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(TRANS_COUNT, aCount);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Marks a paid outcome; each store-path success calls it after posting the paid message.
     */
    public void savePurchasedRecord(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PURCHASED_RECORD_KEY, true);
        editor.commit();
    }

    /**
     * Called only by the store path's free reset.
     */
    public void clearPurchasedRecord(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PURCHASED_RECORD_KEY, false);
        editor.commit();
    }

    /**
     * Returns false when the flag was never written.
     */
    public boolean getPurchasedRecord(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return  sharedPref.getBoolean(PURCHASED_RECORD_KEY, false);
    }

}
