package com.igaworks.liveops.livepopup;

/**
 * Called on the main thread with the campaign's deep-link JSON when a popup with a JSON deep link
 * is clicked.
 */
public interface LiveOpsDeepLinkEventListener {
	/**
	 * The JSON arrives as a string; the implementer parses it.
	 */
	void onReceiveDeeplinkData(String deepLinkJson);
}
