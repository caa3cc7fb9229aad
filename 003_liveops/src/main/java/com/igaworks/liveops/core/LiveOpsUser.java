/*
 * Manages the one process-wide user record. It logs in from a cached property snapshot or by a
 * server request, reports conversion values, and syncs locally queued targeting properties to the
 * server. login fills staticUser and reflectLiveopsUserOnServer, a copy of what the server last
 * confirmed; setTargetData2SP queues values in a private SharedPreferences file; saveTargetData
 * then sends only the queued keys that differ from that copy. login and updateConversion first
 * reconcile the advertising id stored here with the one held by CoreIDDAO, and may defer their
 * work until that is settled. The flags isOnLogin and isOnsaveTargetData stop a second login or
 * save from starting while one is in progress.
 */
package com.igaworks.liveops.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.IgawLogger;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.impl.InternalAction;
import com.igaworks.liveops.cache.UserPropertyCache;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.RestoreUpdateConversionDAO;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;
import com.igaworks.liveops.net.BackendRequestManager;
import com.igaworks.liveops.net.ILiveOpsHTTPSCallback;
import com.igaworks.liveops.pushservice.ConnectionEventListener;
import com.igaworks.liveops.utils.LiveOpsLogger;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveOpsUser extends LiveOpsObject {

    /**
     * Returns the user built by the last successful login or cache load; it is null until one of
     * those completes.
     */
    public static LiveOpsUser getLiveOpsUser() {
        return staticUser;
    }

    /**
     * The current user, replaced by a new instance on every successful login; saveTargetData reads
     * it, and convertTargetDataSP2JSONObject also puts queued values into it.
     */
    private static LiveOpsUser staticUser;
    /**
     * Set when a login request starts and cleared on every completion path, so an overlapping
     * login's ad-id callback returns early without notifying its own listener.
     */
    private static boolean isOnLogin = false;
    /**
     * An independent copy of the user properties as last confirmed by the server or the cache;
     * queued values are diffed against it, so saveTargetData sends nothing until it is set.
     */
    private static JSONObject reflectLiveopsUserOnServer;
    private static final String TAG = "LiveOpsUser";
    /**
     * Name of the SharedPreferences file that holds targeting values waiting to be sent.
     */
    public static final String LIVEOPS_TARGET_DATA_SP = "Igaworks_Liveops_UserTargetData_SP";
    public static final String LIVEOPS_USER_PROPERTY_CACHE = "LiveOpsUserPropertyCache";

    /**
     * If no user is loaded or it has no sessionId, the exception is caught and logged and the
     * empty string is returned.
     */
    public static String getSessionId(){

        String sessionId = "";
        try {
            sessionId = staticUser.getString("sessionId");
        } catch (Exception e) {
            Log.d(TAG, "! Exeption raised: " + e.getMessage());
        }
        return sessionId;
    }

    /**
     * Sends the ck and sub_ck conversion values. A backup is kept through
     * RestoreUpdateConversionDAO whenever the send cannot happen now or fails, and it is cleared
     * only on a code 0 response.
     */
    public static void updateConversion(final Context context, long ck, long sub_ck) {
        String google_ad_id = LiveOpsCommonDAO.getInstance().getAdid(context);
        String update_google_ad_id = CoreIDDAO.getInstance().getGoogleAdId(context);  //LiveOps google_ad_id 업데이트 이후,

        // Example: stored id "A" and CoreIDDAO id "B", both non-empty and different; the values
        // are backed up, an id update is sent with no listener, and this call ends so the caller
        // can retry after the update.
        if(!google_ad_id.equals(update_google_ad_id) && !google_ad_id.equals("") && !update_google_ad_id.equals("")){
            BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
            RestoreUpdateConversionDAO.getInstance().backup(context, ck, sub_ck);
            //현재 sdk의 google_ad_id / Core sdk의 google_ad_id
            bm.updateAdId(context, google_ad_id, update_google_ad_id, null);
            Log.i("LiveOps", "Update adid. Retry to call updateConversion() later ");
            return;
        }
        else if(google_ad_id.equals("") && update_google_ad_id.equals("")){
            RestoreUpdateConversionDAO.getInstance().backup(context, ck, sub_ck);
            Log.i("LiveOps", "google_ad_id is not availabe yet. Retry to call updateConversion() later ");
            return;
        }
        else if(google_ad_id.equals("") && !update_google_ad_id.equals("")){
            google_ad_id = update_google_ad_id;
            LiveOpsCommonDAO.getInstance().setAdid(context, update_google_ad_id);
        }

        DeviceIDManger mgr = DeviceIDManger.getInstance(context);
        String puid = mgr.getAESPuid(context);

        String userId = LiveOpsCommonDAO.getInstance().getUserId(context);
        String appKey = "";
        try {
            // The app key comes from the application's manifest meta-data, and the first of the
            // two keys checked wins. A missing package, missing meta-data or missing both keys all
            // land in the catch below.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(ai.metaData == null)
                throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");

            if(ai.metaData.containsKey("adbrix_app_key"))
                appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
            else if (ai.metaData.containsKey("igaworks_app_key"))
                appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
            else {
                appKey = "";
                throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Each of those failures is rethrown unchecked, so updateConversion throws to its
            // caller instead of sending without an app key.
            throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));

        }

        BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
        // The callback runs when the request finishes; ck and sub_ck are captured so the same
        // values can be backed up again on failure.
        bm.updateConversion(context, appKey, puid, google_ad_id,  userId, ck, sub_ck, new ILiveOpsHTTPSCallback() {

            @Override
            public void callback(String responseString, Exception e) {
                // A transport error, an unparsable response and a non-zero code are handled alike:
                // the values are backed up for a later retry.
                if(e != null) {
                    Log.e(TAG, "! Failed to updateConversion: " + e.toString());
                    RestoreUpdateConversionDAO.getInstance().backup(context, ck, sub_ck);
                } else {
                    try {
                        JSONObject result = new JSONObject(responseString);
                        int resultcode = result.getInt("code");
                        if(resultcode == 0) {
                            Log.d(TAG, "! Successfully updated Conversion Info. " + responseString);
                            // Only a code 0 response removes the backup.
                            RestoreUpdateConversionDAO.getInstance().clear(context);
                        } else {
                            Log.e(TAG, "! Failed to updateConversion: " + responseString);
                            RestoreUpdateConversionDAO.getInstance().backup(context, ck, sub_ck);
                        }
                    } catch (JSONException e1) {
                        Log.e(TAG, "! Failed to updateConversion: " + e1.toString());
                        RestoreUpdateConversionDAO.getInstance().backup(context, ck, sub_ck);
                    }
                }

            }

        });
    }

    /**
     * Logs the current user in and reports the result to the listener.
     * A valid user property cache is used instead of a server call when no user is loaded yet.
     * @param context
     * @param uid user id
     * @param listener
     */
    public static void login(final Context context, final String uid, final ConnectionEventListener listener){

        String google_ad_id = LiveOpsCommonDAO.getInstance().getAdid(context);
        String update_google_ad_id = CoreIDDAO.getInstance().getGoogleAdId(context);  //LiveOps google_ad_id 업데이트 이후,

        // Same id check as updateConversion, but here the update's listener calls login again on
        // success, so the ids are compared again from the start; a failed update reports false to
        // the listener.
        if(!google_ad_id.equals(update_google_ad_id) && !google_ad_id.equals("") && !update_google_ad_id.equals("")){
            BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();

            //현재 sdk의 google_ad_id / Core sdk의 google_ad_id
            bm.updateAdId(context, google_ad_id, update_google_ad_id, new ConnectionEventListener() {
                @Override
                public void onConnectionResponse(boolean isSuccess) {
                    if(isSuccess){
                        login(context, uid, listener);
                    }
                    else if(listener != null){
                        listener.onConnectionResponse(false);
                    }
                }
            });
            Log.i("LiveOps", "Login fail because of updating adid. Retry later ");
            return;
        }
        else if(google_ad_id.equals("") && !update_google_ad_id.equals("")){
            google_ad_id = update_google_ad_id;
            LiveOpsCommonDAO.getInstance().setAdid(context, update_google_ad_id);
        }

        final DeviceIDManger mgr = DeviceIDManger.getInstance(context);
        final String puid = mgr.getAESPuid(context);

        // An empty puid still proceeds; the request then identifies the device by advertising id
        // alone.
        if(puid.equals("")){
            LiveOpsLogger.logging(context, "LiveOps", "Login with adid only", Log.DEBUG, true);
        }

        // obtain cache if valid.
        UserPropertyCache.UserPropertyCacheModel model = UserPropertyCache.getInstance().getUserpUserPropertyCacheModel(context, google_ad_id);
        // The cache is keyed by the advertising id. It only skips the network when no user is
        // loaded yet, so a login while a user already exists always goes to the server.
        if(model.isValidCache)
        {
            try {
                if (staticUser == null) {
                    staticUser = new LiveOpsUser();
                    staticUser.setResponse(context, new JSONObject(model.userJsonStr));
                    // A separate parse of the cached string gives the server snapshot, so later
                    // puts into staticUser leave it unchanged.
                    reflectLiveopsUserOnServer = new JSONObject(model.userJsonStr);

                    if (listener != null) {
                        listener.onConnectionResponse(true);
                    }

                    LiveOpsLogger.logging(context, "LiveOps", "/users/login >> Got data from UserPropertyCache successfully", Log.VERBOSE, true);
                    LiveOpsLogger.logging(context, TAG, "login succeded: " + staticUser.getString("objectId"), Log.VERBOSE, false);

                    return;
                }

            }
            catch (Exception je){
                // A cached string that fails to parse is logged, and the code falls through to the
                // network login.
                LiveOpsLogger.logging(context, "LiveOps", "/users/login >> UserPropertyCache Exception: " + je.getMessage(), LiveOpsLogger.LOG_E, true);
            }
        }

        // The network login runs on the shared executor and waits for a fresh advertising id from
        // the platform before sending anything.
        InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    DeviceIDManger.getInstance(context).getAndroidADID(context, new AdvertisingIdClient.ADIDCallbackListener() {
                        @Override
                        public void onResult(AdvertisingIdClient.AdInfo adInfo) {
                            try{
                                if (adInfo != null) {
                                    // The guard is set only after an ad id arrives; every later
                                    // failure and completion path below resets it.
                                    if (isOnLogin) {
                                        IgawLogger.Logging(context, "LiveOps", "login already called.", Log.DEBUG);
                                        return;
                                    } else {
                                        isOnLogin = true;
                                    }

                                    final Context loginContext = context;
                                    BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();

                                    // The fresh id replaces the stored one, and the request uses
                                    // it rather than the id reconciled above.
                                    LiveOpsCommonDAO.getInstance().setAdid(context, adInfo.getId());

                                    bm.login(context, puid, adInfo.getId(), uid, new ILiveOpsHTTPSCallback() {
                                        @Override
                                        public void callback(String responseString, Exception excpt) {
                                            if (excpt != null) {
                                                Log.e(TAG, "Exception raised: " + excpt.getMessage());
                                                isOnLogin = false;

                                                if(listener != null)
                                                    listener.onConnectionResponse(false);

                                                return;
                                            }
                                            try {
                                                JSONObject response = new JSONObject(responseString);

                                                // A response without a "user" object throws here and
                                                // falls to the catch that reports failure.
                                                JSONObject user = response.getJSONObject("user");
                                                staticUser = new LiveOpsUser();
                                                staticUser.setResponse(loginContext, user);
                                                // The copy is taken before the targeting keys below
                                                // are put into staticUser, so it still holds the
                                                // server's values and the diff in saveTargetData
                                                // finds each changed key.
                                                reflectLiveopsUserOnServer = new JSONObject(user.toString());

                                                LiveOpsLogger.logging(loginContext, TAG, "login succeded: " + staticUser.getString("objectId"), Log.VERBOSE, false);

                                                //targeting data
                                                try{
                                                    // Each targeting key is queued in preferences and
                                                    // also put on staticUser. Country, language and
                                                    // platform are rewritten whenever they differ, while
                                                    // model and OS version are only filled in when
                                                    // missing.
                                                    String gp1 = Locale.getDefault().getCountry();
                                                    // Example: the server has gp1 "KR" and the default
                                                    // locale's country is "US", so "US" is queued and
                                                    // set locally.
                                                    if(!staticUser.has("gp1") || staticUser.getString("gp1") == null || staticUser.getString("gp1").equals("") || !staticUser.getString("gp1").equals(gp1)){
                                                        setTargetData2SP(loginContext, "gp1", gp1);
                                                        staticUser.put("gp1" , gp1);
                                                    }

                                                    String gp4 = Locale.getDefault().getLanguage();
                                                    if(!staticUser.has("gp4") || staticUser.getString("gp4") == null || staticUser.getString("gp4").equals("") || !staticUser.getString("gp4").equals(gp4)){
                                                        setTargetData2SP(loginContext, "gp4", gp4);
                                                        staticUser.put("gp4" , gp4);
                                                    }

                                                    if(!staticUser.has("gp5") || staticUser.getString("gp5") == null || staticUser.getString("gp5").equals("")){
                                                        String gp5 = "";
                                                        // A null or empty model leaves gp5 untouched.
                                                        if(Build.MODEL != null && !Build.MODEL.equalsIgnoreCase(""))
                                                            gp5 = Build.MODEL;

                                                        if(!gp5.equals("")){
                                                            setTargetData2SP(loginContext, "gp5", gp5);
                                                            staticUser.put("gp5" , gp5);
                                                        }
                                                    }

                                                    String gp7 = "android";
                                                    if(!staticUser.has("gp7") || staticUser.getString("gp7") == null || staticUser.getString("gp7").equals("") || !staticUser.getString("gp7").equals(gp7)){
                                                        setTargetData2SP(loginContext, "gp7", gp7);
                                                        staticUser.put("gp7" , gp7);
                                                    }

                                                    if(!staticUser.has("ap10") || staticUser.getString("ap10") == null || staticUser.getString("ap10").equals("")){
                                                        String os = "";
                                                        // Example: release "13" gives ap10 "a_13"; with no
                                                        // release string, no ap10 is written.
                                                        if(Build.VERSION.RELEASE != null && !Build.VERSION.RELEASE.equalsIgnoreCase("")) {
                                                            os = Build.VERSION.RELEASE;
                                                            String ap10 = "a_" + os;
                                                            setTargetData2SP(loginContext, "ap10", ap10);
                                                            staticUser.put("ap10", ap10);
                                                        }
                                                    }

                                                }
                                                catch (Exception exc){
                                                    // Errors in this block are only logged, so a
                                                    // targeting problem never turns the login into a
                                                    // failure.
                                                    Log.w("LiveOps" , "Targeting data -Internal error: " + exc.getMessage());
                                                    exc.printStackTrace();
                                                }

                                                //targeting data
                                                saveTargetData(loginContext);

                                                isOnLogin = false;
                                                try{
                                                    // Stores the login time, puid and server snapshot,
                                                    // so a later login with the same advertising id can
                                                    // skip the network while the cache stays valid.
                                                    UserPropertyCache userPropertyCache = UserPropertyCache.getInstance();
                                                    userPropertyCache.setLastLoginTime(loginContext);
                                                    userPropertyCache.setDeviceId(loginContext, staticUser.getString("puid"));
                                                    userPropertyCache.setUserPropertiesCache(loginContext, reflectLiveopsUserOnServer);

                                                    LiveOpsLogger.logging(context, "LiveOps", "/users/login >> Updated UserPropertyCache successfully", Log.VERBOSE, true);
                                                }
                                                catch (Exception ec){
                                                    LiveOpsLogger.logging(loginContext, "LiveOps", "users/login >> UserPropertyCache Error: " + ec.getMessage(), LiveOpsLogger.LOG_E, true);
                                                }

                                                // Success is reported whether or not the cache write
                                                // above worked.
                                                if(listener != null)
                                                    listener.onConnectionResponse(true);
                                            } catch (Exception e) {
                                                // When the response is malformed, isOnLogin is
                                                // reset and the listener is told of the failure.
                                                Log.e(TAG, "Exception raised while set staticUser: " + e.getMessage());
                                                isOnLogin = false;

                                                if(listener != null)
                                                    listener.onConnectionResponse(false);
                                            }
                                            // Reached after both branches above, so the flag is
                                            // clear whichever way the response was handled.
                                            isOnLogin = false;
                                        }
                                    });
                                } else {
                                    // A null ad info ends the login as a failure without sending a
                                    // request.
                                    Log.e(TAG, "LiveOpsUser login failed due to empty adInfo");
                                    isOnLogin = false;

                                    if(listener != null)
                                        listener.onConnectionResponse(false);
                                }
                            } catch(Exception e) {
                                // Exceptions raised while handling the ad id or setting up the
                                // request end here, reporting failure once.
                                e.printStackTrace();
                                isOnLogin = false;

                                if(listener != null)
                                    listener.onConnectionResponse(false);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catches errors from starting the ad-id lookup itself; the listener gets
                    // false.
                    Log.e("LiveOps", "Error: " + e.getMessage());
                    isOnLogin = false;

                    if(listener != null)
                        listener.onConnectionResponse(false);
                }
            }
        });
    }

    public LiveOpsUser(){

        // The parent is given the "_User" string and nothing else is set; staticUser is only
        // assigned by login.
        super("_User");
    }

    private static boolean isOnsaveTargetData = false;
    /**
     * Sends the queued targeting values that differ from the server snapshot. It needs a prior
     * login or cache load, because both staticUser and the snapshot must be set.
     */
    public static void saveTargetData(final Context context){
        if(staticUser == null) {
            Log.i("LiveOps", "Can not send Target data to LiveOps now. LiveOpsUser is null");
            return;
        }

        if(reflectLiveopsUserOnServer == null) {
            Log.i("LiveOps", "Can not send Target data to LiveOps now. LiveOpsUser is null");
            return;
        }

        // A second call while a request is outstanding returns at once; the flag is cleared on
        // every early return and at the end of the response callback.
        if (isOnsaveTargetData) {
            IgawLogger.Logging(context, "LiveOps", "LiveOpsUser.savingTargetData() was already called.", Log.DEBUG);
            return;
        } else {
            isOnsaveTargetData = true;
        }

        final Context saveContext = context;
        try{
            // Null means a JSON error while diffing and empty means nothing changed; in both cases
            // nothing is sent.
            final JSONObject jsonObj = convertTargetDataSP2JSONObject(saveContext);
            if(jsonObj == null) {
                isOnsaveTargetData = false;
                return;
            } else if(jsonObj.length() <= 0) {
                isOnsaveTargetData = false;
                return;
            }

            BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
            ILiveOpsHTTPSCallback cb = new ILiveOpsHTTPSCallback() {
                @Override
                public void callback(String responseString, Exception e) {
                    if(e != null){
                        Log.e("LiveOpsUser", "! Failed to set targeting data: "+jsonObj.toString());

                    }
                    else {
                        try{
                            JSONObject response = new JSONObject(responseString);
                            int resultCode = response.getInt("code");

                            // A non-zero code removes the sent keys from preferences, so rejected
                            // values are dropped rather than resent. A transport error skips this
                            // and leaves them queued for the next call.
                            if(resultCode != 0){
                                Iterator <?> keys = jsonObj.keys();

                                SharedPreferences targetDataMainSP;
                                targetDataMainSP = saveContext.getSharedPreferences(LIVEOPS_TARGET_DATA_SP, Context.MODE_PRIVATE);
                                SharedPreferences.Editor mainEd = targetDataMainSP.edit();

                                while (keys.hasNext())
                                {
                                    String key = (String)keys.next();

                                    mainEd.remove(key);
                                    LiveOpsLogger.logging(saveContext, TAG, "Targeting data response code: " + resultCode + " >> Remove key: " + key, Log.DEBUG, false);
                                }

                                // apply writes asynchronously, unlike the commit used when
                                // queuing.
                                mainEd.apply();
                            }
                            else{
                                LiveOpsLogger.logging(saveContext, TAG, "Targeting data is successfully set: "+jsonObj.toString(), Log.DEBUG);
                                if(staticUser != null){
                                    try {
                                        // After a success, the snapshot is rebuilt from
                                        // staticUser's response and written to the cache, so later
                                        // diffs and cached logins compare against the current
                                        // user.
                                        reflectLiveopsUserOnServer = new JSONObject(staticUser.getResponse().toString());

                                        try{
                                            UserPropertyCache userPropertyCache = UserPropertyCache.getInstance();
                                            userPropertyCache.setDeviceId(saveContext, staticUser.getString("puid"));
                                            userPropertyCache.setUserPropertiesCache(saveContext, reflectLiveopsUserOnServer);

                                            LiveOpsLogger.logging(saveContext, "LiveOps", "/users/save >> Updated UserPropertyCache successfully", Log.VERBOSE, true);
                                        }
                                        catch (Exception ec){
                                            LiveOpsLogger.logging(saveContext, "LiveOps", "users/save >> UserPropertyCache Error: " + ec.getMessage(), LiveOpsLogger.LOG_E, true);
                                        }

                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                        Log.e("LiveOps", "@saveTargetData >> Error: " + e1.getMessage().toString());
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {
                            LiveOpsLogger.logging(saveContext, TAG, "Targeting data Response Exception: " + ex.getMessage(), Log.DEBUG, true);
                        }
                    }

                    // Runs after every response branch, errors included, so the next save can
                    // start.
                    isOnsaveTargetData = false;
                }
            };

            try{
                // Same id adoption as in login, but two different non-empty ids are not reconciled
                // here; the stored id is sent.
                String google_ad_id = LiveOpsCommonDAO.getInstance().getAdid(saveContext);
                String update_google_ad_id = CoreIDDAO.getInstance().getGoogleAdId(context);  //LiveOps google_ad_id 업데이트 이후,

                if(google_ad_id.equals("") && !update_google_ad_id.equals("")){
                    google_ad_id = update_google_ad_id;
                    LiveOpsCommonDAO.getInstance().setAdid(context, update_google_ad_id);
                }

                // After the adoption above, this is true whenever either id is non-empty; with
                // both empty the save is skipped and the values stay queued.
                if(!google_ad_id.equals("") || !update_google_ad_id.equals("")){
                    bm.saveUser(saveContext, google_ad_id, jsonObj, cb);
                }
                else {
                    Log.d("LiveOps", "@saveTargetData : adid is not avaialbe");
                    isOnsaveTargetData = false;
                }
            }
            catch (Exception e){
                Log.e(TAG, "Exception raised while set setTargetingData: " + e.getMessage());
                isOnsaveTargetData = false;
            }
        }
        catch (Exception e) {
            Log.e("LiveOps", "Fail to saveTargetData >> "+ e.getMessage().toString());
            isOnsaveTargetData = false;
        }
    }

    /**
     * Five overloads cover the types SharedPreferences can store. Each ignores a null or empty key
     * and logs any exception instead of throwing.
     */
    public static void setTargetData2SP(Context context, String key, int value){
        try{
            if(key != null && !key.equals("")){
                updateTargetData2SP(context, key, value);
            }
        }
        catch (Exception e){
            Log.e(TAG, "Exception raised while set setTargetingData: " + e.getMessage());
        }
    }

    public static void setTargetData2SP(Context context, String key, long value){
        try{
            if(key != null && !key.equals("")){
                updateTargetData2SP(context, key, value);
            }
        }
        catch (Exception e){
            Log.e(TAG, "Exception raised while set setTargetingData: " + e.getMessage());
        }
    }

    public static void setTargetData2SP(Context context, String key, float value){
        try{
            if(key != null && !key.equals("")){
                updateTargetData2SP(context, key, value);
            }
        }
        catch (Exception e){
            Log.e(TAG, "Exception raised while set setTargetingData: " + e.getMessage());
        }
    }

    public static void setTargetData2SP(Context context, String key, boolean value){
        try{
            if(key != null && !key.equals("")){
                updateTargetData2SP(context, key, value);
            }
        }
        catch (Exception e){
            Log.e(TAG, "Exception raised while set setTargetingData: " + e.getMessage());
        }
    }

    public static void setTargetData2SP(Context context, String key, String value){
        try{
            if(key != null && !key.equals("")){
                updateTargetData2SP(context, key, value);
            }
        }
        catch (Exception e){
            Log.e(TAG, "Exception raised while set setTargetingData: " + e.getMessage());
        }
    }

    /**
     * The value arrives boxed and the instanceof chain picks the matching putter; writing a key
     * again replaces its earlier value, even one of another type.
     */
    private static void updateTargetData2SP(Context context, String key, Object value){
        LiveOpsLogger.logging(context, "LiveOps", "@updateTargetData2SP: key = "+ key +" ,value = "+ value, Log.DEBUG, true);
        SharedPreferences targetDataMainSP;
        targetDataMainSP = context.getSharedPreferences(LIVEOPS_TARGET_DATA_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor mainEd = targetDataMainSP.edit();

        if (value instanceof String) {
            mainEd.putString(key, (String)value);
        } else if (value instanceof Integer) {
            mainEd.putInt(key, (int)value);
        } else if (value instanceof Long) {
            mainEd.putLong(key, (long)value);
        } else if (value instanceof Float) {
            mainEd.putFloat(key, (float)value);
        } else if (value instanceof Boolean) {
            mainEd.putBoolean(key, (boolean)value);
        }

        // commit writes synchronously before returning.
        mainEd.commit();
    }

    /**
     * Builds the payload. Each stored entry is included when the snapshot lacks the key or holds a
     * different value, and every included value is also put on the current user; unchanged keys
     * are left out but stay in preferences.
     */
    private static JSONObject convertTargetDataSP2JSONObject(Context context){
        JSONObject json = new JSONObject();

        try {
            SharedPreferences targetDataMainSP;
            targetDataMainSP = context.getSharedPreferences(LIVEOPS_TARGET_DATA_SP, Context.MODE_PRIVATE);
            // getAll returns each value with its stored type, which selects the branch below.
            Map<String,?> keys = targetDataMainSP.getAll();

            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                Object value = entry.getValue();
                String key = entry.getKey();

                if (value instanceof String) {
                    if(reflectLiveopsUserOnServer.has(key)){
                        if(!reflectLiveopsUserOnServer.getString(key).equals(value)) {
                            json.put(key, (String) value);
                            if(getLiveOpsUser() != null)
                                getLiveOpsUser().put(key, (String) value);
                        }
                    }
                    else {
                        json.put(key, (String) value);
                        if(getLiveOpsUser() != null)
                            getLiveOpsUser().put(key, (String) value);
                    }
                } else if (value instanceof Integer) {
                    // If the snapshot's value for a key cannot be read as the needed type, the
                    // getter throws JSONException, the whole result becomes null, and nothing is
                    // sent.
                    if(reflectLiveopsUserOnServer.has(key)){
                        if(reflectLiveopsUserOnServer.getInt(key) != (int)value) {
                            json.put(key, (Integer) value);
                            if(getLiveOpsUser() != null)
                                getLiveOpsUser().put(key, (Integer) value);
                        }
                    }
                    else {
                        json.put(key, (Integer) value);
                        if(getLiveOpsUser() != null)
                            getLiveOpsUser().put(key, (Integer) value);
                    }
                } else if (value instanceof Long) {
                    if(reflectLiveopsUserOnServer.has(key)){
                        if(reflectLiveopsUserOnServer.getLong(key) != (long)value) {
                            json.put(key, (Long) value);
                            if(getLiveOpsUser() != null)
                                getLiveOpsUser().put(key, (Long) value);
                        }
                    }
                    else {
                        json.put(key, (Long) value);
                        if(getLiveOpsUser() != null)
                            getLiveOpsUser().put(key, (Long) value);
                    }
                } else if (value instanceof Float) {
                    // Floats go through their decimal string, so 0.1f becomes 0.1 rather than the
                    // widened 0.10000000149011612, and that double is both compared and sent.
                    double data = new BigDecimal(String.valueOf(value)).doubleValue();

                    if(reflectLiveopsUserOnServer.has(key)){
                        if(reflectLiveopsUserOnServer.getDouble(key) != data) {
                            json.put(key, data);
                            if(getLiveOpsUser() != null)
                                getLiveOpsUser().put(key, Double.valueOf(data));
                        }
                    }
                    else {
                        json.put(key, data);
                        if(getLiveOpsUser() != null)
                            getLiveOpsUser().put(key, Double.valueOf(data));
                    }
                } else if (value instanceof Boolean) {
                    if(reflectLiveopsUserOnServer.has(key)){
                        if(reflectLiveopsUserOnServer.getBoolean(key) != (boolean)value){
                            json.put(key, (Boolean) value);
                            if(getLiveOpsUser() != null)
                                getLiveOpsUser().put(key, (Boolean) value);
                        }
                    }
                    else {
                        json.put(key, (Boolean) value);
                        if(getLiveOpsUser() != null)
                            getLiveOpsUser().put(key, (Boolean) value);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON error discards the partial payload, but values already put on the current
            // user stay there.
            json = null;
        }

        return json;
    }

    /**
     * Delegates to the request manager, which reports the popup resources through cb.
     */
    public static void getPopUps(Context context, LiveOpsPopupResourceEventListener cb) {

        BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
        bm.getPopupInfo(context, cb);
    }

}
