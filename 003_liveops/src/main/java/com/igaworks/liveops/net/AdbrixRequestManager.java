/*
 * Reports a completed push-tracking session to the server. completeTrackingSession reads the app
 * key from manifest metadata on the calling thread. On the shared network executor it then fetches
 * the advertising ID, builds a JSON body and sends it on a daemon HTTPS thread. The server reply
 * reaches the IPushTracking callback together with _ck.
 */
package com.igaworks.liveops.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.RequestParameter;
import com.igaworks.impl.InternalAction;
import com.igaworks.interfaces.HttpCallbackListener;
import com.igaworks.liveops.pushservice.IPushTracking;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.net.JsonHttpsUrlConnectionThread;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AdbrixRequestManager extends LiveOpsNetConfiguration {

	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static AdbrixRequestManager am = null;

	private AdbrixRequestManager() {}

	public static AdbrixRequestManager getInstance() {
		if (am == null)
			am = new AdbrixRequestManager();
		return am;
	}

	/**
	 * Starts one request thread per call and returns at once, so the reply arrives later through
	 * listener. Errors while building or starting the thread are only printed and logged, never
	 * thrown.
	 */
	private void createWeakReferenceThread(Context context, int ssl_port, String queryString, HttpCallbackListener listener, String uri) {
		try {

			WeakReference<Thread> threadW = null;

			threadW = new WeakReference<Thread>(new JsonHttpsUrlConnectionThread(context,
					1, uri, queryString,
					listener, false, false)
			);

			// A daemon thread does not keep the JVM from exiting while the request is pending.
			threadW.get().setDaemon(true);
			threadW.get().start();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LiveOps", "AdbrixReqManager Thread Error:" + e.getMessage());
		}
	}

	public void completeTrackingSession(final Context context, final String _ck, final String _sck,
			final IPushTracking trackingCallback) {

		// Forwards the raw server reply with _ck to trackingCallback; when no callback is given,
		// the reply is dropped.
		HttpCallbackListener mHttpCallbackListener = new HttpCallbackListener() {

			@Override
			public void callback(String stringResult) {

				if (trackingCallback != null)
					trackingCallback.callback(_ck, stringResult);
			}
		};
		
		String appKey= "";
		
		// Get app key
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);

			if(ai.metaData != null){
				if (ai.metaData.containsKey("adbrix_app_key")) {
					Object o = ai.metaData.get("adbrix_app_key");
					appKey = String.valueOf(o);
				}
				
				else if (ai.metaData.containsKey("igaworks_app_key")){
					Object o = ai.metaData.get("igaworks_app_key");
					appKey = String.valueOf(o);
				}
				
				else{
					appKey="";
					throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. "); 
				}
			}
			else{
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag."); 
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}
		
		// Reached only when a key entry was found; an empty value ends the call after logging, and
		// nothing is sent.
		if(appKey.equals("")){
			Log.e("LiveOps", "completeTrackingSession exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
			return;
		}
		
		final String _appKey = appKey;
		
		// The ADID lookup and the request run off the calling thread, so this method returns
		// before anything is sent.
		InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
			
			@Override
			public void run() {
				DeviceIDManger.getInstance(context).getAndroidADID(context,
						new AdvertisingIdClient.ADIDCallbackListener() {
							@Override
							public void onResult(AdvertisingIdClient.AdInfo adInfo) {
								// Without advertising ID info nothing is sent and trackingCallback
								// is never called.
								if(adInfo!=null)
								{
									final int port = 443;
									
									JSONObject data = new JSONObject();
									JSONObject obj = new JSONObject();
									// A failed put is only logged; obj is still logged and sent
									// with whatever fields it holds so far.
									try {

										data.put("ak", _appKey);
										data.put("ck", _ck);
										data.put("sub_ck", _sck);
										
										RequestParameter param = RequestParameter.getATRequestParameter(context);
										
										DeviceIDManger mgr = DeviceIDManger.getInstance(context);
										String puid = mgr.getAESPuid(context);
										data.put("puid", puid);
										data.put("google_ad_id", adInfo.getId());
										data.put("adbrix_user_no", param.getADBrixUserNo());
										obj.put("ak", _appKey);
										// The body nests data as a JSON string under the json key
										// and repeats ak at the top level.
										obj.put("json", data.toString());
										obj.put("isEncode", false);
									} catch (Exception e) {
										Log.e("LiveOps", "completeTrackingSession exception: " + e.toString());
									}
									LiveOpsLogger.logging(context, "LiveOps",
											"Push tracking at :" + obj.toString(),
											Log.DEBUG,
											true);
									createWeakReferenceThread(context, 
											port,
											obj.toString(),
											mHttpCallbackListener,
											ADBRIX_completeTrackingSession);
								}
								else{
									Log.e("LiveOps", "@completeTrackingSession: google_ad_id is null");
								}
							}
						});
			}
		});
		

	}
}
