/*
 * Callback that receives each push message's JSON payload as a string.
 */
package com.igaworks.liveops.unity;

public interface IgawLiveOpsPushJsonUnityEventListener {
    void onPushReceived(String jsonObj);
}
