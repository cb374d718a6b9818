/*
 * Copies a tree out of the APK's assets into a directory on disk. copyAssetFileOrDir walks the
 * tree depth first: it lists each path, creates the matching folder and recurses, and hands every
 * leaf to copyAssetFile, which streams the bytes with Utils.CopyStream. Errors are logged per
 * entry and never thrown, so one bad asset does not stop the copy.
 */
package com.belrarix.newsApp.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the app. Not commons-io's IOUtils, which ConfigManager and AdWebView use.
 */
public class IOUtils {

	private static final String LOG_TAG = "newsApp_IOUtils";

	/**
	 * Copies the asset file or folder assetPath, with everything under it, to destDir/assetPath.
	 * Existing files are overwritten. For example ("webapp", filesDir) gives
	 * filesDir/webapp/templates/news_detail.mustache. A file that fails to copy is logged and
	 * the rest are still copied.
	 */
	public static void copyAssetFileOrDir(Context context, String assetPath, String destDir) {
		AssetManager assets = context.getAssets();
		String[] children;
		try {
			// A failure to list even the top path ends the whole copy, since nothing below it can
			// be reached.
			children = assets.list(assetPath);
		} catch (IOException e) {
			Log.e(LOG_TAG, "No se puede leer el asset " + assetPath, e);
			return;
		}

		// AssetManager.list gives no entries for a file.
		if (children == null || children.length == 0) {
			copyAssetFile(assets, assetPath, destDir);
		} else {
			// The folder is created before the recursion, so children always land in an existing
			// directory.
			new File(destDir, assetPath).mkdirs();
			for (String child : children) {
				// Asset paths always use "/", whatever the platform separator is.
				copyAssetFileOrDir(context, assetPath + "/" + child, destDir);
			}
		}
	}

	private static void copyAssetFile(AssetManager assets, String assetPath, String destDir) {
		File dest = new File(destDir, assetPath);
		// Creates the parent here too, because a single-file call never passes through the folder
		// branch.
		dest.getParentFile().mkdirs();

		InputStream in = null;
		OutputStream out = null;
		try {
			in = assets.open(assetPath);
			// FileOutputStream truncates an existing file, which is how existing copies get
			// overwritten.
			out = new FileOutputStream(dest);
			Utils.CopyStream(in, out);
		} catch (IOException e) {
			Log.e(LOG_TAG, "No se puede copiar el asset " + assetPath, e);
		} finally {
			// Both streams are closed even when open failed; closeQuietly takes null and ignores
			// close errors.
			org.apache.commons.io.IOUtils.closeQuietly(in);
			org.apache.commons.io.IOUtils.closeQuietly(out);
		}
	}

	/**
	 * True when path names an existing file or folder; false for null.
	 */
	public static boolean existFile(String path) {
		return path != null && new File(path).exists();
	}
}
