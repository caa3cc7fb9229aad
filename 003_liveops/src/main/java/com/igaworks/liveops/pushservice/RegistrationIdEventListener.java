package com.igaworks.liveops.pushservice;

/**
 * Called on the main thread with the GCM registration id once it is received.
 */
public interface RegistrationIdEventListener {
	/**
	 * Runs on the main thread, so implementations must not block.
	 */
	void onReceiveRegistrationId(String registrationId);
}
