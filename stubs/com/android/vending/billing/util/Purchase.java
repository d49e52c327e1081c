// Stand-in for the Play billing helper's purchase (see IabHelper).
package com.android.vending.billing.util;

public class Purchase {

	private final String mSku;
	private final String mDeveloperPayload;

	/**
	 * Takes the SKU and payload directly, whereas the sample Purchase parses them from the store's
	 * purchase JSON.
	 */
	Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
