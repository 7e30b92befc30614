// Stand-in for the Play licensing library's policy (LVL): not the real library; it stores nothing.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
