/*
 * Part of the stand-in for Android Market in-app billing, a store service that can't be had here:
 * holds the observer that BillingService answers.
 */
package com.galnodor.schlock.android.billing;

public class ResponseHandler {

	private static BasePurchaseObserver sPurchaseObserver;

	public static synchronized void register(BasePurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	static synchronized BasePurchaseObserver getObserver() {
		return sPurchaseObserver;
	}
}
