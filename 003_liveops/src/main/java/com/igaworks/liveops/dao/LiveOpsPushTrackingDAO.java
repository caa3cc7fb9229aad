/*
 * Queues push-tracking events in a private SharedPreferences file and later reports them to the
 * server in batches. Each event is stored under its ck as a JSON string holding ck, sck, receive
 * time, title, msg and a retry count. Add writes one event. Dump walks a snapshot of the queue: it
 * cancels the matching notification, sends events that are still valid, and drops events that are
 * malformed, expired or retried too often. The server callback either removes an event or raises
 * its retry count through storeAndRetry. A fair one-permit semaphore keeps Add from writing while
 * Dump holds the queue, and the static onSendTracking flag lets only one Dump run at a time across
 * all instances.
 */
package com.igaworks.liveops.dao;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.igaworks.core.IgawLogger;
import com.igaworks.liveops.net.AdbrixRequestManager;
import com.igaworks.liveops.pushservice.IPushTracking;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.util.CommonHelper;

import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveOpsPushTrackingDAO {
    
    public static final String LIVEOPS_PUSH_TRACKING_SP = "LiveOpsTrackingSP";
    public static final String LIVEOPS_PUSH_TRACKING_CK = "ck";
    public static final String LIVEOPS_PUSH_TRACKING_SCK = "sck";
    public static final String LIVEOPS_PUSH_RECEIVE_TIME = "receive_time";
    public static final String LIVEOPS_PUSH_TITLE = "title";
    public static final String LIVEOPS_PUSH_MSG = "msg";
    public static final String RETRY_TIME = "retry_time";
    
    public static final int MAX_DUMP_SIZE = 10;
    
    /**
     * Static, so it is shared by every instance in the process. Dump sets it under the class lock
     * and clears it when its pass ends.
     */
    public static volatile boolean onSendTracking = false;
    /**
     * Maps each ck to the JSON text of one event. Add and storeAndRetry write it, and Dump reads
     * it.
     */
    private SharedPreferences eventQueue;
    /**
     * Dump holds this permit for its whole pass, including the final 60-second wait, so an Add
     * started in that time blocks until Dump ends.
     */
    private Semaphore queueAvailable;
    
    public LiveOpsPushTrackingDAO(Context context){
        eventQueue = context.getSharedPreferences(LiveOpsPushTrackingDAO.LIVEOPS_PUSH_TRACKING_SP, Context.MODE_PRIVATE);
        queueAvailable = new Semaphore(1, true);
    }
    
    /**
     * A null or empty key is ignored. commit() writes synchronously, so the entry is gone before
     * the method returns.
     */
    protected synchronized void removeKeyFromQueue (String key) {
        try {
            if (key == null || key.equals("")) return;
            Editor updater = eventQueue.edit();
            updater.remove(key);
            updater.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns "" when the key is absent, and storeAndRetry treats "" as "nothing to retry".
     */
    protected synchronized String getKeyFromQueue(String key) {
        return eventQueue.getString(key, "");
    }

    /**
     * A second item under the same key replaces the first. queueItem must not be null, because
     * toString() is called on it.
     */
    protected synchronized void setQueueItemForKey(String key, JSONObject queueItem) {
        if (key == null || key.equals("")) return;
        Editor updater = eventQueue.edit();
        updater.putString(key, queueItem.toString());
        updater.commit();
    }
    
    /**
     * Builds one queue entry on whatever thread runs it. receive_time must be epoch milliseconds,
     * because Dump compares it with Date.getTime().
     */
    public class Add implements Runnable {
        private String ck = null;
        private String sck = null;
        private String title = "";
        private String msg = LIVEOPS_PUSH_MSG;
        private long receive_time = -1;
        
        public Add(String ck, String sck, long receive_time, String title, String msg) {
            this.ck = ck;
            this.sck = sck;
            this.receive_time = receive_time;
            this.title = title;
            this.msg = msg;
        }
        
        public void run() {
            try {
                // Waits while a Dump holds the permit.
                queueAvailable.acquire(); //prevents multiple dumps of the event queue.
                JSONObject jo_event = new JSONObject();
                try {
                    jo_event.put(LiveOpsPushTrackingDAO.LIVEOPS_PUSH_TRACKING_CK, ck);
                    jo_event.put(LiveOpsPushTrackingDAO.LIVEOPS_PUSH_TRACKING_SCK, sck);
                    jo_event.put(LiveOpsPushTrackingDAO.LIVEOPS_PUSH_RECEIVE_TIME, receive_time);
                    jo_event.put(LiveOpsPushTrackingDAO.LIVEOPS_PUSH_TITLE, title);
                    jo_event.put(LiveOpsPushTrackingDAO.LIVEOPS_PUSH_MSG, msg);
                    // Every new event starts with a retry count of 0, and storeAndRetry raises it
                    // by one for each failed report.
                    jo_event.put(RETRY_TIME, 0);
                } catch (JSONException e) {
                    Log.e("LiveOps", "Failed creating push tracking event for queueing");
                    e.printStackTrace();
                    return;
                }
                // The entry is keyed by ck, so a second push with the same ck overwrites the first
                // and resets its retry count to 0. A null or empty ck stores nothing.
                setQueueItemForKey(ck, jo_event);
            } catch (InterruptedException e) {
                Log.e("LiveOps", "Interrupted adding event to push tracking queue");
                e.printStackTrace();
            } finally {
                queueAvailable.release();
            }
        }
    }

    /**
     * Runs one reporting pass over the queue. It should run off the main thread, because it sleeps
     * 500 ms per sent event and 60 s at the end.
     */
    public class Dump implements Runnable {
        
        private Context context = null;
        
        public Dump(Context context) {
            this.context = context;
        }
        
        public void run() {
            boolean acquired = false;
            boolean owner = false;
            try {
                
                // This snapshot is taken once, so events added during the pass wait for the next
                // Dump. max_size marks the last entry for the final wait.
                Map<String, ?> allEvents = eventQueue.getAll();
                int max_size = allEvents.size();
                
                // With an empty queue the method returns before touching the flag, so owner stays
                // false and the finally block leaves the flag alone.
                if (max_size == 0) return;
                
                int current_size  = 0;
                
                // The check and the set of onSendTracking are made under one lock, so of two
                // Dumps started at the same moment only one passes this point.
                synchronized (LiveOpsPushTrackingDAO.class) {
                    if (onSendTracking) {
                        IgawLogger.Logging(context, "LiveOps", "Skip >> onSendTracking: " + onSendTracking, Log.VERBOSE, true);
                        return;
                    } else {
                        onSendTracking = true;
                        owner = true;
                    }
                }
                
                queueAvailable.acquire();
                acquired = true;

                for (Entry<String, ?> entry : allEvents.entrySet()) {
                    String queueKey = entry.getKey();
                    String json_event = (String)entry.getValue();
                    
                    try {
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The queue key, which is the ck, is used as the notification id. A ck
                        // that is not an integer throws, the exception is printed, and the event
                        // is still processed.
                        int id = Integer.parseInt(queueKey);
                        notificationManager.cancel(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    // Without a connection the entry stays queued for a later Dump and the shared
                    // flag is cleared. continue also skips the counter below, so if any entry
                    // takes this path, current_size never reaches max_size and the 60-second wait
                    // does not happen.
                    if (!CommonHelper.checkInternetConnection(context)) {
                        onSendTracking = false;
                        continue;
                    }
                    
                    if(json_event != null) {
                        
                        String _ck = null, _sck = null;
                        long _receive_time = -1;
                        int retry = -1;
                        
                        try {
                            JSONObject eventObj = new JSONObject(json_event);
                            // getString, getLong and getInt throw when a field is missing or has
                            // the wrong type, and the catch below then drops the entry.
                            _ck = eventObj.getString(LIVEOPS_PUSH_TRACKING_CK);
                            _sck = eventObj.getString(LIVEOPS_PUSH_TRACKING_SCK);
                            _receive_time= eventObj.getLong(LIVEOPS_PUSH_RECEIVE_TIME);
                            retry = eventObj.getInt(RETRY_TIME);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            removeKeyFromQueue(queueKey);
                            IgawLogger.Logging(context, "LiveOps", "Can't rebuild push tracking request, remove from queue and return", Log.VERBOSE, false);
                            continue;
                        }
                        
                        // Counts 0 through 5 are sent. Once failed reports have raised the stored
                        // count to 6, the next Dump removes the entry without sending it.
                        if (retry > 5) {
                            removeKeyFromQueue(queueKey);
                            IgawLogger.Logging(context, "LiveOps", "Skip tracking event >> Reason: Retry number is more than: " + retry, Log.VERBOSE, true);
                            
                        } else {
                            //추적 유호 기간
                            //24 * 60 * 60 * 1000
                            long push_expire_time = 86400000;
                            Date currentDate = new Date();
                        
                            // An event is sent only if ck and sck are non-empty and it is at most
                            // 24 hours old. For example, an event received at 1,000 ms is still
                            // sent at 86,401,000 ms but is dropped 1 ms later.
                            if(!_ck.equals("") && !_sck.equals("") && currentDate.getTime() <= _receive_time + push_expire_time) {
                                AdbrixRequestManager requestmanager = AdbrixRequestManager.getInstance();
                                
                                // The result arrives in the callback. ResultCode 1 removes the
                                // entry. Any other code, an empty or null result, or a parse error
                                // raises its retry count instead, leaving it for a later Dump.
                                requestmanager.completeTrackingSession(context, _ck, _sck, new IPushTracking() {
                                    
                                    public void callback(String conversionkey,String result) {
                                        
                                        try {
                                            if (result != null && !result.equals("")) {
                                                
                                                JSONObject jsonObject = new JSONObject(result);
                                                
                                                if (jsonObject.has("ResultCode") && jsonObject.getInt("ResultCode") == 1) {
                                                    removeKeyFromQueue(conversionkey);
                                                    LiveOpsLogger.logging(context, "LiveOps", "LiveOps Push tracking response result : "+result, Log.DEBUG, true);   
                                                } else {
                                                    storeAndRetry(conversionkey);
                                                }
                                                
                                            } else {
                                                storeAndRetry(conversionkey);
                                                Log.e("LiveOps", "push tracking responseResult null Error");
                                            }
                                            
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            storeAndRetry(conversionkey);
                                            IgawLogger.Logging(context, "IGAW_QA", e.getMessage(), 0);
                                        }
                                       
                                    }
                                    
                                });
                                
                                try {
                                    // Spaces requests 500 ms apart. An interruption only shortens
                                    // the pause.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) { }
                            } else {
                                //push 만료됨
                                removeKeyFromQueue(queueKey);
                                IgawLogger.Logging(context, "LiveOps", "Skip tracking event >> Reason: Expiration" + retry, Log.VERBOSE, true);
                            }
                        }
                        
                    } else {
                        removeKeyFromQueue(queueKey);
                        IgawLogger.Logging(context, "LiveOps", "Null push tracking request", Log.VERBOSE, true);
                    }
                    
                    try {
                        current_size++;
                        // Only after the last snapshot entry is handled does the pass wait 60 s,
                        // still holding the permit and the flag, so for that minute Adds block and
                        // other Dumps skip.
                        if(current_size == max_size) {
                            Thread.sleep(60000);
                            onSendTracking = false;
                            IgawLogger.Logging(context, "LiveOps", "Finished push tracking >> onSendTracking: " + onSendTracking, Log.VERBOSE, true);
                        }
                    } catch (InterruptedException e) { }
                
                }
                                
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("LiveOps", "Error: " + e.getMessage());
            } finally {
                if (acquired) {
                    queueAvailable.release();
                }
                // The flag is cleared here by the Dump that set it, including after exceptions.
                // A Dump that returned early leaves the flag of a running Dump alone.
                if (owner) {
                    onSendTracking = false;
                }
            }
        }
    }
    
    /**
     * Read, increment and write run under the instance lock that the three queue methods share, so
     * they are not interleaved with other writes made through those methods. For example, a stored
     * retry_time of 2 becomes 3. A key that is already removed changes nothing, and text that is
     * not valid JSON is deleted.
     */
    private synchronized void storeAndRetry(String conversionkey){
        try {
        
            if (conversionkey == null || conversionkey.equals("")) return;
            
            String retry_eventJsonStr = getKeyFromQueue(conversionkey);
            
            if(retry_eventJsonStr == null || retry_eventJsonStr.equals("")) return;
            
            JSONObject retry_eventObj = new JSONObject(retry_eventJsonStr);
            
            if (retry_eventObj == null) return;
            
            int retry = retry_eventObj.getInt(RETRY_TIME);
            
            retry_eventObj.put(RETRY_TIME, retry + 1);
            
            setQueueItemForKey(conversionkey, retry_eventObj);
            
        } catch (JSONException e) {
            removeKeyFromQueue(conversionkey);
            Log.e("LiveOps", "completeTrackingSession Error:" + e.getMessage());
            e.printStackTrace();
        }
    }
}
