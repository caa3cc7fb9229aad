/*
 * Callback interface whose single method receives one boolean flag, isRegisterGCM.
 */
package com.igaworks.liveops.pushservice;

public interface LiveOpsGCMPushEnableEventListener {
	public void onEnableService(boolean isRegisterGCM);
}
