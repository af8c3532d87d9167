/*
 * Prefetches the images of strips near the current one so they are already cached on disk.
 * Construction looks up to two strips back and four ahead in the database and loads each one
 * through StripManager on its own thread. The image URLs of each loaded strip are queued on an
 * ImageDownloader with decoding off, so the images are only saved. The remaining callbacks only
 * log.
 */
package com.galnodor.schlock.android.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;

import com.galnodor.schlock.android.manager.Cache;
import com.galnodor.schlock.android.manager.StripManager;
import com.galnodor.schlock.android.manager.StripManagerDelegate;
import com.galnodor.schlock.android.model.Strip;
import com.galnodor.schlock.android.model.StripFull;
import com.galnodor.schlock.android.model.sqlite.DatabaseManager;

public class StripPreDownloader implements StripManagerDelegate, ImageDownloaderDelegate {

    /**
     * Created on the constructing thread, which therefore needs a Looper; both managers post their
     * callbacks through it.
     */
    private final Handler handler = new Handler();
    final StripManager stripManager;
    ImageDownloader downloader;

    public StripPreDownloader(Context context, final int currentStripUid) {
        final DatabaseManager database = DatabaseManager.getInstance(context);
        this.stripManager = new StripManager(context, this, handler,
                new Cache());
        // Decoding is off because the images are only cached and never shown here.
        this.downloader = new ImageDownloader(context, this, handler,
                new Cache(), false);

        // An unknown uid prefetches nothing, and each chain of neighbours stops at the first
        // missing one.
        final Strip currentStrip = database.getStripById(currentStripUid);
        if (currentStrip != null) {
            Strip s = database.getPreviousStrip(currentStrip);
            if (s != null) {
                launchDownload(s);
                s = database.getPreviousStrip(s);
                if (s != null) {
                    launchDownload(s);
                }
            }

            s = database.getNextStrip(currentStrip);
            if (s != null) {
                launchDownload(s);
                s = database.getNextStrip(s);
                if (s != null) {
                    launchDownload(s);
                    s = database.getNextStrip(s);
                    if (s != null) {
                        launchDownload(s);
                        s = database.getNextStrip(s);
                        if (s != null) {
                            launchDownload(s);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each strip gets a new thread, so up to six loads can run at once.
     */
    void launchDownload(final Strip strip) {
        new Thread() {
            @Override
            public void run() {
                stripManager.loadStrip(strip.uid);
            }
        }.start();
    }

    @Override
    public void downloadStarted(String url, int length) {
    }

    @Override
    public void downloadProgress(String url, int bytesDownloaded, int length) {
    }

    /**
     * The drawable is always null here because decoding is off.
     */
    @Override
    public void downloadComplete(String url, BitmapDrawable drawable) {
        Log.v("schlock", "predownloaded image: " + url);
    }

    @Override
    public void downloadFailed(String url, String message) {
        Log.v("schlock", "could not predownload image (" + url + "): "
                + message);
    }

    @Override
    public void stripLoaded(StripFull strip) {
        // Each URL joins the downloader's shared queue, which at most three workers drain.
        for (String newUrl : strip.getImageURLs()) {
            Log.v("schlock", "predownloading image: " + newUrl);
            this.downloader.download(newUrl);
        }
    }

    @Override
    public void stripLoadFailed(String message) {
        Log.v("schlock", "could not predownload strip: " + message);
    }
}
