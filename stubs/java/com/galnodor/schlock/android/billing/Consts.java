/*
 * Part of the stand-in for Android Market in-app billing, a store service that can't be had here.
 */
package com.galnodor.schlock.android.billing;

public class Consts {

	public enum ResponseCode { RESULT_OK, RESULT_USER_CANCELED, RESULT_ERROR }

	public enum PurchaseState { PURCHASED }
}
