// Stand-in for the core framework's CommonHelper: the network check and the Korea time.
package com.igaworks.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CommonHelper {

	/**
	 * True when the active network is connected.
	 */
	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The current Korea time as yyyyMMddHHmmss. This stand-in has no server clock, so it uses the
	 * device clock.
	 */
	public static String GetKSTServerTimeAsString(Context context) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		return sdf.format(new Date());
	}
}
