/*
 * Sends one JSON POST per started thread. run writes the body as UTF-8 and reads the reply only on
 * a 2xx status. It then makes exactly one callback, carrying either the body or an error, never
 * both. readBody is shared with the form-posting thread.
 */
package com.igaworks.liveops.net;

import android.content.Context;
import android.os.Handler;

import com.igaworks.liveops.core.LiveOpsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a JSON body to a backend URL and hands the response body to the listener, or on failure a
 * LiveOpsException with a message. The callback runs on the main looper unless
 * callbackOnMainThread is false, in which case it runs on this thread.
 */
public class JsonHttpsUrlConnectionForLiveOps extends Thread {

	/**
	 * Applies to connecting and to reading, so a stalled server ends in an exception and an error
	 * callback instead of an open-ended wait.
	 */
	private static final int TIMEOUT_MS = 10000;

	private final Context context;
	private final String url;
	private final String jsonBody;
	private final ILiveOpsHTTPSCallback listener;
	private final boolean callbackOnMainThread;

	public JsonHttpsUrlConnectionForLiveOps(Context context, String url, String jsonBody, ILiveOpsHTTPSCallback listener) {
		this(context, url, jsonBody, listener, true);
	}

	public JsonHttpsUrlConnectionForLiveOps(Context context, String url, String jsonBody, ILiveOpsHTTPSCallback listener, boolean callbackOnMainThread) {
		this.context = context;
		this.url = url;
		this.jsonBody = jsonBody;
		this.listener = listener;
		this.callbackOnMainThread = callbackOnMainThread;
	}

	@Override
	public void run() {
		String response = null;
		LiveOpsException error = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

			OutputStream out = conn.getOutputStream();
			out.write(jsonBody.getBytes("UTF-8"));
			out.close();

			int status = conn.getResponseCode();
			// Any other status, for example 500, is reported with its code and the body is not
			// read, so the response stays null.
			if (status >= 200 && status < 300) {
				response = readBody(conn.getInputStream());
			} else {
				error = new LiveOpsException("Request to " + url + " failed with HTTP status " + status);
			}
		} catch (Exception e) {
			// Covers bad URLs, timeouts and failed reads alike; if reading a 2xx body fails, the
			// response stays null and only this error is passed on.
			error = new LiveOpsException("Request to " + url + " failed: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// Final copies so that the posted Runnable can capture them.
		final String _response = response;
		final LiveOpsException _error = error;
		if (callbackOnMainThread) {
			new Handler(context.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.callback(_response, _error);
				}
			});
		} else {
			listener.callback(_response, _error);
		}
	}

	/**
	 * Also used by HttpsUrlConnectionThreadForLiveOps.
	 */
	static String readBody(InputStream in) throws IOException {
		// All bytes are collected first and decoded as UTF-8 once at the end, so a multi-byte
		// character split across two 4096-byte reads is still decoded correctly.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			body.write(buffer, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}
}
