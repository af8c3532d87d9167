/*
 * Downloads images by URL on a small pool of background workers, caches each file on disk, and can
 * decode it into a drawable. download adds a URL to a shared queue and starts a worker while fewer
 * than three exist. Workers take URLs from the front of that queue until cancelled, sleeping a
 * second whenever it is empty. Each worker reuses a cached file if one is present; otherwise it
 * fetches the whole body into memory and writes it through a temporary file. Every progress,
 * completion and failure report is posted to the handler, so the delegate runs on that handler's
 * thread.
 */
package com.galnodor.schlock.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galnodor.schlock.android.manager.Caching;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class ImageDownloader {

	private final Context context;

	/**
	 * Each posted callback reads this field when it runs, not when it is posted, so setting the
	 * delegate to null later silences reports that are already queued.
	 */
	private ImageDownloaderDelegate delegate;

	/**
	 * When false, a finished download is reported with a null drawable and the cached file is
	 * never decoded.
	 */
	private final boolean decode;

	private final Handler handler;

	/**
	 * Holds the URLs no worker has taken yet; it is also the lock that guards both itself and
	 * downloadThreads.
	 */
	private final List<String> downloads = new ArrayList<String>();

	/**
	 * Workers are removed only by cancel, so at most three exist between cancels, and they keep
	 * polling while idle.
	 */
	private final List<DownloadThread> downloadThreads = new ArrayList<DownloadThread>();

	protected Caching cache;

	public ImageDownloader(final Context context,
			final ImageDownloaderDelegate delegate, final Handler handler,
			final Caching cache) {
		this.context = context;
		this.delegate = delegate;
		this.handler = handler;
		this.cache = cache;
		this.decode = true;
	}

	public ImageDownloader(final Context context,
			final ImageDownloaderDelegate delegate, final Handler handler,
			final Caching cache, final boolean decode) {
		this.context = context;
		this.delegate = delegate;
		this.handler = handler;
		this.cache = cache;
		this.decode = decode;
	}

	public void setDelegate(final ImageDownloaderDelegate delegate) {
		this.delegate = delegate;
	}

	public void download(final String url) {
		synchronized (downloads) {
			downloads.add(url);
			// Duplicates are not filtered, so adding the same URL twice queues it twice.
			if (downloadThreads.size() < 3) {
				downloadThreads.add(new DownloadThread().go());
			}
		}
	}

	/**
	 * Stops every worker at its next running check and drops them and the URLs not yet taken, so
	 * later downloads start new workers.
	 */
	public void cancel() {
		synchronized (downloads) {
			for (final DownloadThread thread : downloadThreads) {
				thread.cancel();
			}
			downloadThreads.clear();
			downloads.clear();
		}
	}

	public Context getContext() {
		return context;
	}

	public final class DownloadThread extends Thread {
		private boolean running = false;

		/**
		 * Starts the thread only on the first call and returns it, so a worker can be created,
		 * started and stored in one expression.
		 */
		public DownloadThread go() {
			if (!this.running) {
				this.running = true;
				super.start();
			}
			return this;
		}

		/**
		 * Only clears the flag; the worker stops at its next check, which may come after a
		 * blocking read or the one-second sleep.
		 */
		public void cancel() {
			this.running = false;
		}

		@Override
		public void run() {
			while (this.running) {
				String next = null;
				synchronized (ImageDownloader.this.downloads) {
					if (ImageDownloader.this.downloads.size() > 0) {
						next = ImageDownloader.this.downloads.remove(0);
					}
				}

				final String currentDownload = next;
				if (next == null) {
					try {
						Thread.sleep(1000);
					} catch (final InterruptedException ignore) {
					}
					continue;
				}

				final String downloadUrl = HttpUtil.buildUrl(next, HttpUtil
						.buildPairs(ImageDownloader.this.context, null));

				final URL url;
				try {
					url = new URL(downloadUrl);
				} catch (final MalformedURLException e) {
					ImageDownloader.this.handler.post(new Runnable() {
						@Override
						public void run() {
							if (ImageDownloader.this.delegate != null)
								ImageDownloader.this.delegate
										.downloadFailed(currentDownload,
												"The image URL is invalid: "
														+ currentDownload);
						}
					});

					continue;
				}

				try {
					// The cache name joins the last two path segments of the queued URL, not the
					// one with added parameters, so ".../2005/strip1.png" becomes
					// "2005-strip1.png".
					final String[] parts = currentDownload.split("/");
					final String fileName = parts[parts.length - 2] + "-"
							+ parts[parts.length - 1];

					final String targetPath = ImageDownloader.this.cache
							.getCachePath(ImageDownloader.this.context,
									fileName, "strips");
					if (targetPath == null) {
						ImageDownloader.this.handler.post(new Runnable() {
							@Override
							public void run() {
								if (ImageDownloader.this.delegate != null)
									ImageDownloader.this.delegate
											.downloadFailed(currentDownload,
													"The SD card is unavailable.");
							}
						});

						continue;
					}

					final File f = new File(targetPath);
					// An existing cache file is reused without contacting the server.
					if (!f.exists()) {
						// The body goes to a ".part" file first and is renamed at the end, so a
						// half-written file never sits at the final path.
						final String downloadPath = targetPath + ".part";
						File downFile = new File(downloadPath);
						if (downFile.exists()) {
							// File is partial. Remove it and start over.
							downFile.delete();
						}

						final HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setDoInput(true);
						conn.connect();

						final int response = conn.getResponseCode();
						if (response != HttpURLConnection.HTTP_OK) {
							ImageDownloader.this.handler.post(new Runnable() {
								@Override
								public void run() {
									if (ImageDownloader.this.delegate != null)
										ImageDownloader.this.delegate
												.downloadFailed(
														currentDownload,
														"The server returned code "
																+ response
																+ " for image "
																+ currentDownload);
								}
							});

							conn.disconnect();
							continue;
						}

						// This is -1 when the server sends no length, and that value is passed on
						// to the delegate unchanged.
						final int length = conn.getContentLength();
						ImageDownloader.this.handler.post(new Runnable() {
							@Override
							public void run() {
								if (ImageDownloader.this.delegate != null) {
									ImageDownloader.this.delegate
											.downloadStarted(currentDownload,
													length);
								}
							}
						});

						final InputStream is = conn.getInputStream();
						final BufferedInputStream bis = new BufferedInputStream(
								is);

						// Holds the whole body in memory; 50 is only the starting capacity, and
						// the buffer grows as chunks are appended.
						final ByteArrayBuffer baf = new ByteArrayBuffer(50);

						int read;
						final byte[] buffer = new byte[4096];
						while ((read = bis.read(buffer)) != -1 && this.running) {
							baf.append(buffer, 0, read);

							// The posted callback reads the buffer length when it runs, so the
							// count it reports may already include later chunks.
							ImageDownloader.this.handler.post(new Runnable() {
								@Override
								public void run() {
									if (ImageDownloader.this.delegate != null)
										ImageDownloader.this.delegate
												.downloadProgress(
														currentDownload, baf
																.length(),
														length);
								}
							});
						}

						if (this.running) {
							// Only save the file if we haven't been canceled:
							downFile.createNewFile();
							FileOutputStream fos = new FileOutputStream(downFile);
							try {
								fos.write(baf.toByteArray());
							} finally {
								fos.close();
							}
							downFile.renameTo(f);
						}

						bis.close();
						is.close();
					}

					// Without decoding, completion is reported with a null drawable and no bitmap
					// is built.
					if (!ImageDownloader.this.decode) {
						ImageDownloader.this.handler.post(new Runnable() {
							@Override
							public void run() {
								if (ImageDownloader.this.delegate != null)
									ImageDownloader.this.delegate.downloadComplete(
											currentDownload, null);
							}
						});
						continue;
					}

					if (this.running) {
						final Bitmap image = BitmapFactory
								.decodeFile(targetPath);
						// A file that BitmapFactory cannot decode is reported through the same IO
						// failure path.
						if (image == null) {
							throw new IOException();
						}

						// Marks the bitmap as the baseline density, so it is scaled relative to that.
						image.setDensity(DisplayMetrics.DENSITY_DEFAULT);

						final BitmapDrawable drawable = new BitmapDrawable(
								image);

						ImageDownloader.this.handler.post(new Runnable() {
							@Override
							public void run() {
								if (ImageDownloader.this.delegate != null)
									ImageDownloader.this.delegate
											.downloadComplete(currentDownload,
													drawable);
							}
						});
					}
				} catch (final IOException e) {
					// Any IO error, including a failed decode, is logged and reported, and then
					// the worker moves on to the next URL.
					Log.e("Schlock", "Error downloading strip image", e);

					ImageDownloader.this.handler.post(new Runnable() {
						@Override
						public void run() {
							if (ImageDownloader.this.delegate != null)
								ImageDownloader.this.delegate.downloadFailed(
										currentDownload,
										"IO Error downloading image: "
												+ currentDownload);
						}
					});
				}

			}
		}
	}
}
