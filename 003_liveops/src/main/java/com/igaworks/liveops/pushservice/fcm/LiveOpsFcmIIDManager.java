/*
 * Sends a new FCM token to the LiveOps backend together with an encrypted device id and the
 * advertising id, and keeps the token locally once the server accepts it. updateFcmToken first
 * reconciles the ad id stored by LiveOps with the one held by the core SDK. A mismatch sends an
 * ad-id update and defers the token, and a missing id also defers it. Deferred tokens go through
 * saveForRetry into a separate registration slot. A server reply with code 0 goes through
 * storeFCMToken, which records the token, the app version and a one-week expiry; the request
 * itself runs after a 3-second delay on the network executor.
 */
package com.igaworks.liveops.pushservice.fcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.IgawLogger;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.impl.InternalAction;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.net.BackendRequestManager;
import com.igaworks.liveops.net.ILiveOpsHTTPSCallback;
import com.igaworks.util.bolts_task.Continuation;
import com.igaworks.util.bolts_task.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveOpsFcmIIDManager {
    public void updateFcmToken(Context context, String token) {
        Log.d("LiveOps", "LiveOpsFcmIIDManager call updateFcmToken()");
        IgawLogger.Logging(context, "LiveOps", "FCM Token: " + token, Log.DEBUG, true);

        // Null or empty tokens are only logged; nothing is saved for retry in that case.
        if (token != null && token.equals("") == false) {
            final Context _context = context;
            final String _token = token;

            DeviceIDManger DidMgr = DeviceIDManger.getInstance(context);
            final String puid = DidMgr.getAESPuid(context);
            String google_ad_id = LiveOpsCommonDAO.getInstance().getAdid(context);
            String update_google_ad_id = CoreIDDAO.getInstance().getGoogleAdId(context);
            // Both stores hold an ad id but they differ, so the backend is asked to move from the
            // old id to the new one and this token is parked instead of being registered in the
            // same pass.
            if (google_ad_id.equals(update_google_ad_id) == false && google_ad_id.equals("") == false && update_google_ad_id.equals("") == false) {
                BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
                bm.updateAdId(context, google_ad_id, update_google_ad_id, null);
                Log.i("LiveOps", "LiveOpsFcmIIDManager.updateFcmToken fail because of updating adid. Retry later ");
                saveForRetry(context, token);
                return;
            }

            // LiveOps has no ad id yet but the core SDK does, so the core value is adopted and
            // persisted, and later calls then see the two stores agree.
            if (google_ad_id.equals("") && update_google_ad_id.equals("") == false) {
                google_ad_id = update_google_ad_id;
                LiveOpsCommonDAO.getInstance().setAdid(_context, update_google_ad_id);
            }

            // Neither store has an ad id, so the token is parked for a later retry.
            if (google_ad_id.equals("") && update_google_ad_id.equals("")) {
                Log.i("LiveOps", "LiveOpsFcmIIDManager.updateFcmToken: waiting for adid... Retry to send Token later ");
                saveForRetry(_context, _token);
                return;
            }

            final String _adid = google_ad_id;

            // By the branches above _adid is non-empty at this point; the final copies exist so
            // the anonymous classes can capture them.
            if (_adid != null && !_adid.equals("")) {
                Task.delay(3000).continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
                        bm.updateRegistration(_context, puid, _adid, _token, new ILiveOpsHTTPSCallback() {

                            @Override
                            public void callback(String responseString, Exception excpt) {
                                // Null body, transport exception or unparseable JSON all save the
                                // token for retry. A parsed reply with a non-zero code neither
                                // stores nor saves it.
                                if (excpt == null && responseString != null) {
                                    try {
                                        JSONObject response = new JSONObject(responseString);
                                        int responseCode = response.getInt("code");

                                        if (responseCode == 0) { // success case
                                            storeFCMToken(_context, _token);
                                            LiveOpsCommonDAO.getInstance().setRegisteredOnServer(_context, true);
                                            Log.i("LiveOps", "LiveOpsFcmIIDManager successfully registered FCM Token with LiveOps server");
                                        }
                                    } catch (JSONException e) {
                                        Log.i("LiveOps", "Fail to send registration Id to LiveOps Server. SDK will try again later. Error: " + e.getMessage().toString());
                                        saveForRetry(_context, _token);
                                    }
                                } else {
                                    Log.i("LiveOps", "Fail to send registration Id to LiveOps Server. SDK will try again later");
                                    saveForRetry(_context, _token);
                                }

                            }
                        });
                        return null;
                    }
                }, InternalAction.NETWORK_EXECUTOR);
            }
        } else {
            Log.d("LiveOps", "LiveOpsFcmIIDManager.updateFcmToken: token is empty");
        }
    }

    /**
     * Writes the token to the retry slot only when it differs from the confirmed registration id,
     * so an already registered token is not queued again: stored "A" with token "A" does nothing,
     * while token "B" is saved.
     */
    private void saveForRetry(Context context, String token) {

        String liveopsRegID = LiveOpsCommonDAO.getInstance().getGCMRegistrationId(context);

        if (token != null && token.equals(liveopsRegID) == false) {
            IgawLogger.Logging(context, "LiveOps", "Saved FCM Token for retrying successfully", Log.DEBUG, true);
            LiveOpsCommonDAO.getInstance().set3rdGCMRegistrationId(context, token);
        }

    }

    private void storeFCMToken(Context context, String registrationId) {
        final int appVersion = getAppVersion(context);
        Log.i("LiveOps", "Stored FCM Token in local storage");
        LiveOpsCommonDAO.getInstance().setAppVersion(context, appVersion);
        LiveOpsCommonDAO.getInstance().setGCMRegistrationId(context, registrationId);

        // 24 × 3,600,000 × 7 = 604,800,000 ms, which still fits in an int before it is added to
        // the long clock value.
        long expirationTime = System.currentTimeMillis() + (24 * 3600000 * 7); // expiration time is one week.
        LiveOpsCommonDAO.getInstance().setExpirationTime(context, expirationTime);
    }

    /**
     * Returns this package's versionCode; the checked lookup failure is rethrown unchecked, so it
     * would surface from the success callback of the registration.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
