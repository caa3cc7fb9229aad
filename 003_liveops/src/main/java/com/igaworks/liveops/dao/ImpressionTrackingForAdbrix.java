/*
 * Saves one popup impression per call into a private preferences file, as a JSON string keyed by
 * its creation time. setImpressionData builds the JSON on the calling thread, then starts a new
 * thread that writes and commits it through a shared editor. The preferences object and editor are
 * static fields, created on first use from the given Context and reused by every later call.
 */
package com.igaworks.liveops.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @deprecated
 *
 */
@Deprecated
public class ImpressionTrackingForAdbrix {

    /**
     * Filled lazily by getSharedPreference and then kept, so later Context arguments are not used
     * to open the file again.
     */
    protected static SharedPreferences livePopupImpressionSP;
    protected static SharedPreferences.Editor livePopupImpressionEditor;

    public static final String CPE_PROMOTION_IMPRESSION_SP_NAME="promotion_impression_sp";
    public static final String SP_CAMPAIGN_KEY="campaign_key";
    public static final String SP_RESOURCE_KEY="resource_key";
    public static final String SP_SPACE_KEY="space_key";
    public static final String SP_CREATED_AT="created_at";
    public static final String SP_CONVERSION_KEY="conversion_key";

    protected static ImpressionTrackingForAdbrix singleton;

    private ImpressionTrackingForAdbrix(){

    }

    public static ImpressionTrackingForAdbrix getInstance(){
        if(singleton==null)
            singleton=new ImpressionTrackingForAdbrix();

        return singleton;
    }

    private SharedPreferences getSharedPreference(Context context){
        if(livePopupImpressionSP==null)
            livePopupImpressionSP=context.getSharedPreferences(CPE_PROMOTION_IMPRESSION_SP_NAME, Context.MODE_PRIVATE);

        return livePopupImpressionSP;
    }

    /**
     * Synchronized on this instance, so writer threads calling through the same instance share one
     * editor rather than each creating one.
     */
    private synchronized SharedPreferences.Editor getEditor(Context context){
        if(livePopupImpressionEditor==null)
            livePopupImpressionEditor=getSharedPreference(context).edit();

        return livePopupImpressionEditor;
    }

    public void setImpressionData(final Context context,String conversion_key, final int campaignKey, final int resourceKey, final String spaceKey, final String createdAt,final boolean isFirstTime){

        JSONObject result=new JSONObject();

        try{
            result.put(SP_CAMPAIGN_KEY, campaignKey);
            result.put(SP_RESOURCE_KEY,resourceKey);
            result.put(SP_SPACE_KEY,spaceKey);
            result.put(SP_CREATED_AT,createdAt);
            // Integer.parseInt throws NumberFormatException for null or non-numeric keys; the
            // catch below logs it and the impression is saved without the key. If the key is
            // valid, it is stored as a number, for example "42" becomes 42.
            result.put(SP_CONVERSION_KEY,Integer.parseInt(conversion_key));
            // Put after the conversion key, so a failed parse also leaves isFirstTime out of the
            // saved record.
            result.put("isFirstTime",isFirstTime);
        }catch(JSONException | NumberFormatException e){
            e.printStackTrace();
            Log.e("LiveOps", "Popup impression Error: "+e.getMessage().toString());
        }

        final JSONObject resultObj=result;
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor=getEditor(context);
                // The creation time is the key, so a second impression with the same createdAt
                // replaces the first one.
                editor.putString(createdAt,resultObj.toString());
                editor.commit();
            }
        }).start();
    }

}
