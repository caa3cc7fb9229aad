/*
 * Builds JSON request bodies for the backend's user, collection and popup endpoints and sends each
 * one on its own daemon thread, with results reaching the caller through an ILiveOpsHTTPSCallback.
 * Most user calls first read an app key from the application's manifest meta-data and throw a
 * RuntimeException when it is missing. They then add their fields and pass the body to one of two
 * thread helpers that differ only in one constructor argument. The collection calls forward the
 * caller's JSON unchanged. updateAdId and getPopupInfo supply their own callbacks, which check the
 * reply code against SUCCESS, store results through LiveOpsCommonDAO and notify a listener.
 * getPopupInfo also guards itself with a static in-flight flag.
 */
package com.igaworks.liveops.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;
import com.igaworks.liveops.livepopup.PopUpHandler;
import com.igaworks.liveops.pushservice.ConnectionEventListener;
import com.igaworks.liveops.utils.LiveOpsLogger;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Extends LiveOpsNetConfiguration so the endpoint URLs and result codes such as SUCCESS can be
 * used unqualified.
 */
public class BackendRequestManager extends LiveOpsNetConfiguration {


    /**
     * Shared instance, created on first request; the private constructor keeps other classes from
     * making more.
     */
    private static BackendRequestManager bm=null;

    private BackendRequestManager()
    {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static BackendRequestManager getBackendRequestManager(){
        if(bm==null)
            bm=new BackendRequestManager();
        return bm;
    }


    /**
     * Starts a daemon JsonHttpsUrlConnectionForLiveOps thread that posts json to url and returns
     * at once, so results arrive only through listener on that thread's schedule.
     */
    private void createWeakReferenceThread(Context context, int ssl_port, String json, ILiveOpsHTTPSCallback listener, String url){
        try {
            WeakReference<Thread> threadW =new WeakReference<>(new JsonHttpsUrlConnectionForLiveOps(context, url, json, listener));
            // Daemon status has to be set before start(); it lets the process exit without waiting
            // for an open request.
            threadW.get().setDaemon(true);
            threadW.get().start();


        } catch (Exception e) {
            // A failure to build or start the thread is only logged and not rethrown, so listener
            // is never called in that case.
            e.printStackTrace();
            Log.e("LiveOps", "CollectionRequestManager Thread Error:" + e.getMessage());
        }
    }

    /**
     * Works like createWeakReferenceThread except that the connection thread gets an extra false
     * argument; login, updateRegistration, saveUser, updateConversion and updateAdId send through
     * this variant.
     */
    private void createWeakReferenceThreadCBInBackground(Context context, int ssl_port, String json, ILiveOpsHTTPSCallback listener, String url){
        try {

            WeakReference<Thread> threadW =new WeakReference<>(new JsonHttpsUrlConnectionForLiveOps(context, url, json, listener, false));
            threadW.get().setDaemon(true);
            threadW.get().start();


        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LiveOps", "CollectionRequestManager Thread Error:" + e.getMessage());
        }
    }

    /**
     * Collection calls send json as the body exactly as given; no app key, session or other field
     * is added here.
     */
    public void createCollection(Context context, String json, ILiveOpsHTTPSCallback listener){
        String url = LiveOpsNetConfiguration.CREATE_COLLECTIONS;

        createWeakReferenceThread(context, LiveOpsNetConfiguration.ADBRIX_SERVER_PORT, json, listener, url);

    }

    public void removeCollection(Context context, String json, ILiveOpsHTTPSCallback listener){
        String url =  LiveOpsNetConfiguration.REMOVE_COLLECTIONS;
        createWeakReferenceThread(context, LiveOpsNetConfiguration.ADBRIX_SERVER_PORT, json, listener, url);
    }

    public void createRowCollection(Context context, String json, ILiveOpsHTTPSCallback listener){
        String url = LiveOpsNetConfiguration.CREATE_ROW_COLLECTIONS;

        createWeakReferenceThread(context, LiveOpsNetConfiguration.ADBRIX_SERVER_PORT, json, listener, url);
    }

    public void countCollection(Context context, String json, ILiveOpsHTTPSCallback listener){
        String url =  LiveOpsNetConfiguration.COLLECTION_COUNT;
        createWeakReferenceThread(context, LiveOpsNetConfiguration.ADBRIX_SERVER_PORT, json, listener, url);
    }

    public void getCollectionRow(Context context, String json, ILiveOpsHTTPSCallback listener){
        String url =  LiveOpsNetConfiguration.GET_COLLECTION_ROW;
        createWeakReferenceThread(context, LiveOpsNetConfiguration.ADBRIX_SERVER_PORT, json, listener, url);
    }

    public void delCollectionRow(Context context, String json, ILiveOpsHTTPSCallback listener){
        String url =  LiveOpsNetConfiguration.DELETE_COLLECTION_ROW;
        createWeakReferenceThread(context, LiveOpsNetConfiguration.ADBRIX_SERVER_PORT, json, listener, url);
    }

    public void updateCollectionRow(Context context, String json, ILiveOpsHTTPSCallback listener){
        String url =  LiveOpsNetConfiguration.UPDATE_COLLECTION_ROW;
        createWeakReferenceThread(context, LiveOpsNetConfiguration.ADBRIX_SERVER_PORT, json, listener, url);
    }

    /**
     * Reads the app key from the manifest, builds a login body and sends it through the
     * background-flag variant. A missing key entry throws to the caller instead of reaching
     * listener.
     */
    public void login(Context context, String puid, String adId, String userId, ILiveOpsHTTPSCallback listener) {

        JSONObject msg = new JSONObject();
        String appKey = "";

        try {

            // GET_META_DATA is needed for metaData to be filled in; without that flag the Bundle
            // comes back null and the first check below fails.
            ApplicationInfo ai = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (ai.metaData == null) {
                throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
            }

            // When both key entries are present the first one wins; the second is only a fallback.
            if (ai.metaData.containsKey("adbrix_app_key") == true) {
                appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
            } else if (ai.metaData.containsKey("igaworks_app_key") == true) {
                appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
            } else {
                // This throw lands in the catch below, which replaces the message with a generic
                // manifest error.
                appKey = "";
                throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A missing package entry, a null Bundle and an absent key all end here, so a
            // misconfigured manifest stops the caller with an unchecked exception rather than a
            // logged error.
            throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
        }

        // Reached only when a key entry exists but its value is empty, since every missing case
        // threw above.
        if (appKey.equals("")) {
            Log.e("LiveOps", "Login exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
            return;
        }
        try {
            msg.put("appKey", appKey);
            // puid is left out when null or empty; adid and userId are put as given, and org.json
            // drops a key whose value is null.
            if (puid != null && !puid.equals("")) {
                msg.put("puid", puid);
            }
            msg.put("adid", adId);
            msg.put("userId", userId);
            msg.put("deviceType", "Android");
        } catch (Exception e) {
            // A failed put is only logged; the request is still sent below with the fields added
            // so far.
            Log.e("LiveOps", "! Error on login: " + e.getMessage());
        }

        createWeakReferenceThreadCBInBackground(context, LiveOpsNetConfiguration.ADBRIX_SERVER_PORT, msg.toString(), listener, LiveOpsNetConfiguration.LOGIN_USERS);
    }

    /**
     * Uses the same key lookup as login, then sends the enable flag and the current session id
     * through createWeakReferenceThread, the variant without the extra false argument.
     */
    public void enableUserPushService(Context context, String adid, Boolean enable, ILiveOpsHTTPSCallback listener){


        JSONObject msg = new JSONObject();
        String appKey = "";

        try {

            ApplicationInfo ai = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (ai.metaData == null) {
                throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
            }

            if (ai.metaData.containsKey("adbrix_app_key") == true) {
                appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
            } else if (ai.metaData.containsKey("igaworks_app_key") == true) {
                appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
            } else {
                appKey = "";
                throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
        }

        if (appKey.equals("")) {
            Log.e("LiveOps", "enableUserPushService exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
            return;
        }

        try {
            msg.put("appKey", appKey);
            // The body's puid field carries the adid parameter.
            msg.put("puid", adid);
            msg.put("enable", enable);
            msg.put("sessionId", LiveOpsUser.getSessionId());

            // The send sits inside the try, so unlike login a failed put means no request and no
            // callback.
            createWeakReferenceThread(context, LiveOpsNetConfiguration.ADBRIX_SERVER_PORT, msg.toString(), listener, LiveOpsNetConfiguration.ENABLE_PUSH_SERVICE_USERS);
        } catch (Exception e) {
            Log.e("Backend", "! Error on enableUserPushService: " + e.getMessage());
        }
    }

    /**
     * Sends the push registration id with puid, adid and the session id through the
     * background-flag variant.
     */
    public void updateRegistration(Context context, String puid, String adid, String registrationId, ILiveOpsHTTPSCallback listener) {

        JSONObject msg = new JSONObject();
        String appKey = "";

        try {

            ApplicationInfo ai = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (ai.metaData == null) {
                throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
            }

            if (ai.metaData.containsKey("adbrix_app_key") == true) {
                appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
            } else if (ai.metaData.containsKey("igaworks_app_key") == true) {
                appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
            } else {
                appKey = "";
                throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
        }

        if (appKey.equals("")) {
            Log.e("LiveOps", "updateRegistration exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
            return;
        }

        try {
            msg.put("appKey", appKey);
            msg.put("puid", puid);
            msg.put("adid", adid);
            // userId is read from local storage, not passed in, and goes into the body only when
            // it is non-empty.
            String userId = LiveOpsCommonDAO.getInstance().getUserId(context);
            if (!userId.equals("")) {
                msg.put("userId", userId);
            }
            msg.put("registrationId", registrationId);
            msg.put("sessionId", LiveOpsUser.getSessionId());

            createWeakReferenceThreadCBInBackground(context, LiveOpsNetConfiguration.ADBRIX_SERVER_PORT, msg.toString(), listener, LiveOpsNetConfiguration.UPDATE_REGISTRATION_USERS);
        } catch (Exception e) {
            Log.e("Backend", "! Error on updateRegistration: " + e.getMessage());
        }
    }

    /**
     * Nests jsonObj as an object under attrs, next to the app key, puid taken from adid, and the
     * session id.
     */
    public void saveUser(Context context, String adid, JSONObject jsonObj, ILiveOpsHTTPSCallback listener)
    {

        String appKey = "";

        try {

            ApplicationInfo ai = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (ai.metaData == null) {
                throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
            }

            if (ai.metaData.containsKey("adbrix_app_key") == true) {
                appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
            } else if (ai.metaData.containsKey("igaworks_app_key") == true) {
                appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
            } else {
                appKey = "";
                throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
        }

        if (appKey.equals("")) {
            Log.e("LiveOps", "saveUser exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
            return;
        }

        try {
            JSONObject msg = new JSONObject();
            msg.put("appKey", appKey);
            msg.put("puid", adid);
            msg.put("attrs", jsonObj);
            // The session id is read from LiveOpsUser when the body is built, so it reflects the
            // session current at that moment.
            msg.put("sessionId", LiveOpsUser.getSessionId());

            createWeakReferenceThreadCBInBackground(context, LiveOpsNetConfiguration.ADBRIX_SERVER_PORT, msg.toString(), listener, LiveOpsNetConfiguration.SAVE_USERS);
        } catch (Exception e) {
            Log.e("LiveOps", "! Error on saveUser: " + e.getMessage());
        }

    }

    /**
     * Takes the app key from the caller and skips the manifest lookup, so it never throws the
     * manifest RuntimeException. puid, adid and userId are each left out when null or empty, while
     * ck and sub_ck are always sent. For example, puid null, adid "" and userId "u1" give a body
     * with only appKey, userId, ck and sub_ck.
     */
    public void updateConversion(Context context, String appKey, String puid, String adid, String userId, long ck, long sub_ck, ILiveOpsHTTPSCallback listener) {

        try {
            JSONObject msg = new JSONObject();
            msg.put("appKey", appKey);
            if (puid != null && !puid.equals("")) {
                msg.put("puid", puid);
            }
            if (adid != null && !adid.equals("")) {
                msg.put("adid", adid);
            }
            if (userId != null && !userId.equals("")) {
                msg.put("userId", userId);
            }
            msg.put("ck", ck);
            msg.put("sub_ck", sub_ck);

            createWeakReferenceThreadCBInBackground(context, LiveOpsNetConfiguration.ADBRIX_SERVER_PORT, msg.toString(), listener, LiveOpsNetConfiguration.USER_UPDATE_CONVERSION);
        } catch (Exception e) {
            Log.e("LiveOps", "! Error on updateConversion: " + e.getMessage());
        }
    }

    /**
     * Asks the server to replace old_adid with new_adid and stores new_adid locally only on a
     * SUCCESS code. eventListener, which may be null, gets true on that path and false when the
     * reply is missing, empty, unparseable or has another code, or when building the body fails. A
     * missing app key throws or returns before eventListener is involved.
     */
    public void updateAdId(Context context, String old_adid, String new_adid, final ConnectionEventListener eventListener) {

        String appKey = "";

        try {

            ApplicationInfo ai = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (ai.metaData == null) {
                throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
            }

            if (ai.metaData.containsKey("adbrix_app_key") == true) {
                appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
            } else if (ai.metaData.containsKey("igaworks_app_key") == true) {
                appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
            } else {
                appKey = "";
                throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
        }

        if (appKey.equals("")) {
            Log.e("LiveOps", "saveUser exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
            return;
        }

        try {

            JSONObject msg = new JSONObject();
            msg.put("appKey", appKey);
            msg.put("old", old_adid);
            msg.put("new", new_adid);

            // The callback is built here rather than taken from the caller, so the caller learns
            // the outcome only through eventListener.
            createWeakReferenceThreadCBInBackground(context, LiveOpsNetConfiguration.ADBRIX_SERVER_PORT, msg.toString(), new ILiveOpsHTTPSCallback() {

                @Override
                public void callback(String responseString, Exception excpt) {
                    try {

                        if (excpt != null) {
                            Log.e("LiveOps", "!Error on updateAdId. >> " + excpt.getMessage().toString());
                            if( eventListener != null ) {
                                eventListener.onConnectionResponse(false);
                            }
                        } else if (responseString != null) {
                            if( !responseString.equals("") ) {
                                // A non-empty reply must be JSON with an integer code; a parse
                                // failure or missing code drops into the catch and reports false.
                                JSONObject result = new JSONObject(responseString);

                                int code = result.getInt("code");
                                if (code != SUCCESS) {
                                    Log.e("LiveOps", "Fail to update AdId! Result code: " + code);
                                    if( eventListener != null ) {
                                        eventListener.onConnectionResponse(false);
                                    }
                                }
                                else {
                                    // The new adid is saved only after the server confirms it, so
                                    // local storage keeps the old value whenever the update fails.
                                    LiveOpsCommonDAO.getInstance().setAdid(context, new_adid);
                                    Log.i("LiveOps", "Successfully update google adid");
                                    if( eventListener != null ) {
                                        eventListener.onConnectionResponse(true);
                                    }
                                }
                            }else {
                                if( eventListener != null ) {
                                    eventListener.onConnectionResponse(false);
                                }
                                Log.e("LiveOps", "!Error on updateAdId.");
                            }
                        } else {
                            Log.e("LiveOps", "!Error on updateAdId.");
                            if( eventListener != null ) {
                                eventListener.onConnectionResponse(false);
                            }
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        Log.e("LiveOps", "Error: " + e.getMessage().toString());
                        if( eventListener != null ) {
                            eventListener.onConnectionResponse(false);
                        }
                    }
                }

            }, LiveOpsNetConfiguration.UPDATE_ADID);



        } catch (Exception e) {
            // An exception while building the body ends here and reports false without any request
            // being sent.
            Log.e("LiveOps", "!Error on updateAdId.");
            if( eventListener != null ) {
                eventListener.onConnectionResponse(false);
            }
        }
    }

    /**
     * Static in-flight marker for getPopupInfo; being public and static, it is shared by every
     * caller and can be read or reset from other classes.
     */
    public static boolean onGetPopUpSpacesInfo = false;

    /**
     * Requests popup definitions along with the locally stored revision. cb is then told on the
     * main thread whether usable popup data is stored on the device.
     */
    public void getPopupInfo(final Context context, final LiveOpsPopupResourceEventListener cb){

        if(onGetPopUpSpacesInfo){
            Log.i("LiveOps", "LiveOps SDK sent request to get Popup Resource already.");
            return;
        }
        // The flag is set before the request goes out and cleared in the response callback, or
        // here when no app key can be read, so a second call made while a request is in flight
        // returns at once without calling cb.
        onGetPopUpSpacesInfo = true;

        JSONObject msg = new JSONObject();
        String appKey = "";

        try {

            ApplicationInfo ai = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if(ai.metaData == null){
                throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
            }

            if(ai.metaData.containsKey("adbrix_app_key") == true){
                appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
            }else if(ai.metaData.containsKey("igaworks_app_key") == true){
                appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
            }else{
                appKey = "";
                throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Cleared before rethrowing so that a manifest error does not block every later call.
            onGetPopUpSpacesInfo = false;
            throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
        }

        if (appKey.equals("")) {
            Log.e("LiveOps", "LiveOps >> Backend >> getPopupInfo: SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
            onGetPopUpSpacesInfo = false;
            return;
        }

        try {
            msg.put("appKey", appKey);
            // The stored revision is sent so that the reply's revision can be compared with it in
            // the callback.
            msg.put("revision", LiveOpsCommonDAO.getInstance().getPopupInfoRevision(context));
        } catch (Exception e) {
            Log.e("LiveOps", "LiveOps >> Backend >> getPopupInfo Error: " + e.getMessage());
        }

        ILiveOpsHTTPSCallback popupListener = new ILiveOpsHTTPSCallback() {

            @Override
            public void callback(String responseString, Exception excpt) {

                LiveOpsLogger.logging(context, "LiveOps", "GetPopUp Response: " + responseString, LiveOpsLogger.LOG_D, true);

                boolean isSuccess = false;
                try {
                    if(excpt != null || responseString == null) {
                        Log.e("LiveOps", "Fail to get PopUp info! " + excpt.getMessage().toString());

                    } else {

                        JSONObject result = new JSONObject(responseString);

                        int code = result.getInt("code");
                        // Any code other than SUCCESS leaves isSuccess false; cb is still called
                        // below with false.
                        if(code != SUCCESS){
                            Log.e("LiveOps", "Fail to get PopUp info! Result code: " + code);


                        }else {

                            int currentRevision = LiveOpsCommonDAO.getInstance().getPopupInfoRevision(context);
                            int returnRevision = result.getInt("revision");
                            // The reply counts as current only when popupSpaces is missing or
                            // null, the returned revision equals the stored one and local spaces
                            // exist. For example, stored 3, returned 3, null popupSpaces and a
                            // non-empty cache gives success without writing. A returned 4 goes to
                            // the store branch instead.
                            if(result.isNull("popupSpaces") && currentRevision == returnRevision && !LiveOpsCommonDAO.getInstance().getPopUpSpaces(context).isEmpty()){
                                Log.i("LiveOps", "Popup information is stored in local device already.");
                                isSuccess = true;
                            }else{

                                // The whole response string is handed over for storing, and
                                // success depends on that call returning true, so a failed store
                                // reports false.
                                if(PopUpHandler.storePopUpSpaces2SP(context, responseString)) {


                                    isSuccess = true;

                                    Log.i("LiveOps", "Successfully got and store popup info in local device.");
                                }



                            }
                        }
                    }


                    // Cleared before cb is posted, so code run from cb can start another
                    // getPopupInfo.
                    onGetPopUpSpacesInfo = false;

                    final boolean _isSuccess = isSuccess;

                    if(cb != null) {
                        // Posting to the main looper makes cb run on the UI thread rather than the
                        // network thread that called back.
                        Handler handler = new Handler(context.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onReceiveResource(_isSuccess);
                            }
                        });
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("LiveOps", "Fail to get PopUp info online! " + e.getMessage().toString());

                    // On any error the call still reports success when earlier popup spaces are
                    // stored, so cb(true) means usable local data, not necessarily a fresh
                    // download.
                    onGetPopUpSpacesInfo = false;

                    //try to recover local data
                    if(!LiveOpsCommonDAO.getInstance().getPopUpSpaces(context).isEmpty()){
                        Log.i("LiveOps", "Try to recover local data successfully.");
                        if(cb != null) {
                            Handler handler = new Handler(context.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    cb.onReceiveResource(true);
                                }
                            });
                        }
                    }else{
                        if(cb != null) {
                            Handler handler = new Handler(context.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    cb.onReceiveResource(false);
                                }
                            });
                        }
                    }

                }
            }
        };

        // Sends through the variant without the extra false argument, unlike login.
        createWeakReferenceThread(context, LiveOpsNetConfiguration.ADBRIX_SERVER_PORT, msg.toString(), popupListener, LiveOpsNetConfiguration.POPUP_INFO_REQUEST);


    }
}
