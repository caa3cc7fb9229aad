/*
 * Static facade for the push service: each public call fetches the shared PushServiceInterface
 * from framework() and forwards its arguments unchanged. A static initializer creates the
 * PushServiceImpl and registers it with CommonFrameworkImpl as the "LiveOps" activity listener.
 * framework() also makes sure the shared IgawCommon.igawPubQueue executor is live before
 * returning.
 */
package com.igaworks.liveops.pushservice;

import android.content.Context;
import android.content.Intent;

import com.igaworks.IgawCommon;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.interfaces.CommonActivityListener;

import java.util.concurrent.Executors;

public class LiveOpsPushService {

    /**
     * One shared implementation for the whole process. It is created in the static block and
     * created again by framework() only if it has become null.
     */
    static PushServiceInterface impl;

    /**
     * Style codes that LiveOpsReceiver reads from the intent's "style" extra to pick the
     * notification layout.
     */
    public static final int NORMAL_STYLE = 0;
    public static final int BIG_TEXT_STYLE = 1;
    public static final int BIG_PICTURE_STYLE = 2;


    static{
        if(impl == null){
            impl = new PushServiceImpl();
        }

        // The cast means the implementation also receives activity lifecycle events under the
        // "LiveOps" key.
        CommonFrameworkImpl.addActivityListener("LiveOps", (CommonActivityListener)impl);
    }

    public static PushServiceInterface framework(){
        if(impl == null){
            impl = new PushServiceImpl();
        }

        // The single-thread queue is replaced whenever it is missing or shut down, so a caller
        // never gets an implementation backed by a dead executor.
        if(IgawCommon.igawPubQueue == null || IgawCommon.igawPubQueue.isShutdown()){
            IgawCommon.igawPubQueue = Executors.newSingleThreadExecutor();
        }

        return impl;
    }

    public static void initialize(Context ctx){
        LiveOpsPushService.framework().initialize(ctx);
    }

    public static void initialize(Context ctx, String gcm_sender_ids) {
        LiveOpsPushService.framework().initialize(ctx, gcm_sender_ids);
    }

    public static void resume(Context ctx){
        LiveOpsPushService.framework().resume(ctx);
    }

    public static void enableService(Context ctx, boolean enabled, LiveOpsGCMPushEnableEventListener listener){
        LiveOpsPushService.framework().enableService(ctx, enabled, listener);
    }

    /**
     * The eventID given here is the value LiveOpsReceiver uses as the notification ID, so
     * cancelClientPushEvent must be passed the same ID.
     */
    public static void setNormalClientPushEvent(Context ctx, long timeSec, String message, int eventID, boolean alwaysIsShown){
        LiveOpsPushService.framework().setNormalClientPushEvent(ctx, timeSec, message, eventID, alwaysIsShown);
    }

    public static void setBigTextClientPushEvent(Context ctx, long timeSec, String contentText, String bigContentText, String bigText, String summaryText, int eventId, boolean alwaysIsShown){
        LiveOpsPushService.framework().setBigTextClientPushEvent(ctx, timeSec, contentText, bigContentText, bigText, summaryText, eventId, alwaysIsShown);
    }

    /**
     * imageUrl is downloaded only when the notification fires. If the download fails, the receiver
     * shows a big-text notification instead.
     */
    public static void setBigPictureClientPushEvent(Context ctx, long timeSec, String contentText, String bigContentText, String summaryText, String imageUrl, int eventId, boolean alwaysIsShown){
        LiveOpsPushService.framework().setBigPictureClientPushEvent(ctx, timeSec, contentText, bigContentText, summaryText, imageUrl, eventId, alwaysIsShown);
    }


    public static void cancelClientPushEvent(Context ctx, int eventId){
        LiveOpsPushService.framework().cancelClientPushEvent(ctx, eventId);
    }

    public static void onNewIntent(Context ctx, Intent intent){
        LiveOpsPushService.framework().onNewIntent(ctx, intent);
    }

    public static void setLiveOpsNotificationCallback(LiveOpsNotificationCallback cb){
        LiveOpsPushService.framework().setLiveOpsNotificationCallback(cb);
    }
    
    public static void setRegistrationIdEventListener(RegistrationIdEventListener listener){
    	LiveOpsPushService.framework().setRegistrationIdEventListener(listener);
    }

    public static void setLiveOpsJsonDeeplinkPayloadForUnity(LiveOpsJsonDeeplinkCb cb) {LiveOpsPushService.framework().setLiveOpsJsonDeeplinkPayloadForUnity(cb);}
}
