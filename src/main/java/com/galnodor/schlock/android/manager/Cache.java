/*
 * Stores text for a URL as a file under one cache directory, reads it back, and measures or
 * empties that directory. getCacheLocation picks the directory on every call: a fixed folder on
 * external storage when that is mounted, otherwise the app's internal cache directory.
 * getCachePath turns a URL into a file path inside an optional sub-directory. cacheStringForURL
 * and getCachedStringForURL both go through it with the "xml" sub-directory. Both do nothing
 * unless external storage is mounted at the time of the call.
 */
package com.galnodor.schlock.android.manager;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Cache implements Caching {
	
	/**
	 * MessageManager passes this name to the package manager to look up the installed version.
	 */
	public static final String PACKAGE_NAME = "com.galnodor.schlock.android";
	
	public static void clearCache (Context context) {
		clearDir(getCacheLocation(context));
	}
	
	/**
	 * Works depth-first. A plain file, or a directory that lists nothing, is deleted. A directory
	 * with entries has its contents cleared but is itself kept on this pass.
	 */
	private static void clearDir(File dir) {
		
		if (dir.exists()) {
			if (dir.isFile() || dir.listFiles() == null || dir.listFiles().length == 0) {
				dir.delete();
			} else {
				for (File file : dir.listFiles()) {
					if (file.isDirectory()) {
						clearDir(file);
					} else {
						file.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Total bytes of every file beneath the cache location, or 0 when it does not exist.
	 */
	public static long getCacheSize (Context context) {
		
		return getDirSize(getCacheLocation(context));
	}
	
	/**
	 * Directories add nothing themselves, only the lengths of the files inside them, so an empty
	 * or unlistable directory counts as 0.
	 */
	private static long getDirSize(File dir) {
		long size = 0;
		
		if (dir.exists()) {
			if (dir.isFile()) {
				size = dir.length();
			} else if (dir.listFiles() != null && dir.listFiles().length != 0) {
				for (File file : dir.listFiles()) {
					if (file.isDirectory()) {
						size += getDirSize(file);
					} else {
						size += file.length();
					}
				}
			}
		}
		
		return size;
	}
	
	/**
	 * Returns null when the cache directory or the sub-directory can't be made. Each character
	 * outside A-Z, a-z and 0-9 becomes '-', so URLs that differ only in such characters share one
	 * file. For example, with the external folder, prefix "xml" and URL "schlock42", the result is
	 * "/sdcard/Schlock/xml/schlock42".
	 */
	@Override
	public String getCachePath (Context context, String url, String prefix) {
		String endPathStr = null;
		File cacheDir = getCacheLocation(context);
		
		if (!cacheDir.exists() && !cacheDir.mkdirs()) {
			Log.w("Schlock", "Can't create cache directory");
			
		} else {			
			String tidiedUrl = url.replaceAll("[^A-Za-z0-9]", "-");
			String cacheStr = cacheDir.getAbsolutePath() + "/";
			
			if (prefix != null) {
				cacheStr = cacheStr + prefix + "/";
			}
			
			File endPath = new File (cacheStr);
			
			if (!endPath.exists() && !endPath.mkdirs()) {
				Log.w("Schlock", "Can't create cache sub-directory: " + cacheStr);
				
			} else {				
				endPathStr = cacheStr + tidiedUrl;
			}
		}
		
		return endPathStr;
	}
	
	/**
	 * Any old file is removed first, so the new value replaces it whole rather than being
	 * appended.
	 */
	@Override
	public void cacheStringForURL (Context context, String url, String value) {
		
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			String cachePath = getCachePath (context, url, "xml");
			if (cachePath == null) {
				return;
			}
			
			try {
				File file = new File(cachePath);
				
				if (file.exists()) {
					file.delete();
				}
				
				file.createNewFile();
				
				FileWriter writer = new FileWriter(file);
				
				try {
					writer.write(value);
					writer.flush();
				} finally {
				    writer.close();
				}
				
			} catch (IOException e) {
				Log.w("Schlock", "Can't create cache file: " + cachePath);
				// A partly written file would be read back as the whole answer.
				new File(cachePath).delete();
			}
		}
	}
	
	/**
	 * Returns null when storage is not mounted, no path can be made, no file exists or reading
	 * fails. readLine drops line breaks, so a stored "a\nb" comes back as "ab".
	 */
	@Override
	public String getCachedStringForURL (Context context, String url) {
		
		String line;
		String value = null;
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			String cachePath = getCachePath (context, url, "xml");
			if (cachePath == null) {
				return value;
			}
			
			try {
				File file = new File(cachePath);
				
				if (file.exists()) {
					FileReader fr = new FileReader(file);
					BufferedReader reader = new BufferedReader(fr);
					StringBuilder buffer = new StringBuilder();
					
					try {
						while ((line = reader.readLine()) != null) {
							buffer.append(line);
						}
					} finally {
						reader.close();
						fr.close();
					}
					
					value = buffer.toString();
				}
				
			} catch (IOException e) {
				Log.w("Schlock", "Can't read cached file: " + cachePath);
			}
		}
		
		return value;
	}
	
	/**
	 * Chosen afresh on each call, so the same URL can map to different folders as storage is
	 * mounted or removed.
	 */
	private static File getCacheLocation (Context context) {
		File cacheDir;
		
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			cacheDir = new File("/sdcard/Schlock");
			cacheDir.mkdirs();
			
		} else {
			cacheDir = context.getCacheDir();
		}
		
		return cacheDir;
	}

}
