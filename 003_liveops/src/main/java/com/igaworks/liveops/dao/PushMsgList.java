/*
 * Keeps received push messages as JSON strings in a private SharedPreferences file, one entry per
 * conversion key, and remembers the most recent key in a static field. addPushMsg2List writes
 * synchronously with commit, getPushMsgList reads every stored value back, and clearPushMsgList
 * wipes the file on a background executor. Because entries are keyed by ck, a later message with
 * the same ck replaces the earlier one.
 */
package com.igaworks.liveops.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.igaworks.util.bolts_task.Task;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMsgList {
    public static final String PUSH_MSG_LIST = "pushMsgList";
    /**
     * Empty until the first addPushMsg2List call in this process; it is not read back from
     * preferences, so it starts empty again after a restart.
     */
    private static String lastConversionKey = "";

    public static SharedPreferences getPushMsgSP(Context context) {
        return context.getSharedPreferences(PUSH_MSG_LIST, Context.MODE_PRIVATE);
    }

    public static synchronized void addPushMsg2List(Context context, String ck, String sck, long receive_time, String title, String msg) {
        // Set before the JSON is built, so the key is recorded even when serialization fails and
        // the method returns without storing anything.
        lastConversionKey = ck;
        JSONObject jsonEvent = new JSONObject();

        try {
            jsonEvent.put("ck", ck);
            jsonEvent.put("sck", sck);
            jsonEvent.put("receive_time", receive_time);
            jsonEvent.put("title", title);
            jsonEvent.put("msg", msg);
        } catch (JSONException e) {
            Log.e("LiveOps", "Failed addPushMsg2List. " + e.getMessage());
            e.printStackTrace();
            return;
        }

        SharedPreferences.Editor edt = getPushMsgSP(context).edit();
        // The conversion key is the preference key, so storing a second message under the same ck
        // overwrites the first.
        edt.putString(ck, jsonEvent.toString());
        edt.commit();
    }

    public static ArrayList<String> getPushMsgList(Context context) {
        try {
            // Only the stored values are kept and the keys are dropped; the order follows the map
            // returned by getAll, so callers cannot rely on arrival order.
            Collection<String> c = (Collection<String>) getPushMsgSP(context).getAll().values();
            return new ArrayList<String>(c);
        }catch(Exception e){
            e.printStackTrace();
            Log.e("LiveOps", "getPushMsgList Error: "+e.getMessage());
        }
        // Any failure yields an empty list, never null.
        return new ArrayList<String>();
    }

    public static void clearPushMsgList(final Context context) {
        // Runs later on a worker, and apply is itself asynchronous, so a read right after this
        // call may still see the old entries.
        Task.BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences.Editor edt = getPushMsgSP(context).edit();
                    edt.clear();
                    edt.apply();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Synchronized on the class, the same lock addPushMsg2List takes when it writes the field.
     */
    public static synchronized String getLastConversion() {
        return lastConversionKey;
    }
}
