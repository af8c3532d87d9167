/*
 * Receives one download's reports from ImageDownloader; the drawable in downloadComplete is null
 * when decoding is off.
 */
package com.galnodor.schlock.android.util;

import android.graphics.drawable.BitmapDrawable;

public interface ImageDownloaderDelegate {
    void downloadStarted(String url, int length);
    void downloadProgress(String url, int bytesDownloaded, int length);
    void downloadComplete(String url, BitmapDrawable drawable);
    void downloadFailed(String url, String message);
}
