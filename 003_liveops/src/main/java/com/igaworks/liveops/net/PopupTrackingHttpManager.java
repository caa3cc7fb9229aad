/*
 * Sends a popup-click conversion for a given ck at most once per process run, doing all network
 * work off the caller's thread. trackPopupClick records ck in the shared static list and then, on
 * InternalAction.NETWORK_EXECUTOR, reads the campaign history to choose the doConversion flag. It
 * also reads a stored user id and asks DeviceIDManger for the advertising ID. The ID callback
 * builds the request parameters and starts an HttpsUrlConnectionThreadForLiveOps whose callback
 * either marks the campaign history or hands the click to restoreConversion. restoreConversion
 * drops ck from the list and stores the click through PopupClickRestoreDAO.
 */
package com.igaworks.liveops.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.IgawLogger;
import com.igaworks.core.RequestParameter;
import com.igaworks.impl.InternalAction;
import com.igaworks.interfaces.HttpCallbackListener;
import com.igaworks.liveops.dao.PopupClickRestoreDAO;
import com.igaworks.liveops.dao.PopupHistoryDAO;
import com.igaworks.liveops.model.PopupHistoryModel;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.net.CommonHttpManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupTrackingHttpManager extends CommonHttpManager {

    /**
     * Process-wide list of conversion keys already sent (a failed send leaves it); it is not
     * synchronized, so two callers on different threads can race on contains/add.
     */
    public static List<String> TempProcessedConversionList = new ArrayList<String>();

    /**
     * Returns at once, so no result or error reaches the caller. Work moves from the executor to
     * the advertising-ID callback and then to a separate HTTP thread. ArrayList accepts null, so a
     * null ck is deduplicated like any other value.
     */
    public void trackPopupClick(final Context context, final String ck, final String spaceId, final String campaignId)
    {
        if (!TempProcessedConversionList.contains(ck)) { // 인메모리 단위에서 한번 실행된 conversion key 는 다시 실행하지 않음
            // The key is added before the background work is queued. A second call with the same
            // ck made while the first is still running is therefore skipped as well.
            TempProcessedConversionList.add(ck);

            InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String url = LiveOpsNetConfiguration.POPUP_TRACKING_DOMAIN;

                        LiveOpsLogger.logging(context, "LiveOps", String.format("TrackPopupClick at space key = %s campaign key = %s", spaceId, campaignId), LiveOpsLogger.LOG_D, true);

                        boolean doConversion = false;

                        // The flag is true when no history row exists, or when
                        // getIsDoConversionTrue() returns anything other than 1. For example, null
                        // history gives true, 1 gives false, and 0 gives true.
                        PopupHistoryModel cpHistory = PopupHistoryDAO.getDAO(context).getSingleCampaignHistory(spaceId, campaignId);
                        if (cpHistory == null)
                            doConversion = true;
                        else
                            doConversion = cpHistory.getIsDoConversionTrue() == 1 ? false : true;

                        if (doConversion)
                            LiveOpsLogger.logging(context, "LiveOps", String.format("TrackPopupClick for the first time at space key = %s campaign key = %s doConversion = true", spaceId, campaignId), LiveOpsLogger.LOG_I, true);
                        else
                            LiveOpsLogger.logging(context, "LiveOps", String.format("TrackPopupClick at space key = %s campaign key = %s doConversion = false", spaceId, campaignId), LiveOpsLogger.LOG_I, true);

                        // A missing stored user id becomes "". The usn parameter is therefore
                        // always sent, as an empty string at worst.
                        SharedPreferences demoPref = context.getSharedPreferences("persistantDemoForTracking", Context.MODE_PRIVATE);
                        String usn = demoPref.getString("userId", null);
                        if (usn == null)
                            usn = "";
                        // Final copies are needed because the anonymous callback classes below can
                        // capture only final locals.
                        final String _usn = usn; // set usn
                        final boolean _doConversion = doConversion;

                        //Advertising ID 조회
                        DeviceIDManger.getInstance(context).getAndroidADID(context,new AdvertisingIdClient.ADIDCallbackListener() {
                            @Override
                            public void onResult(AdvertisingIdClient.AdInfo adInfo) {
                                // With a null adInfo, only an error is logged. No request is made
                                // and restoreConversion is not called, so ck stays in the list for
                                // the rest of the process.
                                if(adInfo != null){
                                    RequestParameter parameter = RequestParameter.getATRequestParameter(context);
                                    HashMap<String, String> paramValuePair = new HashMap<String, String>();

                                    paramValuePair.put("ak", parameter.getAppkey());
                                    paramValuePair.put("ck", ck);
                                    paramValuePair.put("agreement_key", adInfo.getId());
                                    paramValuePair.put("usn", _usn);
                                    paramValuePair.put("doConversion", String.valueOf(_doConversion));

                                    // The request runs on its own thread object. The WeakReference
                                    // is dereferenced right away below to configure and start that
                                    // thread.
                                    WeakReference<Thread> threadW = new WeakReference<Thread>(new HttpsUrlConnectionThreadForLiveOps(context, 1, url,
                                            paramValuePair,
                                            new HttpCallbackListener() {
                                                @Override
                                                public void callback(String result) {
                                                    try {
                                                        // The literal "302" and any other non-empty result
                                                        // take the same action: logging and
                                                        // updateDoConversionTrueCol for this space and
                                                        // campaign. They differ only in which branch is
                                                        // taken.
                                                        if(result != null && result.equals("302"))
                                                        {
                                                            IgawLogger.Logging(context, "LiveOps", "Popupup click tracking: " + result, 2, true);
                                                            PopupHistoryDAO.getDAO(context).updateDoConversionTrueCol(spaceId, campaignId);
                                                        }
                                                        else if(result != null && !result.equals(""))
                                                        {
                                                            IgawLogger.Logging(context, "LiveOps", "Popupup click tracking: " + result, 2, true);

                                                            PopupHistoryDAO.getDAO(context).updateDoConversionTrueCol(spaceId, campaignId);
                                                        }
                                                        else
                                                        {
                                                            // A null or empty result counts as a failed send.
                                                            // restoreConversion lets the same ck be tried again
                                                            // and stores the click.
                                                            IgawLogger.Logging(context, "LiveOps", "Popupup click tracking: no response", 3, true);
                                                            restoreConversion(context, ck, spaceId, campaignId);
                                                        }
                                                    }
                                                    catch(Exception e)
                                                    {
                                                        e.printStackTrace();
                                                        IgawLogger.Logging(context, "IGAW_QA", "trackPopupClick Error : " + e.getMessage(), 0);
                                                        // An exception while handling the response also
                                                        // restores the click, so a failure inside the update
                                                        // is not lost.
                                                        restoreConversion(context, ck, spaceId, campaignId);
                                                    }
                                                }
                                            },
                                            false, false));

                                    threadW.get().setDaemon(true);
                                    threadW.get().start();
                                }else{
                                    Log.e("LiveOps",  "@trackPopupClick: google_ad_id is null");
                                }
                            }
                        });

                    } catch (Exception e) {
                        // This catches exceptions raised on the executor thread, such as the
                        // history lookup, preferences or the advertising-ID request. It restores
                        // the click the same way the HTTP callback does.
                        Log.e("LiveOps", "trackPopupClick Error: " + e.getMessage());
                        e.printStackTrace();
                        restoreConversion(context, ck, spaceId, campaignId);
                    }
                }
            });

        } else {
            Log.d("LiveOps", "PopupTrackingHttpManager >> conversionKey " + ck + " exists in cache >> Skip");
        }
    }

    /**
     * Undoes the in-memory deduplication so trackPopupClick can send this ck again. It also saves
     * ck, spaceId and campaignId as a JSON string. org.json's put with a null value removes that
     * key, so a null spaceId or campaignId is simply absent from the stored object. A
     * JSONException is only printed, and whatever was put so far is still stored.
     */
    private void restoreConversion(Context context, String ck, String spaceId, String campaignId) {
        TempProcessedConversionList.remove(ck);
        JSONObject restoreObj = new JSONObject();
        try {
            restoreObj.put("ck", ck);
            restoreObj.put("spaceId", spaceId);
            restoreObj.put("campaignId", campaignId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The stored entry's key is the current epoch time in milliseconds, written as a decimal
        // string.
        PopupClickRestoreDAO.addRestoreConversion(context, new Date().getTime() + "", restoreObj.toString());
    }
}
