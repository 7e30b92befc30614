// Stand-in for the Play licensing library's obfuscator (LVL): not the real library; it obfuscates nothing.
package com.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
