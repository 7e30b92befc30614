// Stand-in for the Play in-app billing helper (IabHelper): not the real library, no billing service is bound.
// It answers unpaid: setup succeeds, the inventory holds no purchase, a purchase flow ends without one.
package com.zenvetia.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	/** Set by test code only; nothing in the app sets it. When set, this purchase is owned. */
	static Purchase sTestOwnedPurchase = null;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public static class IabAsyncInProgressException extends Exception {
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mMainHandler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Map<String, Purchase> owned = new HashMap<String, Purchase>();
		Purchase purchase = sTestOwnedPurchase;
		if (purchase != null) {
			owned.put(purchase.getSku(), purchase);
		}
		mMainHandler.post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory(owned)));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		final Purchase purchase = sTestOwnedPurchase;
		if (purchase != null && purchase.getSku().equals(sku)) {
			mMainHandler.post(() -> listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase));
		} else {
			mMainHandler.post(() -> listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable"), null));
		}
	}

	/** No purchase activity is ever started here, so no result is this helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() throws IabAsyncInProgressException {
	}
}
