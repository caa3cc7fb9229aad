/*
 * Bridges push JSON payloads to a Unity-side listener. The constructor posts one task to the
 * activity's UI thread. That task registers a callback with LiveOpsPushService that forwards each
 * payload to the listener, and then flushes any payload that PushServiceImpl cached before a
 * listener existed. The cached value is cleared after it is delivered, so it goes out only once.
 */
package com.igaworks.liveops.unity;

import android.app.Activity;
import android.util.Log;

import com.igaworks.liveops.pushservice.LiveOpsJsonDeeplinkCb;
import com.igaworks.liveops.pushservice.LiveOpsPushService;
import com.igaworks.liveops.pushservice.PushServiceImpl;
import com.igaworks.liveops.utils.LiveOpsLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class IgawLiveOpsPushJsonEventManager {
	
	private Activity activity;
	private IgawLiveOpsPushJsonUnityEventListener listener;

    public IgawLiveOpsPushJsonEventManager(Activity activity,
            IgawLiveOpsPushJsonUnityEventListener listener) {
        super();
        this.activity = activity;
        this.listener = listener;
        
        // Both fields must be assigned before this call, because the posted runnable reads
        // activity and listener when it later runs.
        setLiveOpsPushJsonEventListener();
    }
    
    private void setLiveOpsPushJsonEventListener(){
        
        activity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // Unity 측으로 푸시 메세지 json payload 전달을 위해 Listener 설정
                LiveOpsPushService.setLiveOpsJsonDeeplinkPayloadForUnity(new LiveOpsJsonDeeplinkCb() {
                    
                    @Override
                    public void onPushReceived(String json) {
                        Log.d("Unity", "call onPushJsonPayloadReceived");
                        listener.onPushReceived(json);
                    }
                });
                
                // 최초 앱 실행 시 push message json payload가 캐싱되었을 경우 값 전달
                if(PushServiceImpl.jsonPayload !=null && PushServiceImpl.jsonPayload.equals("") ==false){
                    JSONObject cachedJson;
                    try {
                        // Parsing and re-serializing checks that the cache is valid JSON. If
                        // parsing fails, the exception is swallowed and the cache is neither
                        // delivered nor cleared.
                        cachedJson = new JSONObject(PushServiceImpl.jsonPayload);
                        LiveOpsLogger.logging(activity, "LiveOps", "Send push message json payload cache to Unity >> " + PushServiceImpl.jsonPayload, Log.DEBUG, true);
                        PushServiceImpl.mLiveOpsJsonDeeplinkPayloadForUnity.onPushReceived(cachedJson.toString());
                        PushServiceImpl.jsonPayload = null;
                    } catch (JSONException e) {}
                }
            }
        });       
    }
}
