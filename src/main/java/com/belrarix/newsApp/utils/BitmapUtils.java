/*
 * Static bitmap helpers that share no state: tiling a drawable as a view background, cropping to a
 * centred square, downloading and decoding an image over HTTP, and writing a bitmap to a file as
 * PNG.
 */
package com.belrarix.newsApp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import com.belrarix.newsApp.utils.ViewCompat;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class BitmapUtils {
	
	@SuppressWarnings("deprecation")
	public static void setRepeatedBackground(View view, Drawable bgDrawable) {
		// The cast throws ClassCastException for any drawable that is not a BitmapDrawable.
		setRepeatedBackground(view, (BitmapDrawable) bgDrawable);
	}
	
	public static void setRepeatedBackground(View view, BitmapDrawable bgDrawable) {
		bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bgDrawable.setAntiAlias(true);
		ViewCompat.setBackground(view, bgDrawable);
	}
	

	/**
	 * The square's side is the shorter dimension, and the longer one is trimmed equally at both
	 * ends; a 400x300 source gives x = 200 - 150 = 50 and a 300x300 result.
	 */
	public static Bitmap cropBitmap(Bitmap srcBmp) {
        Bitmap dstBmp;
        if (srcBmp.getWidth() >= srcBmp.getHeight())
            dstBmp = Bitmap.createBitmap(
                    srcBmp, 
                    srcBmp.getWidth() / 2 - srcBmp.getHeight() / 2,
                    0,
                    srcBmp.getHeight(), 
                    srcBmp.getHeight()
                    );
        else
            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    0,
                    srcBmp.getHeight() / 2 - srcBmp.getWidth() / 2,
                    srcBmp.getWidth(),
                    srcBmp.getWidth()
                    );
        return dstBmp;
    }

	public static Bitmap downloadBitmap(String url) throws IOException {
		final int CONNECTION_TIMEOUT = 1500;//1.5seg
		final int SO_TIMEOUT = 2500;//2.5seg
		
		HttpParams httpParameters = new BasicHttpParams();
		// Each call builds a new client that waits 1.5 s to connect and 2.5 s between reads before
		// failing with an IOException.
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
		
		final HttpUriRequest request = new HttpGet(url);
		final HttpClient httpClient = new DefaultHttpClient(httpParameters);
		final HttpResponse response = httpClient.execute(request);

		final StatusLine statusLine = response.getStatusLine();
		final int statusCode = statusLine.getStatusCode();
		// Any status other than 200 becomes an IOException carrying the code and the reason
		// phrase.
		if (statusCode != HttpStatus.SC_OK) {
			throw new IOException("Download failed, HTTP response code " + statusCode + " - " + statusLine.getReasonPhrase());
		}

		final HttpEntity entity = response.getEntity();
		final byte[] bytes = EntityUtils.toByteArray(entity);
		// The whole body is buffered in memory, and decodeByteArray returns null rather than
		// throwing when the bytes are not a decodable image.
		final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return bitmap;
	}

	public static void saveBitmapToFile(File file, Bitmap bmp) throws FileNotFoundException {
		// A missing directory or unwritable path throws FileNotFoundException here, before there
		// is a stream to close; PNG is lossless, so the quality 100 has no effect.
		OutputStream os = new FileOutputStream(file);
		try {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		} finally {
			try {
				// Errors from close are swallowed, so only the open can fail the call.
				os.close();
			} catch (IOException e) { }
		}
	}
}
