/*
 * Part of the stand-in for Android Market in-app billing, a store service that can't be had here:
 * the callbacks an activity receives, each run on the handler it was created with.
 */
package com.galnodor.schlock.android.billing;

import android.app.Activity;
import android.os.Handler;

public abstract class BasePurchaseObserver {

	private final Handler mHandler;

	public BasePurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void post(Runnable runnable) {
		mHandler.post(runnable);
	}
}
