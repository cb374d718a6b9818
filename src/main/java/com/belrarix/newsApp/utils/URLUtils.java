/*
 * URL helpers for media: picks the YouTube id out of a link using the configured pattern, takes
 * the file name from a URL's path, and guesses a MIME type from that name. getMimeType builds on
 * getFileFromURL, and anything it cannot place is treated as one of the app's own PNG files.
 */
package com.belrarix.newsApp.utils;

import android.net.Uri;

import com.belrarix.newsApp.ConfigManager;

import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class URLUtils {

	/**
	 * Type of the files that the app saves without an extension: BitmapUtils.saveBitmapToFile
	 * writes every downloaded image as PNG under the hash of its URL.
	 */
	private static final String MIME_TYPE_SAVED_IMAGE = "image/png";

	/**
	 * The YouTube video id of url: group 1 of the "regexUrl" of the "youtube" entry in the video
	 * settings (res/raw/video, or the downloaded config.json). Null when url is null, no pattern is
	 * configured or url is not a YouTube link.
	 */
	public static String getYoutubeId(String url) {
		if (url == null) {
			return null;
		}
		String regex = ConfigManager.getRegexUrlForName("youtube");
		if (regex == null) {
			return null;
		}

		String videoId = null;
		try {
			// find searches anywhere in url, so the pattern need not match the whole link.
			Matcher matcher = Pattern.compile(regex).matcher(url);
			// The groupCount check keeps a configured pattern without a capture group from
			// throwing; such a pattern yields null.
			if (matcher.find() && matcher.groupCount() >= 1) {
				videoId = matcher.group(1);
			}
		} catch (PatternSyntaxException e) {
			e.printStackTrace();
		}
		return videoId;
	}

	/**
	 * The last segment of the URL's path, without query or fragment: "http://host/v/clip.mp4?a=1"
	 * gives "clip.mp4". Null for null or for a URL without path ("http://host/").
	 */
	public static String getFileFromURL(String url) {
		if (url == null) {
			return null;
		}
		// Uri decodes percent escapes in the segment, so "my%20clip.mp4" comes back as "my
		// clip.mp4".
		return Uri.parse(url).getLastPathSegment();
	}

	/**
	 * MIME type of the file that url names, from the extension of its last path segment (the
	 * query is not looked at, so a pmrss:// URL's "remote" parameter does not count). A name
	 * without a known extension is one of the images the app saved itself, which are PNG.
	 * Null for null.
	 */
	public static String getMimeType(String url) {
		if (url == null) {
			return null;
		}
		String mimeType = null;
		String fileName = getFileFromURL(url);
		if (fileName != null && fileName.indexOf('.') >= 0) {
			// Lower-casing lets "Foto.JPG" give "image/jpeg"; an extension the lookup does not
			// know returns null and falls through to PNG.
			mimeType = URLConnection.guessContentTypeFromName(fileName.toLowerCase());
		}
		// A URL without path, a name without a dot and an unknown extension all end here with
		// "image/png".
		return mimeType != null ? mimeType : MIME_TYPE_SAVED_IMAGE;
	}
}
