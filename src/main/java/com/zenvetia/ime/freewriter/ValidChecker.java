/*
 * Decides how the app is licensed and records the result. isValid branches on
 * Utility.isLiteVersion. In the lite build it asks BillingModel whether a purchase exists, passing
 * the caller's Handler or else the shared mHandler. In the other build it starts an LVLChecker
 * when LVLChecker.mbCheckfinish is set and posts message 103 to the caller's Handler. mHandler
 * turns message 103 or 106 into a full license and writes the license mode through Settings; for
 * 106 it also writes the account and activation code. mHandler and isVaildDevice use the static
 * mContext that isValid saves, so isValid must run before either of them.
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.zenvetia.billing.displayPurchase.BillingModel;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.Timer;

public class ValidChecker {
	static final String TAG = "ValidChecker";
	static final boolean CHECKLVL = true;
	static final boolean CHECKIMEI = false;
	static final boolean CHECKPRODUCT = false;
	private static final int MAX_CHECKLVLTIME = 500;

	static final boolean CHECK_DEVICE = false;	
	static final boolean CHECK_MODEL_NAME = false;	
	static final boolean CHECK_BRAND_NAME = false;	
	static final boolean CHECK_DATE = false;	
	
	static final String BRAND = "MOTO";
		
	static final String[] MODEL = {
		"Samsung i9250", 
		"Galaxy Nexus"
	};
	
	/**
	 * Device IDs accepted by validDeviceID, compared ignoring case.
	 */
	private final String[] mValidImeiString = {
			"004401020477598",
			"356693030007654",
			"354059022248320",
			"353508030000009",
			"354717043633909",
	};
	
	static final String PRODUCT1 = "a1_fet";
	static final String PRODUCT2 = "a1_csl";	

	/**
	 * Last context passed to isValid, shared by mHandler and isVaildDevice; it stays null until
	 * isValid has run once.
	 */
	private static Context mContext;	
	
	private static ValidChecker mInstance = null;
	
	private static Timer mCheckLVLtimer = null;

	private boolean validDeviceID(Context context){
		boolean res = false;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);//已獲得IMEI Code
		String myIMEI = telephonyManager.getDeviceId().toString();
		PPLog.debugLog(TAG, "my IMEI="+myIMEI);
		// Linear scan: the first case-insensitive match ends the loop with true, and no match
		// leaves the result false.
		for (String strImei : mValidImeiString ) {
			if(myIMEI.equalsIgnoreCase(strImei)){
				res = true;
				break;
			}
		}
		
		return res;
	}	

	public static boolean isValid(Context context, Handler aHandler) {
    	PPLog.releaseLog(TAG, "********ValidChecker/isValid, context = "+context+" Handler = "+aHandler);
    	// Never changed below, so every path returns true; the license outcome arrives later as a
    	// Handler message instead.
    	boolean res = true;
    	
    	// Creates the singleton lazily; isValid itself works only through the static fields.
    	if (mInstance == null) {
    		mInstance = new ValidChecker();
    	}
    	
    	mContext = context;

    	if ( Utility.isLiteVersion(mContext) ) {
            BillingModel billingMode = new BillingModel();
    		PPLog.debugLog(TAG, "******** Check billing record via billingModel");
    		// Check billing status
    		if (aHandler != null) {
    			// 106 and 103 are the same values mHandler's cases handle, and mHandler is the
    			// target when the caller gives no Handler.
    			billingMode.hasPurchased(aHandler, 106, 103, context);
    		} else {
    			billingMode.hasPurchased(mHandler, 106, 103, context);
    		}
    		
    	} else {
    		PPLog.debugLog(TAG, "isValid mbCheckfinish : "+LVLChecker.mbCheckfinish);
    		// A new license check starts only while LVLChecker.mbCheckfinish is true, so repeated
    		// calls while it is false start nothing.
    		if ( LVLChecker.mbCheckfinish ) {
    			LVLChecker activeLicenseChecker = new LVLChecker(mContext);
    			activeLicenseChecker.checkLVL();	                
    		}
	    	if (aHandler != null) {
	    		// The non-lite build is reported as paid right away, without waiting for the LVL
	    		// check; nothing is sent when no Handler is given.
	    		aHandler.sendEmptyMessage(103);
	    	}
    	}    	
    	
    	return res;
	}

    public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
    		switch(msg.what){
    		case 28:
    			PPLog.debugLog(TAG, "******** MSG_NETWORK_CONNECT_TIMEOUT");
    			break;
    		case 103:
    			PPLog.debugLog(TAG, "******** MSG_IS_PAID_VERSION : 這是正式版, 所以可以使用所有的正式版功能");
    			
    			// Paid purchase: full license with license mode 4.
    			BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FULL;
    			Settings.setActiveLicenseMode(mContext, 4);
    			Const.isLiteVersion = false;
    			break;
    		case 106:
    			PPLog.debugLog(TAG, "******** MSG_IS_REGISTERED_VERSION : 這是啟動碼版本, 所以可以使用所有的正式版功能");
    			
    			// Activation code: the same full license, but license mode 1, so the two sources
    			// stay distinguishable in Settings.
    			BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FULL;
    			Settings.setActiveLicenseMode(mContext, 1);
    			Const.isLiteVersion = false;
    			
    			// Bundle中可以寫入電子信箱與啟動碼, 所以在這邊除了判斷使用者是不是正式版用户以外
    			// 還可以識別電子信箱與啟動碼
    			Bundle bundle = msg.getData();
    			// ActiveCode and EMail are optional; each is stored only when present and
    			// non-empty, so a message without them keeps previously saved values.
    			if (bundle != null) {
    				String strActive_code = bundle.getString("ActiveCode");
    				String strEMail = bundle.getString("EMail");
    				if (strEMail != null && !strEMail.isEmpty()) {
    					Settings.setAccount(mContext, strEMail);
    				}
    				if (strActive_code != null && !strActive_code.isEmpty()) {
    					Settings.setProductSNCode(mContext, strActive_code);
    				}
    			}
    			
    			break;
    		default:
    			break;
    		}
        }
    };	
    
    /**
     * Checks whose switch is off count as passed; any combined failure shows the
     * device_info_invalid toast using the static mContext.
     */
    private boolean isVaildDevice(String product, String model){
    	boolean brand_valid = false;
    	boolean model_valid = false;
    	boolean product_valid1 = false;    
    	boolean product_valid2 = false;
    	boolean mbDeviceInfoValid = false;
    	PPLog.debugLog(TAG, "current brand="+product);
    	PPLog.debugLog(TAG, "current model="+model);
    	if (CHECK_BRAND_NAME){
    		if (product.toUpperCase().equals(BRAND)){
    			PPLog.debugLog(TAG, "~~~~~~Brand Is OK~~~~~~~~~");
    			brand_valid = true;
    		}
    	}
    	
    	if (CHECK_MODEL_NAME){
    		for ( String str: MODEL){
    			if (model.equals(str) ){
    				PPLog.debugLog(TAG, "~~~~~~Model Is OK~~~~~~~~~");
    				model_valid = true;
    				break;
    			}
    		}
    	}    	

    	if (CHECK_DEVICE){
    		if (IsVaildProduct(product, PRODUCT1)||IsVaildProduct(product, PRODUCT2)){
    			PPLog.debugLog(TAG, "~~~~~~product Is OK~~~~~~~~~");
    			product_valid1 = true;    
    		}
    	}else{
    		product_valid1 = true;
    	}
    	
    	if (!CHECK_MODEL_NAME){
    		model_valid = true; 
    	}

    	if (!CHECK_BRAND_NAME){
    		brand_valid = true;
    	}

    	
    	mbDeviceInfoValid = (brand_valid & model_valid & product_valid1 & product_valid2);
    	if (!mbDeviceInfoValid){
    		String strErrMsg = mContext.getResources().getString(R.string.device_info_invalid);
    		Toast.makeText(mContext, strErrMsg, Toast.LENGTH_SHORT).show();
    	}
    	
    	return mbDeviceInfoValid;
    }
    
    /**
     * Check if it's a valid product
     * @param
     * deviceproduct :Get it from [Build.PRODUCT]
     * product : The name of Product
     * */
    private boolean IsVaildProduct(String deviceproduct, String product){ 	
    	if (deviceproduct.equals(product)){
    		return true;
    	}else{
    		return false; 		
    	}
    }
    
    /**
     * Check if today is valid
     * */
    private boolean isValidDate(){
    	// The date check only logs when CHECK_DATE is set; the method returns true either way.
    	if (CHECK_DATE)
    	    PPLog.debugLog(TAG, "Date is invalid");
    	return true;
    }
}
