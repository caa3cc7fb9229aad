// Stand-in for the core framework's JsonHttpsUrlConnectionThread: a thread that POSTs a JSON body with
// HttpURLConnection (so plain http on loopback works too) and hands the response body to the
// listener, or null when the request fails.
package com.igaworks.net;

import android.content.Context;
import android.util.Log;

import com.igaworks.interfaces.HttpCallbackListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class JsonHttpsUrlConnectionThread extends Thread {

	private final String url;
	private final String body;
	private final HttpCallbackListener listener;

	/**
	 * The library passes 1, false, false for requestType and the two flags; they change nothing
	 * here.
	 */
	public JsonHttpsUrlConnectionThread(Context context, int requestType, String url, String body, HttpCallbackListener listener, boolean flag1, boolean flag2) {
		this.url = url;
		this.body = body;
		this.listener = listener;
	}

	@Override
	public void run() {
		String result = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();

			InputStream in = conn.getInputStream();
			result = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			in.close();
		} catch (Exception e) {
			Log.e("IGAW_QA", "JsonHttpsUrlConnectionThread Error: " + e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		listener.callback(result);
	}
}
