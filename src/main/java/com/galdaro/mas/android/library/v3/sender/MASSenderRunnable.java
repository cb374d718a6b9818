/*
 * Posts one message to the events URL and reports the outcome to a listener, on whichever thread
 * runs it. run chooses between a log-only fake send and post, then calls exactly one of
 * onSendSucceded or onSendFailed. post turns every IOException and every status outside 2xx into
 * false, so the listener never sees an exception.
 */
package com.galdaro.mas.android.library.v3.sender;

import android.util.Log;

import com.galdaro.mas.android.library.v3.debugger.MASDebugger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one events message: an HTTP POST of the message as a UTF-8 text body to the service URL.
 * Any 2xx answer counts as sent. With fakeSend nothing goes over the network: the message is
 * logged and counts as sent.
 */
public class MASSenderRunnable implements Runnable {

	private static final String LOG_TAG = "MASSenderRunnable";
	/**
	 * In milliseconds and used for both the connect and the read timeout, so each is 15 s.
	 */
	private static final int TIMEOUT = 15000;

	public interface IMASSenderRunnable {
		void onSendSucceded();

		void onSendFailed();
	}

	private final String url;
	private final boolean fakeSend;
	private final String message;
	private final IMASSenderRunnable listener;

	private MASSenderRunnable(String url, boolean fakeSend, String message, IMASSenderRunnable listener) {
		this.url = url;
		this.fakeSend = fakeSend;
		this.message = message;
		this.listener = listener;
	}

	/**
	 * Makes the runnable for one message; the caller runs it.
	 */
	public static MASSenderRunnable newInstance(String url, boolean fakeSend, String message, IMASSenderRunnable listener) {
		return new MASSenderRunnable(url, fakeSend, message, listener);
	}

	@Override
	public void run() {
		boolean sent;
		if (fakeSend) {
			MASDebugger.logAlways("Fake send: " + message);
			sent = true;
		} else {
			sent = post();
		}
		if (sent) {
			listener.onSendSucceded();
		} else {
			listener.onSendFailed();
		}
	}

	private boolean post() {
		HttpURLConnection connection = null;
		try {
			// Encoding first gives the exact byte count that setFixedLengthStreamingMode needs
			// before any byte is written.
			byte[] body = message.getBytes("UTF-8");
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			// The request declares body.length as its length, so the stream must receive exactly
			// that many bytes.
			connection.setFixedLengthStreamingMode(body.length);

			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}

			// getResponseCode completes the exchange. For example, 204 counts as sent, while 404
			// or 500 count as failed.
			int code = connection.getResponseCode();
			if (code >= 200 && code < 300) {
				InputStream in = connection.getInputStream();
				in.close();
				return true;
			}
			Log.w(LOG_TAG, "Events server answered " + code);
			return false;
		} catch (IOException e) {
			Log.w(LOG_TAG, "Could not send event: " + e);
			return false;
		} finally {
			// Runs on every path, including an IOException thrown after openConnection.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
