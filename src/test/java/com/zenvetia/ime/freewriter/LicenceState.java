package com.zenvetia.ime.freewriter;

import com.zenvetia.billing.displayPurchase.BillingModel;
import com.zenvetia.ime.freewriter.preference.Settings;

import java.lang.reflect.Field;

/** Robolectric keeps static fields between tests: puts the licence state back as a new process has it. */
public class LicenceState {
	public static void reset() throws Exception {
		Const.isLiteVersion = true;
		BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FREE;
		Object[] fresh = { "mInstance", null, "mRefCount", 0, "mSharedPref", null, "mActivationDate", "",
				"mActivationCode", "", "mActivationAccount", "", "mActivationLicenseMode", 0,
				"mLiteEvaluationCount", 0, "mLVLValid", -1, "mGoogleAccount", "" };
		for (int i = 0; i < fresh.length; i += 2) {
			Field f = Settings.class.getDeclaredField((String) fresh[i]);
			f.setAccessible(true);
			f.set(null, fresh[i + 1]);
		}
	}
}
