package com.igaworks.liveops.livepopup;

/**
 * Called on the main thread when requestPopupResource ends; isSuccess says whether popup
 * resources are stored on the device.
 */
public interface LiveOpsPopupResourceEventListener {
	/**
	 * The example waits for true before calling showPopUp.
	 */
	void onReceiveResource(boolean isSuccess);
}
