// Stand-in for the Play licensing library's callback interface (LVL): not the real library.
// connectFailed is this project's addition, called by LVLChecker when no Google account is found.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);

	void connectFailed();

	enum ApplicationErrorCode {
	}
}
