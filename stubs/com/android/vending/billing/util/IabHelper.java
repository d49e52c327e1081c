// Stand-in for the Play billing helper. No store is reached, so the app is
// unpaid: setup succeeds, the inventory holds nothing and a purchase flow ends
// as a failure. Only a test's own call to setTestPurchase makes a SKU owned.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static final Set<String> testPurchases = new HashSet<String>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests only: the store reports the SKU as bought; null forgets every purchase. */
	public static void setTestPurchase(String sku) {
		if (sku == null) {
			testPurchases.clear();
		} else {
			testPurchases.add(sku);
		}
	}

	public void enableDebugLogging(boolean enable) {
	}

	/**
	 * Reports success before returning, whereas the sample IabHelper first binds the billing
	 * service and reports only once connected.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
				"Setup successful."));
	}

	/**
	 * The listener is called on the calling thread before this returns, whereas the sample helper
	 * queries on a background thread and posts the result back.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		for (String sku : testPurchases) {
			inventory.addPurchase(new Purchase(sku, ""));
		}
		listener.onQueryInventoryFinished(new IabResult(
				BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
				inventory);
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType,
			int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		if (testPurchases.contains(sku)) {
			listener.onIabPurchaseFinished(new IabResult(
					BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku,
					extraData));
		} else {
			listener.onIabPurchaseFinished(new IabResult(
					BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing unavailable"), null);
		}
	}

	// a purchase flow ends at once, so no activity result belongs to it
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	// no store connection to release
	public void dispose() {
	}
}
