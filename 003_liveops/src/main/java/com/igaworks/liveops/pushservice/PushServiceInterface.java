/*
 * The contract behind the LiveOpsPushService facade, which forwards to every method except
 * setTrackingInfo, getRegistrationId, getGcmSenderId and sendRegistrationIdToBackend. The
 * client-push setters schedule local notifications. Their eventId identifies the notification for
 * a later cancelClientPushEvent, and their alwaysIsShown flag decides whether the notification
 * appears while the app is in the foreground. The callback and listener setters register the
 * objects that receive notification, registration-ID and Unity deeplink events.
 */
package com.igaworks.liveops.pushservice;

import android.content.Context;
import android.content.Intent;

public interface PushServiceInterface {
    void setTrackingInfo(Context act, String  page, String category, long login_time, String referral, String id_3rdParty);

	
    void initialize(Context ctx);


    void initialize(Context ctx, String gcm_sender_ids);


    void resume(Context ctx);


    void enableService(Context ctx, boolean enabled, LiveOpsGCMPushEnableEventListener listener);
    

    String getRegistrationId(Context ctx);


    String getGcmSenderId();


    void sendRegistrationIdToBackend(Context ctx, String gcm_registration_id);


    void cancelClientPushEvent(Context ctx, int eventId);

    void setBigPictureClientPushEvent(Context ctx, long timeSec, String contentText, String bigContentText, String summaryText, String imageUrl, int eventId, boolean alwaysIsShown);

    void setBigTextClientPushEvent(Context ctx, long timeSec, String contentText, String bigContentText, String bigText, String summaryText, int eventId, boolean alwaysIsShown);

    void setNormalClientPushEvent(Context ctx, long timeSec, String message, int eventID, boolean alwaysIsShown);

    void onNewIntent(Context ctx, Intent intent);

    void setLiveOpsNotificationCallback(LiveOpsNotificationCallback cb);

    void setRegistrationIdEventListener(RegistrationIdEventListener listener);

    void setLiveOpsJsonDeeplinkPayloadForUnity(LiveOpsJsonDeeplinkCb cb);
}
