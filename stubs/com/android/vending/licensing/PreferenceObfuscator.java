// Stand-in for the Play licensing library's preference wrapper (LVL): not the real library; it reads
// the preference as stored (the stand-in policy stores none).
package com.android.vending.licensing;

import android.content.SharedPreferences;

public class PreferenceObfuscator {
	private final SharedPreferences mPreferences;

	public PreferenceObfuscator(SharedPreferences sp, AESObfuscator o) {
		mPreferences = sp;
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}
}
