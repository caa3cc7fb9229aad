package com.igaworks.liveops.pushservice;

import org.json.JSONObject;

/**
 * Called on the main thread with the deep-link JSON of a tapped push that has no deep-link URL.
 */
public interface LiveOpsNotificationCallback {
	/**
	 * payload arrives already parsed as a JSONObject.
	 */
	void onPushReceived(JSONObject payload);
}
