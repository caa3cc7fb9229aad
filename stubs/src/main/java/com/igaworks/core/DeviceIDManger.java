// Stand-in for the core framework's DeviceIDManger (spelled so): the device ids. The advertising id
// is the install's id kept by CoreIDDAO; the puid is its AESGetPuid encoding.
package com.igaworks.core;

import android.content.Context;
import android.util.Log;

import com.igaworks.dao.CoreIDDAO;

public class DeviceIDManger {

	private static DeviceIDManger instance;

	private DeviceIDManger() {}

	public static synchronized DeviceIDManger getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceIDManger();
		}
		return instance;
	}

	/**
	 * Never null: "" when the encoding fails.
	 */
	public String getAESPuid(Context context) {
		try {
			return AESGetPuid.encrypt(CoreIDDAO.getInstance().getGoogleAdId(context));
		} catch (Exception e) {
			Log.e("IGAW_QA", "getAESPuid Error: " + e.getMessage());
			return "";
		}
	}

	/**
	 * The id is read from local storage, so the listener is called at once, on the caller's thread.
	 */
	public void getAndroidADID(Context context, AdvertisingIdClient.ADIDCallbackListener listener) {
		listener.onResult(new AdvertisingIdClient.AdInfo(CoreIDDAO.getInstance().getGoogleAdId(context)));
	}
}
