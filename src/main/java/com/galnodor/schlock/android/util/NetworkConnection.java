/*
 * Checks for an active connection and, if there is none, keeps asking the user to retry until a
 * connection appears or the user gives up, then tells the callback which outcome occurred. When a
 * connection is present at once, onConnectionSuccess runs directly on the calling thread.
 * Otherwise a background thread shows the dialog on the UI thread and waits on a shared
 * MutableBoolean that the dialog's buttons and cancel listener set and notify. After each wake it
 * checks connectivity again. The final callback then runs on that background thread, not on the UI
 * thread.
 */
package com.galnodor.schlock.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.util.Log;

public class NetworkConnection {
    public static void setCallback(final NetworkConnectionCallback callback) {
        final ConnectivityManager connMan = (ConnectivityManager)callback.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The device counts as connected only if there is an active network and that network
        // reports itself connected.
        final MutableBoolean isConnected = new MutableBoolean(connMan.getActiveNetworkInfo() != null && connMan.getActiveNetworkInfo().isConnected());
    
        if (!isConnected.value) {
            // Serves both as the retry flag and as the lock that the waiting thread and the dialog
            // listeners share.
            final MutableBoolean isRetrying = new MutableBoolean(true);
            
            final AlertDialog.Builder connDialog = new AlertDialog.Builder(callback.mActivity);
            connDialog.setTitle("Network not available");
            connDialog.setMessage("An internet connection is not currently available.");
            connDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Wakes the waiting thread with the flag still true, so it checks the network
                    // again and shows the dialog again if still offline.
                    synchronized (isRetrying) {
                        isRetrying.notify();
                    }
                }
            });
            connDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    synchronized (isRetrying) {
                        // Clearing the flag before notifying makes the loop end, and it reports
                        // failure unless the network has come back.
                        isRetrying.value = false;
                        isRetrying.notify();
                    }
                }
            });
            // Back or a tap outside the dialog counts as Cancel.
            connDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    synchronized (isRetrying) {
                        isRetrying.value = false;
                        isRetrying.notify();
                    }
                }
            });
                
            new Thread() {
                @Override
                public void run() {
                    while (!isConnected.value && isRetrying.value) {
                        callback.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connDialog.show();
                            }
                        });
                        
                        // Blocks until Retry or Cancel is pressed or the dialog is dismissed, then
                        // checks connectivity again.
                        synchronized (isRetrying) {
                            try {
                                isRetrying.wait();
                            } catch (InterruptedException e) {
                                Log.w("junction", "Error waiting for retry lock", e);
                            }
                        }

                        isConnected.value = connMan.getActiveNetworkInfo() != null && connMan.getActiveNetworkInfo().isConnected();
                    }
                    
                    if (isConnected.value) {
                        callback.onConnectionSuccess();
                    }
                    else {
                        callback.onConnectionFailure();
                    }
                }
            }.start();
        }
        else {
            callback.onConnectionSuccess();
        }
    }
}
