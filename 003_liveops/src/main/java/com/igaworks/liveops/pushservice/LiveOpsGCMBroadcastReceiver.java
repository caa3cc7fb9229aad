/*
 * Decides whether an incoming GCM broadcast belongs to LiveOps and, if so, hands it to
 * GCMIntentService under a wake lock and stops it from reaching other receivers. Registration
 * broadcasts take a separate path that stores a changed registration ID through LiveOpsCommonDAO.
 * Ownership is decided in two steps: first a "com.igaworks.liveops.sender.id" extra equal to true,
 * then a match of the "from" extra against igawSenderID. Any other message gets RESULT_OK and is
 * passed on down an ordered broadcast. setResult and setAbort act only when the broadcast is
 * ordered.
 */
package com.igaworks.liveops.pushservice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.igaworks.core.IgawLogger;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.utils.LiveOpsLogger;

public class LiveOpsGCMBroadcastReceiver extends WakefulBroadcastReceiver {

	private static final String GCM_RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    private static final String GCM_REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String GCM_TYPE = "gcm";
    private static final String MESSAGE_TYPE_EXTRA_KEY = "message_type";

	/**
	 * True only for the RECEIVE action with a message_type that is absent or equal to "gcm"; any
	 * other message_type is rejected.
	 */
	private static boolean isGcmMessage(Intent intent){
		if(GCM_RECEIVE_ACTION.equals(intent.getAction())){
			String messageType = intent.getStringExtra(MESSAGE_TYPE_EXTRA_KEY);
			return (messageType == null || GCM_TYPE.equals(messageType));
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        try{
            // A broadcast with no extras has nothing to route and is dropped at once.
            Bundle extras = intent.getExtras();
            if(extras == null){
                return;
            }
            String extraFrom = extras.getString("from");
            if(extraFrom != null){
                // Broadcasts whose "from" extra is "google.com/iid" are dropped before the action
                // is even read.
                if(extraFrom.equals("google.com/iid")){
                    return;
                }
            }

            String igawSenderID = "YOUR_GCM_SENDER_IDS";
            String action = intent.getAction();
            IgawLogger.Logging(context, "LiveOps", "LiveOpsGCMBroadcastReceiver onReceive() >> action : " + action, 3);
            // Any action other than RECEIVE ends here. REGISTRATION is the only one with work to
            // do; every other action just returns.
            if(!(action.equals(GCM_RECEIVE_ACTION))){
                try{
                    if(action.equals(GCM_REGISTRATION_ACTION)){
                        String registrationId = intent.getStringExtra("registration_id");
                        LiveOpsLogger.logging(context, "LiveOps",  "LiveOpsGCMBroadcastReceiver onReceive() >> registrationID : " + registrationId ,LiveOpsLogger.LOG_D);
                        String saveRegId = LiveOpsCommonDAO.getInstance().getGCMRegistrationId(context);
                        // The ID is written only when it is non-null and differs from the stored
                        // one, so a repeated registration broadcast causes no write.
                        if(registrationId != null){
                            if(!registrationId.equals(saveRegId)){
                                LiveOpsCommonDAO.getInstance().set3rdGCMRegistrationId(context, registrationId);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e("LiveOps", "At LiveOpsGCMBroadcastReceiver: " + ex.getMessage());
                }
                return;
            }
            
            try{

                if(!isGcmMessage(intent)){
                    IgawLogger.Logging(context, "LiveOps", "LiveOpsGCMBroadcastReceiver onReceive() >> Not GCM message", 3, true);
                    return;
                }else{
                    String strIgawSignature = intent.getExtras().getString("com.igaworks.liveops.sender.id");
                    boolean igawSignature = false;

                    // Boolean.parseBoolean gives true only for "true", ignoring case, so a missing
                    // or malformed extra counts as not a LiveOps message.
                    if(strIgawSignature != null){
                        igawSignature = Boolean.parseBoolean(strIgawSignature);
                    }

                    LiveOpsLogger.logging(context, "LiveOps", "GCMBroadcastReceiver >> onReceive() igawSignature = " + igawSignature, LiveOpsLogger.LOG_I);

                    if(igawSignature){

                        // Pointing the same intent at GCMIntentService keeps its extras intact.
                        // startWakefulService holds a wake lock tied to that intent.
                        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
                        startWakefulService(context, (intent.setComponent(comp)));
                        LiveOpsLogger.logging(context, "LiveOps","GCMBroadcastReceiver: Process GCM broadcast message",LiveOpsLogger.LOG_I, false);
                        // Cancelling and then aborting stops an ordered broadcast from reaching
                        // lower-priority receivers, so they do not handle the message a second
                        // time.
                        setResult(Activity.RESULT_CANCELED);
                        setAbort();
                    }
                    else{
                        String senderID = intent.getExtras().getString("from");
                        if(senderID != null){
                            LiveOpsLogger.logging(context, "LiveOps", "GCM Sender ID: " + senderID, LiveOpsLogger.LOG_I);
                        }
                        // Second ownership check: the sender must equal igawSenderID exactly. A
                        // null "from" extra never matches.
                        if(senderID != null && senderID.equals(igawSenderID)){

                            ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
                            startWakefulService(context, (intent.setComponent(comp)));
                            LiveOpsLogger.logging(context, "LiveOps", "GCMBroadcastReceiver: Stop forwarding GCM broadcast message", LiveOpsLogger.LOG_I);
                            setResult(Activity.RESULT_CANCELED);
                            setAbort();
                        }
                        else{
                            // Messages from other senders keep RESULT_OK and are not aborted, so
                            // other GCM receivers still get them.
                            setResult(Activity.RESULT_OK);
                            LiveOpsLogger.logging(context, "LiveOps","GCMBroadcastReceiver: Forward GCM message",LiveOpsLogger.LOG_I, false);
                        }
                    }
                }
            }catch (Exception ex) {
                Log.e("LiveOps", "At LiveOpsGCMBroadcastReceiver: " + ex.getMessage());
            }
        }catch(Exception e){
            Log.e("LiveOps", "LiveOpsGCMBroadcastReceiver error: " + e.getMessage());
        }catch(OutOfMemoryError Err){
            Log.w("IGAW_QA", "LiveOpsGCMBroadcastReceiver OOM Error: " + Err.getMessage());
        }
    }
    
    /**
     * Result codes and aborts apply only to ordered broadcasts, so both helpers do nothing for a
     * normal broadcast.
     */
    private void setResult(int resultCode) {
        if (isOrderedBroadcast()) {
            setResultCode(resultCode);
        }
    }

    private void setAbort() {
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
    
}
