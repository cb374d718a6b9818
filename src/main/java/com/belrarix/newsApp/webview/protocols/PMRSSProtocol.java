/*
 * Serves "pmrss" URIs requested by a WebView from local image files, downloading and caching an
 * image when its file is missing. buildUriForImage turns a remote image URL into such a URI,
 * naming the file by the URL's hash code and carrying the encoded URL in the "remote" query
 * parameter. resolve maps the URI's path under an images folder in the app's storage directory,
 * refuses paths that leave that folder, and streams the file back with a MIME type taken from the
 * URI. When any step fails, resolve returns null.
 */
package com.belrarix.newsApp.webview.protocols;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.belrarix.newsApp.newsApp;
import com.belrarix.newsApp.utils.BitmapUtils;
import com.belrarix.newsApp.utils.URLUtils;
import com.belrarix.newsApp.utils.Utils;
import com.belrarix.webhybridlib.protocols.Protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.List;

public class PMRSSProtocol implements Protocol {

	private static final String REMOTE_PARAM = "remote";
	private static final String URI_IMAGES = "images";

	private static final String PROTOCOL_PMRSS_URL = "pmrss";

	@Override
	public boolean canResolve(String protocol) {
		// This is a prefix match, so any scheme starting with "pmrss" is accepted.
		return protocol.startsWith(PROTOCOL_PMRSS_URL);
	}

	@Override
	public WebResourceResponse resolve(Uri uri) {
		WebResourceResponse webResourceResponse = null;

		List<String> pathSegments = uri.getPathSegments();
		
		// A URI with no path segments gets no response.
		if(pathSegments.size()>0) {
			String finalPath = getFinalPath(uri);
			if(finalPath != null) {
				String mimeType = URLUtils.getMimeType(uri.toString());
				try {
					InputStream inputStream = new FileInputStream(finalPath);
					webResourceResponse = new WebResourceResponse(
							mimeType,
							"",
							inputStream);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		return webResourceResponse;
	}

	private String getFinalPath(Uri uri) {
		String path = "";
		
		String mBaseDir = Utils.getExternalAppPath();
		// fall back to internal storage when external storage is not available
		if(mBaseDir == null){
			mBaseDir = newsApp.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + File.separator;
		}
		
		List<String> pathSegments = uri.getPathSegments();
		for(String pathSegment:pathSegments) {
			// For a URI built by buildUriForImage, the host is "images" and the single segment is
			// the hash, so the path becomes "images/<hash>".
			path += URI_IMAGES + "/" + pathSegment;
		}
		path = mBaseDir + path;
		
		File file = new File(path);
		// Canonical paths resolve dot segments and links, so a path that ends up outside the
		// images folder is refused.
		if (!isInsideFolder(file, new File(mBaseDir + URI_IMAGES))) {
			return null;
		}
		// if the file doesn't exits for any reason download it and save it
		if (file.exists() == false) {
			Bitmap downloadBitmap = null;
			try {
				downloadBitmap = downloadBitmap(uri.getQueryParameter(REMOTE_PARAM));
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(downloadBitmap == null) {
				path = null;
			} else {
				try {
					// If saving fails, the path is still returned, but opening the absent file
					// then fails in resolve and yields no response.
					saveBitmapToFile(file, downloadBitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return path;
	}

	private static boolean isInsideFolder(File file, File folder) {
		try {
			String base = folder.getCanonicalPath();
			// Appending the separator keeps a sibling such as "images2" from matching "images"; an
			// IOException counts as outside.
			return file.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	protected void saveBitmapToFile(File file, Bitmap downloadBitmap) throws FileNotFoundException {
		BitmapUtils.saveBitmapToFile(file, downloadBitmap);
	}

	@SuppressWarnings("unused")
	protected Bitmap downloadBitmap(String remote) throws IOException {
		Bitmap bitmap =null;
		Log.i("ILM", "ILM Url downloaded: "+remote);
		try {
			bitmap = BitmapUtils.downloadBitmap(remote);
		} catch (IllegalStateException e) {
			bitmap = null;
			e.printStackTrace();
		}
		
		return bitmap;
	}


	public static final String buildUriForImage(String remoteImage) {
		String result = null;
		try {
			result = MessageFormat
				    .format("{0}{1}{2}{3}",
				    		PROTOCOL_PMRSS_URL + "://" + URI_IMAGES + "/" + remoteImage.hashCode(),
				    		"?",
				    		REMOTE_PARAM,
				    		"=" + 
				    		URLEncoder.encode(remoteImage, "utf-8")
				    		);

		} catch (UnsupportedEncodingException e) {
			result = null;
			e.printStackTrace();
		}
		
		return result;
	}

}
