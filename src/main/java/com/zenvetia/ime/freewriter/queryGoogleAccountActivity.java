/*
 * Asks the user to pick a Google account when none is known, then opens ActivateActivity. On each
 * resume it launches AccountPicker with request code 104 only if three conditions hold: no
 * accounts of Const.GOOGLE_ACCOUNT_TYPE are visible, the device runs Android M or later, and
 * Utility holds no saved account name. onActivityResult saves the chosen name through Utility and
 * starts activation, and the activity finishes on any result for request 104.
 */
package com.zenvetia.ime.freewriter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.AccountPicker;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ppbasicsupport.PPLog;

public class queryGoogleAccountActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_google_account);
	}
    
	@Override
    protected void onResume() {
		super.onResume();

		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccountsByType(Const.GOOGLE_ACCOUNT_TYPE);
		// Checked on every resume; once a name is saved, the last condition keeps the picker from
		// opening again.
		if ( (accounts == null || accounts.length == 0) &&
			 (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
			 (Utility.getGoogleAccountName(this) == null || Utility.getGoogleAccountName(this).isEmpty()) ) {
			PPLog.releaseLog("Tester20180302", "FreeWriterIme 調用 AccountPicker");	
			
			String[] accountTypes = new String[] {Const.GOOGLE_ACCOUNT_TYPE};  
			// The true argument makes the chooser appear even when only one account matches.
			Intent intent = AccountPicker.newChooseAccountIntent(  
					null, null, accountTypes, true, null, null, null, null);
			startActivityForResult(intent, 104);
		}
    }  
	
	@Override    
	protected void onActivityResult(final int requestCode, final int resultCode,final Intent data) {    	
		PPLog.releaseLog("Tester20180302", "onActivityResult, requestCode = "+requestCode);    	
		PPLog.releaseLog("Tester20180302", "onActivityResult, resultCode = "+resultCode);    		
		switch (requestCode) {
		case 104:
	    	// A cancel or a null data Intent saves nothing and skips activation, but the activity
	    	// still finishes below.
	    	if (resultCode == Activity.RESULT_OK) { 
	    		PPLog.releaseLog("Tester20180302", "data = "+data);    		
	    		if (data != null) {
		    		String strEMailName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		    		Utility.setGoogleAccountName(this, strEMailName);
		    		Intent newIntent = new Intent(this,ActivateActivity.class);     
		    		startActivity(newIntent); 		    		
	    		}
	    	}
			finish();
	    	break;
		}
		super.onActivityResult(requestCode, resultCode, data);    
	}
}
