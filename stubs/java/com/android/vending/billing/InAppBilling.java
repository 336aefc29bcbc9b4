// Stand-in for the app store's in-app billing service, which cannot be had here: every purchase
// is answered unpaid, on the main thread.
package com.android.vending.billing;

import android.app.Activity;

public class InAppBilling {

	public interface PurchaseListener {
		void onPurchaseFinished(String productId, boolean paid);
	}

	public static void purchase(Activity activity, final String productId, final PurchaseListener listener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseFinished(productId, false);
			}
		});
	}
}
