// Stand-in for the core framework's RequestParameter: the app's tracking parameters. The app key
// comes from the manifest meta-data "adbrix_app_key", else "igaworks_app_key".
package com.igaworks.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class RequestParameter {

	private static RequestParameter instance;

	private final String appkey;

	private RequestParameter(Context context) {
		String key = "";
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null) {
				if (metaData.containsKey("adbrix_app_key")) {
					key = String.valueOf(metaData.get("adbrix_app_key"));
				} else if (metaData.containsKey("igaworks_app_key")) {
					key = String.valueOf(metaData.get("igaworks_app_key"));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("IGAW_QA", "RequestParameter Error: " + e.getMessage());
		}
		appkey = key;
	}

	public static synchronized RequestParameter getATRequestParameter(Context context) {
		if (instance == null) {
			instance = new RequestParameter(context);
		}
		return instance;
	}

	/**
	 * "" when the manifest has neither meta-data tag.
	 */
	public String getAppkey() {
		return appkey;
	}

	/**
	 * No tracking server assigns a user number here, so it is always 0.
	 */
	public long getADBrixUserNo() {
		return 0;
	}
}
