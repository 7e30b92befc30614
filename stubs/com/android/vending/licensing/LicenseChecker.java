// Stand-in for the Play licensing library's checker (LVL): not the real library, no licence service
// is bound. Every check is refused: the callback's dontAllow runs on the main thread.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow());
	}
}
