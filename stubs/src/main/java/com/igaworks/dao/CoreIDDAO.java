// Stand-in for the core framework's CoreIDDAO: the advertising id of this install. There is no
// advertising service here, so the id is a random UUID made on first use and kept in
// SharedPreferences, the same for the life of the install.
package com.igaworks.dao;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class CoreIDDAO {

	private static final String PREF_NAME = "igaw_core_device_id";
	private static final String GOOGLE_AD_ID_KEY = "google_ad_id";

	private static final CoreIDDAO instance = new CoreIDDAO();

	private CoreIDDAO() {}

	public static CoreIDDAO getInstance() {
		return instance;
	}

	public synchronized String getGoogleAdId(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String adId = pref.getString(GOOGLE_AD_ID_KEY, null);
		if (adId == null) {
			adId = UUID.randomUUID().toString();
			pref.edit().putString(GOOGLE_AD_ID_KEY, adId).commit();
		}
		return adId;
	}
}
