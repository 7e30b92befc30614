// Stand-in for the Play in-app billing helper's purchase record (Purchase): not the real library.
package com.zenvetia.billing.util;

public class Purchase {
	private final String mSku;
	private final String mPackageName;

	Purchase(String sku, String packageName) {
		mSku = sku;
		mPackageName = packageName;
	}

	public String getSku() {
		return mSku;
	}

	public String getPackageName() {
		return mPackageName;
	}
}
