package com.igaworks.liveops.net;

import android.content.Context;

import com.igaworks.interfaces.HttpCallbackListener;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts params as a form and hands "302" (a redirect is reported, not followed) or the response
 * body to the listener, on this thread; on failure it hands null. The int and the two booleans are
 * taken as the callers pass them (1, false, false) and not used.
 */
public class HttpsUrlConnectionThreadForLiveOps extends Thread {

	private static final int TIMEOUT_MS = 10000;

	private final String url;
	private final HashMap<String, String> params;
	private final HttpCallbackListener listener;

	public HttpsUrlConnectionThreadForLiveOps(Context context, int requestType, String url, HashMap<String, String> params, HttpCallbackListener listener, boolean flag1, boolean flag2) {
		this.url = url;
		this.params = params;
		this.listener = listener;
	}

	@Override
	public void run() {
		String result = null;
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			// Entries go out in HashMap iteration order, which is unspecified. A null key or value
			// makes encode throw, and the listener then gets null.
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			// Needed so a 302 reaches the check below instead of being followed.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			// Only 302 is special-cased. Statuses of 400 and above make getInputStream throw, so
			// the listener gets null.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
				result = "302";
			} else {
				result = JsonHttpsUrlConnectionForLiveOps.readBody(conn.getInputStream());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Called outside the try, so an exception thrown by the listener escapes run.
		listener.callback(result);
	}
}
