package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GCM client: register() answers at once, without a
 * network, with a registration id made from the sender ids and a random id kept for the
 * install, so the same senders on the same install always get the same id.
 */
public class GoogleCloudMessaging {
	private static final String PREFS = "gcm_stand_in";
	private static final String KEY_INSTALL_ID = "installId";

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * This works on any thread. Play services' register throws IOException when called on the main
	 * thread.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String installId = prefs.getString(KEY_INSTALL_ID, null);
		if (installId == null) {
			installId = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_INSTALL_ID, installId).commit();
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest((String.join(",", senderIds) + "|" + installId).getBytes(StandardCharsets.UTF_8));
			StringBuilder regId = new StringBuilder();
			for (byte b : hash) {
				regId.append(String.format("%02x", b));
			}
			return regId.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
