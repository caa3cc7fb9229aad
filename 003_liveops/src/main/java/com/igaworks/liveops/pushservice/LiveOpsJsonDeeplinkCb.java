package com.igaworks.liveops.pushservice;

/**
 * Callback that receives a push payload as a JSON string.
 */
public interface LiveOpsJsonDeeplinkCb {
    //Pass json to Unity
    void onPushReceived(String json);
}
