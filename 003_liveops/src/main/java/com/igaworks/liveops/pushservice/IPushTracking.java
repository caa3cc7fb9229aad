/*
 * Callback receiving a registration id and an acceptance value, both as strings.
 */
package com.igaworks.liveops.pushservice;

public interface IPushTracking {
	public void callback(String regID,
			String isAccepted);
}
