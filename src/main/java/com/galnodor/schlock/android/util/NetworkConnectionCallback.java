/*
 * Receives NetworkConnection's outcome; the held activity hosts the dialog and supplies the
 * connectivity service.
 */
package com.galnodor.schlock.android.util;

import android.app.Activity;

public abstract class NetworkConnectionCallback {
    
    protected Activity mActivity;
    
    public NetworkConnectionCallback(Activity activity) {
        mActivity = activity;
    }
    
    public abstract void onConnectionSuccess();
    
    public abstract void onConnectionFailure();
}
