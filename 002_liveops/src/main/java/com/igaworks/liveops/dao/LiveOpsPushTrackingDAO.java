/*
 * Keeps a persistent queue of push tracking events in private shared preferences, one JSON string
 * per key, and reports them to the tracking server. An Add job enqueues one event, and a Dump job
 * walks the whole queue, cancelling each matching notification and then dropping, sending or
 * keeping each entry. Both jobs take one fair single-permit semaphore, so an Add waits while a
 * Dump runs, including its closing one-minute pause. Replies either remove an event or raise its
 * retry count, so an event is resent on later dumps until it succeeds, expires or runs out of
 * retries.
 */
package com.igaworks.liveops.dao;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.igaworks.core.IgawLogger;
import com.igaworks.liveops.net.AdbrixRequestManager;
import com.igaworks.liveops.pushservice.IPushTracking;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.util.CommonHelper;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveOpsPushTrackingDAO {

	/** =========== Push Dump job ============== */
	public class Dump implements Runnable {
		private Context context;
		public Dump(Context context) {
			this.context = context;
		}
		
		/**
		 * Returns early when the queue is empty or the static flag shows another dump is sending;
		 * the permit is released in the finally block only if it was acquired.
		 */
		public void run() {
			boolean acquired = false;
			try{
				// The size read here fixes how many counted entries end the batch, which the
				// counter i is compared against.
				Map<String,?> prefsMap = eventQueue.getAll();
				int size = prefsMap.size();
				if(size == 0){
					return;
				}
				int i=0;
				if(onSendTracking){
					IgawLogger.Logging(context, "LiveOps", "Skip >> onSendTracking: "+ onSendTracking, 2, true);
					return ;
				}
				onSendTracking = true;
				queueAvailable.acquire();
				acquired = true;
				for ( Map.Entry<String, ?> entry : prefsMap.entrySet() ) {
					final String key = entry.getKey();
					final String v  = (String)entry.getValue();
					
					try{
						// Keys double as notification ids, so a key that does not parse as an int
						// only prints the exception and the entry is still processed.
						NotificationManager mNotificationManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.cancel(Integer.parseInt(key));
					}catch (Exception e) {
						e.printStackTrace();
					}
					
					
					// Without a connection the entry stays queued for a later dump and is not
					// counted toward size.
					if(!CommonHelper.checkInternetConnection(context)){
						onSendTracking = false;
						continue;
					}
					if(v != null ) {
						String _ck = null; 
						String _sck = null;
						long _receive_time = -1;
						int _retry = -1;
						
						try {	
							JSONObject _eventToSend = new JSONObject(v);
							
							_ck = _eventToSend.getString(LIVEOPS_PUSH_TRACKING_CK);
							_sck = _eventToSend.getString(LIVEOPS_PUSH_TRACKING_SCK);
							_receive_time= _eventToSend.getLong(LIVEOPS_PUSH_RECEIVE_TIME);
							_retry = _eventToSend.getInt(RETRY_TIME);
						} catch (JSONException e) {	
							e.printStackTrace();
							removeKeyFromQueue(key);
							IgawLogger.Logging(context, "LiveOps", "Can't rebuild push tracking request, remove from queue and return", 2, false );
							// The entry still counts, so the flag is cleared when it was the last.
							if (++i == size) {
								onSendTracking = false;
							}
							continue;
						} 
						
						// Add stores retry_time 0 and each failed reply adds one, so an event is
						// sent at most six times (counts 0 through 5) and is dropped when a dump
						// reads 6.
						if(_retry > 5){
							removeKeyFromQueue(key);
							IgawLogger.Logging(context, "LiveOps", "Skip tracking event >> Reason: Retry number is more than: "+_retry, 2, true );
						} else {
							// That is 86,400,000 ms: an event received at time t is dropped once
							// the current time passes t plus this, or at once if ck or sck is
							// empty.
							final long one_day = 1000 * 60 * 60 * 24; // 1 day expiration
							Date currentTime = new Date();
							if(_ck.equals("") || _sck.equals("")|| currentTime.getTime() > _receive_time +one_day) {
								removeKeyFromQueue(key);
								IgawLogger.Logging(context, "LiveOps", "Skip tracking event >> Reason: Expiration"+_retry , 2, true);
							} else {
								AdbrixRequestManager adbrixRequestManager = AdbrixRequestManager.getInstance();
								// The reply comes back through this callback: ResultCode 1 removes
								// the entry under the key passed back, while any other code, an
								// empty reply or a parse failure raises its retry count instead.
								adbrixRequestManager.completeTrackingSession(context, _ck, _sck, new IPushTracking(){

									@Override
									public void callback(String conversionkey, String result) {
										try{
											if(result != null && !result.equals("")){
												JSONObject jsonObject = new JSONObject(result);
												if(jsonObject.has("ResultCode") && jsonObject.getInt("ResultCode") == 1){
													removeKeyFromQueue(conversionkey);	
													LiveOpsLogger.logging(Dump.this.context, "LiveOps", "LiveOps Push tracking response result : "+ result, 3, true);
												}else{
													storeAndRetry(conversionkey);
												}
											}else{
												storeAndRetry(conversionkey);
												Log.e("LiveOps", "push tracking responseResult null Error");
											}
										}catch (Exception e) {
											e.printStackTrace();
											storeAndRetry(conversionkey);
											IgawLogger.Logging(Dump.this.context, "IGAW_QA", e.getMessage() , 0 );
										}
										
									}
									
								});
								try 	{
									// Waits half a second after each request before moving on to
									// the next entry.
									Thread.sleep(500);
								} catch ( InterruptedException e) {}
							}
						}
						
					} else {
						removeKeyFromQueue(key);
						IgawLogger.Logging(context, "LiveOps", "Null push tracking request" , 2, true );
					}
					
					try {
						// After the last counted entry the job sleeps a minute while still holding
						// the permit, then clears the flag; with three entries, the third one
						// triggers this.
						if (++i == size ) {
							Thread.sleep(60 * 1000);
							onSendTracking = false;
							IgawLogger.Logging(context, "LiveOps", "Finished push tracking >> onSendTracking: "+ onSendTracking , 2, true );
						}
					} catch ( InterruptedException e) {}
				}
			} catch ( InterruptedException e ){
				e.printStackTrace();
			} catch(Exception e){
				e.printStackTrace();
				Log.e("LiveOps", "Error: "+e.getMessage());
			} finally {
				if (acquired) {
					queueAvailable.release();
				}
			}
		}
	}
	/** =========== Queue Control ============== */
	/** Remove Key*/
	protected synchronized void removeKeyFromQueue(String key) {
		// commit writes synchronously, so the removal is stored before the method returns;
		// failures are only printed.
		try{
			SharedPreferences.Editor editor = eventQueue.edit();
			editor.remove(key);
			editor.commit();	
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/** Get Value*/
	protected synchronized String getKeyFromQueue(String key) {
		// Returns null for an absent key, which storeAndRetry treats as already removed.
		return eventQueue.getString(key, null);
	}
	/** Value Store*/
	protected synchronized void setQueueItemForKey(String key, JSONObject value) {
		SharedPreferences.Editor editor = eventQueue.edit();
		// Replaces any value already stored under the same key.
		editor.putString(key, value.toString());
		editor.commit();
	}
	/**================ Add Push Tracking Queue ============== */
	public class Add implements Runnable {
		private String ck = null;
		private String sck = null;
		private String title = "";
		private String msg = "msg";
		private long receive_time = -1;
		public Add(String ck, String sck, long receivetime, String title, String msg) {
			this.ck = ck;
			this.sck = sck;
			this.receive_time = receivetime;
			this.title = title;
			this.msg = msg;
		}
		
		/**
		 * Events are keyed by ck, so adding an event whose ck is already queued replaces the
		 * earlier one and resets its retry count to 0.
		 */
		public void run(){
			try{
				// Blocks while a Dump holds the permit, including its final one-minute pause.
				queueAvailable.acquire();
				JSONObject event = new JSONObject();

				try {
					event.put(LIVEOPS_PUSH_TRACKING_CK, ck);
					event.put(LIVEOPS_PUSH_TRACKING_SCK, sck);
					event.put(LIVEOPS_PUSH_RECEIVE_TIME, receive_time);
					event.put(LIVEOPS_PUSH_TITLE, title);
					event.put(LIVEOPS_PUSH_MSG, msg);
					event.put(RETRY_TIME, 0);
				}
				catch (JSONException e) {
					Log.e("LiveOps", "Failed creating push tracking event for queueing"  );
					e.printStackTrace();
					return;
				}
				setQueueItemForKey(ck, event);
			}catch (InterruptedException e) {
				Log.e("LiveOps", "Interrupted adding event to push tracking queue"  );
				e.printStackTrace();
			} finally {
				queueAvailable.release();
			}
		}
	}
	
	public   static final String LIVEOPS_PUSH_TRACKING_SP = "LiveOpsTrackingSP";
	public   static final String LIVEOPS_PUSH_TRACKING_CK = "ck";
	public   static final String LIVEOPS_PUSH_TRACKING_SCK = "sck";
	public   static final String LIVEOPS_PUSH_RECEIVE_TIME = "receive_time";
	public   static final String LIVEOPS_PUSH_TITLE = "title";
	public   static final String LIVEOPS_PUSH_MSG = "msg";
	public   static final String RETRY_TIME = "retry_time";

	/**
	 * Persistent queue in the LiveOpsTrackingSP file, mapping each key to an event JSON string.
	 */
	private SharedPreferences eventQueue;
	/**
	 * One permit with fair ordering, shared by the Add and Dump jobs of this instance.
	 */
	private Semaphore queueAvailable; 
	
	public static final int MAX_DUMP_SIZE = 10;
	
	/**
	 * Static, so every instance shares this guard; a Dump that finds it set returns without
	 * sending anything.
	 */
	public static boolean onSendTracking = false; 
	
	public LiveOpsPushTrackingDAO(Context context) {
		this.eventQueue = context.getSharedPreferences(LIVEOPS_PUSH_TRACKING_SP,android.content.Context.MODE_PRIVATE);
		this.queueAvailable = new Semaphore(1,true);
	}
	
	/**
	 * A missing entry is left alone and a malformed one throws JSONException and is removed, so a
	 * reply for an event already removed does not recreate it.
	 */
	private synchronized void storeAndRetry(String conversionkey){
		try {
			String eventString = getKeyFromQueue(conversionkey);
			if (eventString == null) return;
			JSONObject retry_eventObj = new JSONObject(eventString);
			int retry_time = retry_eventObj.getInt(LiveOpsPushTrackingDAO.RETRY_TIME);
			
			// Stores the count plus one under the same key, so 2 becomes 3; Dump drops the event
			// once it reads more than 5.
			retry_eventObj.put(LiveOpsPushTrackingDAO.RETRY_TIME, retry_time+1);

			setQueueItemForKey(conversionkey, retry_eventObj);	
		} catch (JSONException e) {
			removeKeyFromQueue(conversionkey);
			Log.e("LiveOps","completeTrackingSession Error:"+ e.getMessage());
			e.printStackTrace();
		}
	}
}
