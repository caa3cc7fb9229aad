/*
 * Sets up push notifications, schedules local notifications and tracks app sessions. The
 * initialize overloads check for the required libraries and Google Play Services, then reuse a
 * stored GCM registration id or request a new one on a background executor. A new id is sent with
 * the advertising id to the backend after a 3 second delay, and the registered flag is set only on
 * success. Client push events become AlarmManager broadcasts to LiveOpsReceiver, keyed by eventId.
 * Framework callbacks drive session start/end, referral conversion and user login, with state kept
 * in static fields and persisted through LiveOpsCommonDAO.
 */
package com.igaworks.liveops.pushservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.RequestParameter;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.impl.CommonFrameworkFactory;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.impl.InternalAction;
import com.igaworks.interfaces.CommonActivityListener;
import com.igaworks.interfaces.ICommonLiveOpsCallbackListener;
import com.igaworks.liveops.IgawLiveOpsUpdateLog;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.LiveOpsPushTrackingDAO;
import com.igaworks.liveops.dao.PushMsgList;
import com.igaworks.liveops.net.BackendRequestManager;
import com.igaworks.liveops.net.ILiveOpsHTTPSCallback;
import com.igaworks.liveops.net.LiveOpsNetConfiguration;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;
import com.igaworks.util.bolts_task.Continuation;
import com.igaworks.util.bolts_task.Task;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the common framework as its LiveOps callback listener, so session, referral and
 * user-id events reach this object as well as the public push API calls.
 */
public class PushServiceImpl implements PushServiceInterface, CommonActivityListener, ICommonLiveOpsCallbackListener {

    /**
     * Comma-separated sender list passed whole to gcm.register; the two-argument initialize
     * appends caller-supplied senders after it.
     */
    public static final String gcmSenderId = "GCM_SENDER_ID_1,GCM_SENDER_ID_2";

    /**
     * Shared framework instance obtained at construction; the constructor hands it this object so
     * framework callbacks are routed here.
     */
    private CommonFrameworkImpl commonInterface = (CommonFrameworkImpl) CommonFrameworkFactory.getCommonFramework();
    private static final String TAG = "LiveOpsPushService";

    private GoogleCloudMessaging gcm;

    /**
     * Static, so every instance shares it; onNewIntent needs it set beforehand to deliver JSON
     * deep-link payloads.
     */
    public static LiveOpsNotificationCallback notificationCb;
    public static LiveOpsJsonDeeplinkCb mLiveOpsJsonDeeplinkPayloadForUnity;
    public static String jsonPayload = null;
    /**
     * Static listener notified only after a fresh GCM registration, never when a stored id is
     * reused.
     */
    private static RegistrationIdEventListener mRegistrationIdEventListener;

    /**
     * Session clock values are SystemClock.elapsedRealtime() readings, mirrored to
     * LiveOpsCommonDAO so they survive process restarts.
     */
    public static long startSessionTime = 0;
    protected static long endsessionTime = 0;
    protected static long endTimer = 0;
    protected static long endSessionParam = 0;
    /**
     * Longest background gap, in milliseconds (180000 = 3 minutes), that still counts as the same
     * session when the app returns.
     */
    protected static long ContinueSessionMillis = 180000;
    public static int sessionIndex = 0;
    /**
     * Number of onStartSession calls not yet matched by onEndSession; the session gap is only
     * checked when it is zero.
     */
    protected static int session_stack_count = 0;

    /**
     * Created lazily by setTrackingInfo or resume, whichever runs first, from the Context passed
     * in.
     */
    protected LiveOpsPushTrackingDAO trackingQueue;

    /**
     * At most one pending registration-check timer; resume cancels the old one before scheduling
     * again.
     */
    private Timer timer;
    private UpdateRegisrationIDTask mUpdateRegisrationIDTask;
    /**
     * Static counter of failed logins, shared by every OnCommonSetUsn call in the process.
     */
    private static int loginRetryTime = 0;

    /**
     * Package-private, so instances are created inside this package; registering the callback
     * listener here means session callbacks can arrive as soon as the object exists.
     */
    PushServiceImpl() {
        commonInterface.setCommonLiveOpsCallbackListener(this);

        boolean isLive = true;
        int backendPort = 443;
        if (backendPort == 9000) {
            isLive = false;
        }

        Log.i("LiveOps", "Version: " + IgawLiveOpsUpdateLog.getVersion() + " >> Native Android SDK: " + LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK + (isLive ? " >> Live" : " >> Staging"));
    }


    /**
     * Returns only the built-in sender list, without any senders added through the two-argument
     * initialize.
     */
    @Override
    public String getGcmSenderId() {
        return gcmSenderId;
    }

    /**
     * Both Class.forName checks return early if the GCM or support-v4 classes are missing, so
     * nothing later touches absent classes. With Play Services present, an empty stored id (none,
     * expired, or app version changed) starts a background registration. A valid id that the
     * backend has not acknowledged is resent. Otherwise nothing is sent.
     */
    @Override
    public void initialize(final Context context) {
        try {
            Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
        } catch (Exception e) {
            Log.e("LiveOps", "Pls include com.google.android.gms.gcm.GoogleCloudMessaging library");
            return;
        }

        try {
            Class.forName("android.support.v4.content.WakefulBroadcastReceiver");
        } catch (Exception e) {
            Log.e("LiveOps", "Pls include android.support.v4 library");
            return;
        }

        try {
            if (checkPlayServices(context)) {
                gcm = GoogleCloudMessaging.getInstance(context);
                String regId = getRegistrationId(context);
                // getRegistrationId returns "" rather than null in every invalid case, so isEmpty
                // is enough here.
                if (regId.isEmpty()) {
                    String senderIDList = getGcmSenderId();
                    registerInBackground(context, senderIDList);
                } else {
                    LiveOpsLogger.logging(context, "LiveOps >> PushService", "Register with GCM server alreadly! regId= " + regId, Log.DEBUG);
                    // Covers a stored GCM id whose earlier upload failed:
                    // sendRegistrationIdToBackend only sets this flag after a code-0 reply, so
                    // each initialize retries until it succeeds.
                    boolean isRegisterOnServer = LiveOpsCommonDAO.getInstance().getRegisteredOnServer(context);
                    if (!isRegisterOnServer) {
                        sendRegistrationIdToBackend(context, regId);
                    } else {
                        LiveOpsLogger.logging(context, "LiveOps >> PushService", "Register with LiveOps server alreadly!", Log.DEBUG);
                    }
                }
            } else {
                Log.i("LiveOps", "No valid Google Play Services found.");
            }
        } catch (Exception e) {
            Log.e("LiveOps", "GCM Push message function is not supported by this device because your device does not have required GooglePlay Packages or something is wrong in Manifest File. Details: " + e.getMessage().toString());
        }
    }

    /**
     * Same flow as the one-argument overload, except that the caller's sender ids are registered
     * alongside the built-in ones.
     */
    @Override
    public void initialize(Context context, String senderIDs) {
        try {
            Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
        } catch (Exception e) {
            Log.e("LiveOps", "Pls include com.google.android.gms.gcm.GoogleCloudMessaging library");
            return;
        }

        try {
            Class.forName("android.support.v4.content.WakefulBroadcastReceiver");
        } catch (Exception e) {
            Log.e("LiveOps", "Pls include android.support.v4 library");
            return;
        }

        try {
            if (checkPlayServices(context)) {
                gcm = GoogleCloudMessaging.getInstance(context);
                String regId = getRegistrationId(context);
                if (regId.isEmpty()) {
                    // The caller's list is appended after a comma, e.g. senderIDs "123,456"
                    // registers the built-in senders followed by ",123,456". Nothing is added when
                    // a valid id is already stored.
                    String senderIDList = getGcmSenderId() + "," + senderIDs;
                    registerInBackground(context, senderIDList);
                } else {
                    LiveOpsLogger.logging(context, "LiveOps >> PushService", "Register with GCM server alreadly! regId= " + regId, Log.DEBUG);
                    boolean isRegisterOnServer = LiveOpsCommonDAO.getInstance().getRegisteredOnServer(context);
                    if (!isRegisterOnServer) {
                        sendRegistrationIdToBackend(context, regId);
                    } else {
                        LiveOpsLogger.logging(context, "LiveOps >> PushService", "Register with LiveOps server alreadly!", Log.DEBUG);
                    }
                }
            } else {
                Log.i("LiveOps", "No valid Google Play Services found.");
            }
        } catch (Exception e) {
            Log.e("LiveOps", "GCM Push message function is not supported by this device because your device does not have required GooglePlay Packages or something is wrong in Manifest File.");
        }
    }

    /**
     * Each call starts its own thread running the DAO's Add task, so the caller never waits on
     * storage.
     */
    @Override
    public void setTrackingInfo(Context context, final String ck, final String sub_ck, final long receivedTimeMs, final String title, final String msg) {
        if (trackingQueue == null) {
            trackingQueue = new LiveOpsPushTrackingDAO(context);
        }

        // Add is an inner class of LiveOpsPushTrackingDAO, hence the qualified trackingQueue.new
        // syntax binding it to this queue.
        Thread t = new Thread(trackingQueue.new Add(ck, sub_ck, receivedTimeMs, title, msg));
        t.start();
    }

    /**
     * On each resume: flushes queued tracking records on a new thread, clears the stored push
     * message list and, when online, schedules a registration-id check 30 seconds later.
     */
    @Override
    public void resume(Context context) {
        try {
            if (trackingQueue == null)
                trackingQueue = new LiveOpsPushTrackingDAO(context);
            // Dump runs off the caller's thread; records added by setTrackingInfo are expected to
            // be sent from here.
            Thread t = new Thread(trackingQueue.new Dump(context));
            t.start();

            PushMsgList.clearPushMsgList(context);

            // Offline resumes skip the check entirely; the next resume while online schedules it.
            boolean isNetworkConnected = LiveOpsUtils.isNetworkConnected(context);
            if (isNetworkConnected) {
                // A resume within 30 seconds of the previous one cancels the earlier pending
                // check, so only one runs.
                if (timer != null) {
                    timer.cancel();
                }

                timer = new java.util.Timer();
                mUpdateRegisrationIDTask = new UpdateRegisrationIDTask(context);
                // 30 * 1000 = 30000 ms delay; a Timer thread runs the task once and does not
                // repeat it.
                timer.schedule(mUpdateRegisrationIDTask, 30 * 1000);
            }
        } catch (Exception e) {
            Log.e("LiveOps", "Error onLiveOps Resume: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Timer task that compares the id this code stored with the id read by get3rdGCMRegistrationId
     * and uploads the latter when they differ.
     */
    class UpdateRegisrationIDTask extends TimerTask {
        Context context;

        public UpdateRegisrationIDTask(Context context) {
            this.context = context;
        }

        /**
         * Runs on the Timer thread; any exception is caught and logged so the timer thread does
         * not die.
         */
        public void run() {
            try {
                String liveopsRegID = LiveOpsCommonDAO.getInstance().getGCMRegistrationId(context);
                String latestRegID = LiveOpsCommonDAO.getInstance().get3rdGCMRegistrationId(context);
                // Sends only a non-empty id that differs from the stored one, e.g. stored "A" and
                // latest "B" sends "B", while latest "" or "A" sends nothing.
                if (!latestRegID.equals(liveopsRegID) && !latestRegID.equals("")) {
                    Log.i("LiveOps", "Send latest registration to LiveOps Server");
                    sendRegistrationIdToBackend(context, latestRegID);
                }
            } catch (Exception e) {
                Log.e("IGAW_QA", "UpdateRegisrationIDTask Error: " + e.getMessage());
            }
        }

    }

    /**
     * Needs a logged-in LiveOpsUser and a usable advertising id before asking the backend to
     * switch push on or off. The listener result is posted to the main looper on every path that
     * reaches it. Code 0 and code 8 report true. Other codes, network errors and unparsable
     * replies report false.
     */
    @Override
    public void enableService(final Context context, final boolean enable, final LiveOpsGCMPushEnableEventListener listener) {
        final Context context_ = context;
        // No user means no request is made; the listener gets false.
        if (LiveOpsUser.getLiveOpsUser() == null) {
            Log.d("LiveOps", "enableService failed because LiveOpsUser is null.");
            Handler mainHandler = new Handler(context.getMainLooper());
            try {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onEnableService(false);
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // The advertising id stored here is reconciled with the one held by CoreIDDAO before use.
        String google_ad_id_ = LiveOpsCommonDAO.getInstance().getAdid(context);
        String update_google_ad_id = CoreIDDAO.getInstance().getGoogleAdId(context);
        // First use: adopt the core id and persist it, e.g. stored "" and core "X" makes the
        // request use "X".
        if (google_ad_id_.equals("") && !update_google_ad_id.equals("")) {
            google_ad_id_ = update_google_ad_id;
            LiveOpsCommonDAO.getInstance().setAdid(context, update_google_ad_id);
        }

        // After the adoption above, this is true only when both ids are empty.
        if (google_ad_id_.equals("") && update_google_ad_id.equals("")) {
            Log.d("LiveOps", "enableService failed because adid is not avaialbe");
            Handler mainHandler = new Handler(context.getMainLooper());
            try {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onEnableService(false);
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        } else if (!google_ad_id_.equals("") && !update_google_ad_id.equals("") && !google_ad_id_.equals(update_google_ad_id)) {
            // Both ids present but different: only an id update is sent, and enabling reports
            // false so the caller can try again once the backend knows the new id.
            Log.d("LiveOps", "enableService failed because user changed adid");
            BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
            bm.updateAdId(context, google_ad_id_, update_google_ad_id, null);
            Handler mainHandler = new Handler(context.getMainLooper());
            try {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onEnableService(false);
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // Reached when the stored id is non-empty and the core id is either empty or equal to it;
        // the stored id is used.
        BackendRequestManager mgr = BackendRequestManager.getBackendRequestManager();
        mgr.enableUserPushService(context, google_ad_id_, enable, new ILiveOpsHTTPSCallback() {

            @Override
            public void callback(String responseString, Exception excpt) {
                if (excpt != null) {
                    Log.e("PushService", "! Exception raised : " + excpt.getMessage());
                    Handler mainHandler = new Handler(context_.getMainLooper());
                    try {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onEnableService(false);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    try {
                        // getInt throws JSONException if "code" is missing or not numeric, which
                        // falls into the false branch below.
                        JSONObject result = new JSONObject(responseString);
                        final int resultcode = result.getInt("code");
                        // Code 0 means the backend accepted the new enable state.
                        if (resultcode == 0) {
                            LiveOpsLogger.logging(context_, "LiveOps", "LiveOps>> GCM PushService isGcmEnable State Variable Update: From " + (!enable) + " to " + enable, Log.DEBUG);
                            Handler mainHandler = new Handler(context_.getMainLooper());
                            try {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onEnableService(true);
                                        }
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            Handler mainHandler = new Handler(context_.getMainLooper());
                            try {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Code 8 is reported as success although the server has no
                                        // registration for this device.
                                        if (resultcode == 8) {
                                            Log.d(TAG, "Expecting Enable value = " + enable + ". Return Code:" + resultcode + ". Registration doesn't exist on server.");
                                            if (listener != null) {
                                                listener.onEnableService(true);
                                            }
                                        } else {
                                            Log.d(TAG, "! Failed to enableUserPushService >> Return Code:" + resultcode);
                                            if (listener != null) {
                                                listener.onEnableService(false);
                                            }
                                        }
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Handler mainHandler = new Handler(context_.getMainLooper());
                        try {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onEnableService(false);
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setNormalClientPushEvent(Context ctx, long second, String contentText, int eventId, boolean alwaysIsShown) {
        // Negative delays are only logged and schedule nothing. Zero fires as soon as the alarm is
        // delivered.
        if (second < 0) {
            Log.e("IgawLiveOps", "Wrong input parameters! Second parmeter must be positive integer.");
        } else {
            // Action plus explicit LiveOpsReceiver class; the extras carry the text, the eventId
            // and the notification style.
            Intent alarmIntent = new Intent("com.igaworks.liveops.pushservice.CLIENT_PUSH_RECEIVE");
            alarmIntent.setClass(ctx, LiveOpsReceiver.class);
            alarmIntent.putExtra("alwaysIsShown", alwaysIsShown);
            alarmIntent.putExtra("contentText", contentText);
            alarmIntent.putExtra("eventId", eventId);
            alarmIntent.putExtra("style", LiveOpsPushService.NORMAL_STYLE);
            // The request code is eventId, so scheduling again with the same eventId replaces the
            // earlier alarm. FLAG_CANCEL_CURRENT drops the old extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // From KitKat on, set() may be batched and delivered late, so setExact is used for an
            // on-time alarm. RTC_WAKEUP uses wall-clock time and wakes the device, e.g. second =
            // 60 fires at currentTimeMillis() + 60000.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000), pendingIntent);
            }
        }
    }

    @Override
    public void setBigTextClientPushEvent(Context ctx, long second, String contentText, String bigContentTitle, String bigText, String summaryText, int eventId, boolean alwaysIsShown) {
        // Same scheduling as the normal style, with extra big-text fields and BIG_TEXT_STYLE.
        if (second < 0) {
            Log.e("IgawLiveOps", "Wrong input parameters! Second parmeter must be positive integer.");
        } else {
            Intent alarmIntent = new Intent("com.igaworks.liveops.pushservice.CLIENT_PUSH_RECEIVE");
            alarmIntent.setClass(ctx, LiveOpsReceiver.class);
            alarmIntent.putExtra("alwaysIsShown", alwaysIsShown);
            alarmIntent.putExtra("contentText", contentText);
            alarmIntent.putExtra("eventId", eventId);
            alarmIntent.putExtra("bigContentTitle", bigContentTitle);
            alarmIntent.putExtra("bigText", bigText);
            alarmIntent.putExtra("summaryText", summaryText);
            alarmIntent.putExtra("style", LiveOpsPushService.BIG_TEXT_STYLE);
            // eventId as request code means a later call with the same eventId replaces this
            // alarm, including one of a different style.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000), pendingIntent);
            }
        }
    }

    @Override
    public void setBigPictureClientPushEvent(Context ctx, long second, String contentText, String bigContentTitle,
                                             String summaryText, String bigPictureUrl, int eventId, boolean alwaysIsShown) {
        // Same scheduling as the normal style, with a picture URL and BIG_PICTURE_STYLE; the URL
        // is only placed in the intent here.
        if (second < 0) {
            Log.e("IgawLiveOps", "Wrong input parameters! Second parmeter must be positive integer.");
        } else {
            Intent alarmIntent = new Intent("com.igaworks.liveops.pushservice.CLIENT_PUSH_RECEIVE");
            alarmIntent.setClass(ctx, LiveOpsReceiver.class);
            alarmIntent.putExtra("alwaysIsShown", alwaysIsShown);
            alarmIntent.putExtra("contentText", contentText);
            alarmIntent.putExtra("eventId", eventId);
            alarmIntent.putExtra("bigContentTitle", bigContentTitle);
            alarmIntent.putExtra("summaryText", summaryText);
            alarmIntent.putExtra("bigPictureUrl", bigPictureUrl);
            alarmIntent.putExtra("style", LiveOpsPushService.BIG_PICTURE_STYLE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000), pendingIntent);
            }
        }
    }

    @Override
    public void cancelClientPushEvent(Context ctx, int eventId) {
        // No extras are needed: PendingIntent matching uses action, component and request code and
        // ignores extras, so this intent matches the one scheduled with this eventId.
        Intent alarmIntent = new Intent("com.igaworks.liveops.pushservice.CLIENT_PUSH_RECEIVE");
        alarmIntent.setClass(ctx, LiveOpsReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Removes the pending alarm for this eventId if there is one; an unknown eventId has no
        // effect.
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void setLiveOpsJsonDeeplinkPayloadForUnity(LiveOpsJsonDeeplinkCb cb) {
        mLiveOpsJsonDeeplinkPayloadForUnity = cb;
    }

    @Override
    public void setLiveOpsNotificationCallback(LiveOpsNotificationCallback cb) {
        notificationCb = cb;
    }

    @Override
    public void onNewIntent(final Context ctx, Intent intent) {
        // Both extras are read from the launching intent; the URL, when present, takes precedence
        // over the JSON payload.
        final String deepLinkStr = intent.getStringExtra("com.igaworks.liveops.deepLink");
        String deepLinkUrl = intent.getStringExtra("com.igaworks.liveops.deepLinkUrl");

        try {
            // Null and empty URLs both fall through to the JSON check.
            if (deepLinkUrl != null && !deepLinkUrl.equals("")) {
                // Web links open with a plain VIEW intent. Any other scheme gets
                // CATEGORY_BROWSABLE too, so only activities that accept browsable links for it
                // are matched.
                if (deepLinkUrl.startsWith("http://") || deepLinkUrl.startsWith("https://")) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(deepLinkUrl));
                        ctx.startActivity(i);
                    } catch (Exception e) {
                        Log.e("LiveOps", "com.igaworks.liveops.PushServiceImpl" + e.getMessage());
                    }
                } else {
                    // A scheme no activity handles makes startActivity throw; the error is only
                    // logged.
                    try {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.setData(Uri.parse(deepLinkUrl));
                        ctx.startActivity(i);
                    } catch (Exception e) {
                        Log.e("LiveOps", "com.igaworks.liveops.PushServiceImpl" + e.getMessage());
                    }
                }
            } else if (deepLinkStr != null && !deepLinkStr.equals("")) {
                // Invalid JSON is printed and dropped; the notification callback is not called.
                try {
                    final JSONObject json = new JSONObject(deepLinkStr);
                    // The callback must be set before this intent arrives; otherwise the payload
                    // is logged and lost.
                    if (notificationCb == null) {
                        Log.e("LiveOps", "com.igaworks.liveops.pushservice.PushServiceImpl.onNewIntent: IgawLiveOps.setLiveOpsNotificationCallback must be not null and called before onNewIntent() !");
                    } else {
                        // The callback runs on the main looper, whichever thread called
                        // onNewIntent.
                        Handler mainHandler = new Handler(ctx.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notificationCb.onPushReceived(json);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e("LiveOps", "com.igaworks.liveops.pushservice.PushServiceImpl.onNewIntent" + e.getMessage());
        }
    }

    //ADBrix Tracer callbacks
    public void onGetReferralResponse(final Context context, String result) {
        // -1 marks a key that is absent or unparsable.
        String subreferralKeyStr = "";
        long subreferralKey = -1;
        long referralKey = -1;

        try {
            if (result == null) {
                Log.e("LiveOps", "LiveOpsTracer, responseResult null Error");
                return;
            }

            Log.d("LiveOps", "LiveOpsTracer, getReferral response String : " + result);

            // Expected shape: a "Result" boolean and a "Data" field holding a JSON string, which
            // is parsed a second time. A false Result or null Data leaves conversion untouched.
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getBoolean("Result")) {
                if (!jsonObject.isNull("Data")) {
                    String dataInfo = jsonObject.getString("Data");
                    JSONObject dataObject = new JSONObject(dataInfo);

                    referralKey = dataObject.getLong("referralKey");
                    if (dataObject.has("subreferralKey")) {
                        subreferralKeyStr = dataObject.getString("subreferralKey");
                        // A subreferralKey that is not an integer, e.g. "abc", leaves -1, while
                        // "12" gives 12.
                        try {
                            subreferralKey = Integer.parseInt(subreferralKeyStr);
                        } catch (Exception e) {
                        }
                        Log.d("LiveOps", "LiveOpsTracer, callbackReferrerADBrix > subreferralKey : " + subreferralKey);
                    }

                    final long _ref = referralKey;
                    final long _subRef = subreferralKey;
                    // Conversion is updated 3 seconds later on NETWORK_EXECUTOR, off the thread
                    // that delivered the response.
                    Task.delay(3000L).continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
                            LiveOpsUser.updateConversion(context, _ref, _subRef);
                            return null;
                        }
                    }, InternalAction.NETWORK_EXECUTOR);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads persisted session state, then decides only on the outermost start whether the app
     * continues the previous session or begins a new one. It always ends by clearing the
     * background time, adding one to the nesting count and persisting index, start time and the
     * cleared background time.
     */
    public void onStartSession(Context context, RequestParameter parameter, boolean sessionContinue) {
        LiveOpsLogger.logging(context, "LiveOps", "Start session... ", Log.VERBOSE, true);
        LiveOpsReceiver.isAppForeground = true;

        // Reloading from storage lets the 3-minute rule also apply after the process was
        // restarted.
        endTimer = LiveOpsCommonDAO.getInstance().getBackgroundTime(context);
        sessionIndex = LiveOpsCommonDAO.getInstance().getSessionIndex(context);
        startSessionTime = LiveOpsCommonDAO.getInstance().getStartSessionTime(context);

        // Four or more unmatched starts are taken as missing end calls: the count, the background
        // time and the index are reset, so the next new session gets index 1.
        if (session_stack_count >= 4) {
            Log.i("LiveOps", "Call startSession() continuously without endSessionn()");
            session_stack_count = 0;
            endTimer = 0;
            sessionIndex = 0;
        }

        // Nested starts (count above zero) leave the session as it is.
        if (session_stack_count == 0) {
            if (endTimer > 0) {
                // Both values come from SystemClock.elapsedRealtime(), so the gap is measured on
                // the same monotonic clock and is unaffected by wall-clock changes. It resets at
                // reboot, so a stored endTimer from before a reboot can be larger than now; that
                // negative gap opens a new session.
                long background_time = SystemClock.elapsedRealtime() - endTimer;

                // Example: onEndSession at elapsed 1000000 ms and a restart at 1100000 gives a gap
                // of 100000 ≤ 180000, the same session; a restart at 1200000 gives 200000 and a
                // new session.
                if (background_time >= 0 && background_time <= ContinueSessionMillis) {
                    //same session
                    LiveOpsLogger.logging(context, "LiveOps", "Session continues >> Index: " + sessionIndex + " At: " + startSessionTime, Log.VERBOSE, true);
                } else {
                    //new session
                    startSessionTime = SystemClock.elapsedRealtime();
                    // A new session restarts the clock and takes the next index.
                    sessionIndex++;

                    // Keeps the index positive by wrapping to 1 when it reaches Integer.MAX_VALUE.
                    if (sessionIndex == Integer.MAX_VALUE) sessionIndex = 1;

                    LiveOpsLogger.logging(context, "LiveOps", "New session >> Index: " + sessionIndex + " At: " + startSessionTime, Log.VERBOSE, true);
                }
            } else {
                //new session
                startSessionTime = SystemClock.elapsedRealtime();
                // No stored background time, e.g. first launch or after the reset above, always
                // starts a new session.
                sessionIndex++;
                LiveOpsLogger.logging(context, "LiveOps", "New session >> Index: " + sessionIndex + " At: " + startSessionTime, Log.VERBOSE, true);
            }
        }

        // Cleared while in the foreground so a later start cannot measure a gap from an old end
        // time.
        endTimer = 0;
        session_stack_count++;
        LiveOpsCommonDAO.getInstance().setSessionTrackingInfo(context, sessionIndex, startSessionTime, endTimer);
    }

    /**
     * Marks the app as background and drops the nesting count, never below zero; only the
     * outermost end records the time the next start measures its gap from.
     */
    public void onEndSession(Context context) {
        LiveOpsLogger.logging(context, "LiveOps", "End session... ", Log.VERBOSE, true);
        LiveOpsReceiver.isAppForeground = false;
        endsessionTime = SystemClock.elapsedRealtime();
        // The guard keeps an end without a matching start from making the count negative.
        if (session_stack_count > 0) {
            session_stack_count--;
        }

        if (session_stack_count == 0) {
            endTimer = endsessionTime;
            LiveOpsCommonDAO.getInstance().setBackgroundTime(context, endTimer);
        } else {
            //need not count background time in between scene
            endTimer = 0;
            // Storing 0 keeps any background gap from being measured while other starts are still
            // open.
            LiveOpsCommonDAO.getInstance().setBackgroundTime(context, 0);
        }
    }

    public void onActivityCalled(final Context context, final String group, final String activityName, final RequestParameter parameter) {
    }

    /**
     * Stores the user id, then logs in on NETWORK_EXECUTOR if no LiveOpsUser exists; an existing
     * user skips the login.
     */
    public void OnCommonSetUsn(final Context context, final String usn) {
        LiveOpsCommonDAO.getInstance().setUserId(context, usn);

        InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                //For LiveOps Login
                if (LiveOpsUser.getLiveOpsUser() == null) {
                    Log.d("LiveOps", "OnsetUsn: LiveOps User Login");
                    // On failure the listener passes itself back to login, giving one first
                    // attempt and up to four retries: failures raise loginRetryTime to 1 through 4
                    // and retry, and the fifth failure raises it to 5 and stops.
                    final ConnectionEventListener listener = new ConnectionEventListener() {

                        @Override
                        public void onConnectionResponse(boolean isSuccess) {
                            if (!isSuccess) {
                                loginRetryTime++;
                                // loginRetryTime is static, so failures in earlier calls count
                                // against the limit of later ones.
                                if (loginRetryTime < 5) {
                                    Log.d("LiveOps", "OnSetUsn: Retry to login >> Count = " + loginRetryTime);
                                    LiveOpsUser.login(context, usn, this);
                                }
                            }
                        }
                    };
                    LiveOpsUser.login(context, usn, listener);
                }
            }
        });
    }

    /**
     * LiveOpsService needs to verify that GooglePlayServices is available for use
     */
    private boolean checkPlayServices(Context context) {
        // Any status other than SUCCESS, including one the user could fix by updating Play
        // Services, is treated as unavailable.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * gcm.register blocks on network I/O and cannot run on the main thread, so it runs on
     * NETWORK_EXECUTOR. The listener is still called on the main looper.
     */
    private void registerInBackground(final Context context, final String senderIDList) {
        InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Made from the main looper so the registration listener runs on the main
                    // thread.
                    Handler handler = new Handler(context.getMainLooper());
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    Log.i("LiveOps", "Start to request to GCM server to get registration id ...");
                    // Throws on failure; the outer catch only logs, and nothing is stored, so the
                    // next initialize tries again.
                    String regid = gcm.register(senderIDList);
                    Log.i("LiveOps", "Get registration id successfully. Registration is " + regid);

                    if (regid != null) {
                        if (!regid.equals("")) {
                            // The flag is cleared before storing and uploading, so it is true only
                            // after the backend confirms this id.
                            LiveOpsCommonDAO.getInstance().setRegisteredOnServer(context, false);
                            storeRegistrationId(context, regid);
                            sendRegistrationIdToBackend(context, regid);

                            try {
                                final String _gcmRegId = regid;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mRegistrationIdEventListener != null) {
                                            mRegistrationIdEventListener.onReceiveRegistrationId(_gcmRegId);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("LiveOps", "mRegistrationIdEventListener Error: " + e.getMessage().toString());
                            }
                        } else {
                            Log.d("LiveOps", "Registration is empty. Try again later.");
                        }
                    } else {
                        Log.d("LiveOps", "Registration is null. Try again later.");
                    }
                } catch (Exception e) {
                    Log.e("LiveOps", "registerInBackground Error: " + e.getMessage().toString());
                }
            }
        });
    }

    /**
     * versionCode of this app, used to invalidate a stored registration id after an app update.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Own package name is looked up, so this path is not expected; it is rethrown
            // unchecked, not returned as a value.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Runs after a GCM registration and again after each code-0 backend reply, so each success
     * refreshes the stored app version and the expiry time.
     */
    private void storeRegistrationId(Context context, String regId) {
        final int appVersion = getAppVersion(context);
        Log.i("LiveOps", "Store Registration ID in local storage");
        LiveOpsCommonDAO.getInstance().setAppVersion(context, appVersion);
        LiveOpsCommonDAO.getInstance().setGCMRegistrationId(context, regId);

        // registration expires after 7 days
        long expirationTime = System.currentTimeMillis() + 604800000L;
        LiveOpsCommonDAO.getInstance().setExpirationTime(context, expirationTime);
    }

    /**
     * Returns the stored id only if one exists, the stored app version matches the installed one
     * and it has not expired; otherwise returns "", which makes initialize register again.
     */
    @Override
    public String getRegistrationId(Context context) {
        String registrationId = LiveOpsCommonDAO.getInstance().getGCMRegistrationId(context);
        if (registrationId.isEmpty()) {
            Log.i("LiveOpsPushService", "Registration not found.");
            return "";
        }
        // A stored registration id is invalid after an app update or once it has expired
        int registeredVersion = LiveOpsCommonDAO.getInstance().getAppVersion(context);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion || isRegistrationExpired(context)) {
            Log.i("LiveOpsPushService", "App version changed or RegistrationId on server expired");

            // mark as not registered on the LiveOps server
            SharedPreferences commonLiveOpsSP = context.getSharedPreferences("Igaworks_Liveops_Common_SharePrefs", Context.MODE_PRIVATE);
            // The flag is written straight into the shared preferences file rather than through
            // LiveOpsCommonDAO; commit() writes synchronously before "" is returned.
            SharedPreferences.Editor editor = commonLiveOpsSP.edit();
            editor.putBoolean("IsRegisteredOnLiveOps", false);
            editor.commit();
            return "";
        }
        return registrationId;
    }

    /**
     * Reconciles the advertising id, then uploads puid, advertising id and registration id after a
     * 3 second delay on NETWORK_EXECUTOR. The early returns send nothing and leave the registered
     * flag as it was, so initialize retries later.
     */
    @Override
    public void sendRegistrationIdToBackend(final Context context, final String regId) {
        DeviceIDManger DidMgr = DeviceIDManger.getInstance(context);

        final String puid = DidMgr.getAESPuid(context);
        String google_ad_id = LiveOpsCommonDAO.getInstance().getAdid(context);
        final String update_google_ad_id = CoreIDDAO.getInstance().getGoogleAdId(context);
        // A changed advertising id blocks the upload: only the id update is sent, and the
        // registration waits for a later call.
        if (!google_ad_id.equals(update_google_ad_id) && !google_ad_id.equals("") && !update_google_ad_id.equals("")) {
            BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
            bm.updateAdId(context, google_ad_id, update_google_ad_id, null);
            Log.i("LiveOps", "sendRegistrationIdToBackend fail because of updating adid. Retry later ");
            return;
        }

        // Stored id empty but core id present: adopt and persist it, as enableService does.
        if (google_ad_id.equals("") && !update_google_ad_id.equals("")) {
            google_ad_id = update_google_ad_id;
            LiveOpsCommonDAO.getInstance().setAdid(context, update_google_ad_id);
        } else if (google_ad_id.equals("") && update_google_ad_id.equals("")) {
            Log.i("LiveOps", "sendRegistrationIdToBackend: waiting for adid... Retry to send registrationID later ");
            return;
        }

        if (google_ad_id != null && !google_ad_id.equals("")) {
            final String _adid = google_ad_id;
            // The 3 second delay puts the request on NETWORK_EXECUTOR rather than the caller's
            // thread.
            Task.delay(3000L).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
                    bm.updateRegistration(context, puid, _adid, regId, new ILiveOpsHTTPSCallback() {

                        @Override
                        public void callback(String responseString, Exception excpt) {
                            if (excpt == null && responseString != null) {
                                try {
                                    JSONObject response = new JSONObject(responseString);
                                    // Only code 0 counts as success; other codes, parse errors and
                                    // network errors only log and leave the flag false.
                                    if (response.getInt("code") == 0) {
                                        storeRegistrationId(context, regId);
                                        LiveOpsCommonDAO.getInstance().setRegisteredOnServer(context, true);
                                        Log.i("LiveOps", "Successfully registered with LiveOps server: regId = " + regId);
                                    }
                                } catch (JSONException e) {
                                    Log.i("LiveOps", "Fail to send registration Id to LiveOps Server. SDK will try again later. Error: " + e.getMessage().toString());
                                    e.printStackTrace();
                                }
                            } else {
                                Log.i("LiveOps", "Fail to send registration Id to LiveOps Server. SDK will try again later");
                            }
                        }
                    });
                    return null;
                }
            }, InternalAction.NETWORK_EXECUTOR);
        }
    }

    /**
     * Compares wall-clock time with the expiry written by storeRegistrationId; a change of the
     * device clock moves the result either way.
     */
    private boolean isRegistrationExpired(Context context) {
        long expirationTime = LiveOpsCommonDAO.getInstance().getExpirationTime(context);

        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * Static field, so a later call replaces the listener for all instances; it fires only after a
     * new GCM registration in registerInBackground.
     */
    @Override
    public void setRegistrationIdEventListener(RegistrationIdEventListener listener) {
        mRegistrationIdEventListener = listener;
    }
}
