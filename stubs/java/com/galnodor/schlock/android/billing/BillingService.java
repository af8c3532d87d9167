/*
 * Stand-in for Android Market in-app billing, a store service that can't be had here. Billing is
 * reported as supported, and every purchase answers unpaid (RESULT_ERROR) unless a test's own call
 * to grantPurchases(true) lets it through: then the purchase is reported to the comic server with
 * HttpUtil.postPurchaseDetails, and RESULT_OK and PURCHASED follow.
 */
package com.galnodor.schlock.android.billing;

import android.content.Context;

import com.galnodor.schlock.android.util.HttpUtil;

import java.util.HashMap;

public class BillingService {

	private static boolean sGrantPurchases = false;

	private Context mContext;

	public class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	public class RestoreTransactions {
	}

	/**
	 * For tests only: whether the next purchases are paid.
	 */
	public static void grantPurchases(boolean grant) {
		sGrantPurchases = grant;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		final BasePurchaseObserver observer = ResponseHandler.getObserver();
		observer.post(new Runnable() {
			public void run() {
				observer.onBillingSupported(true);
			}
		});
		return true;
	}

	public boolean requestPurchase(final String productId, final String developerPayload) {
		final BasePurchaseObserver observer = ResponseHandler.getObserver();
		final RequestPurchase request = new RequestPurchase(productId, developerPayload);
		if (!sGrantPurchases) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, Consts.ResponseCode.RESULT_ERROR);
				}
			});
			return true;
		}
		new Thread() {
			public void run() {
				final long purchaseTime = System.currentTimeMillis();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("productId", productId);
				params.put("purchaseTime", String.valueOf(purchaseTime));
				HttpUtil.postPurchaseDetails(mContext, params);
				observer.post(new Runnable() {
					public void run() {
						observer.onRequestPurchaseResponse(request, Consts.ResponseCode.RESULT_OK);
						observer.onPurchaseStateChange(Consts.PurchaseState.PURCHASED, productId,
								purchaseTime, developerPayload);
					}
				});
			}
		}.start();
		return true;
	}

	public void unbind() {
	}
}
