/*
 * Holds the result of an account check: token fields and dates, or an error message with a retry
 * flag.
 */
package com.galnodor.schlock.android.network;

import java.util.Date;

public class SubscriptionToken {
	public String ID;
	public String Auth;
	
	public Date Created;
	public Date Expiry;
	
	public String Message;
	public boolean Retry;
}
