package com.igaworks.liveops;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.igaworks.IgawCommon;
import com.igaworks.impl.InternalAction;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.PopupClickRestoreDAO;
import com.igaworks.liveops.dao.RestoreUpdateConversionDAO;
import com.igaworks.liveops.livepopup.LiveDialogContentsCreator;
import com.igaworks.liveops.livepopup.LiveOpsDeepLinkEventListener;
import com.igaworks.liveops.livepopup.LiveOpsPopupEventListener;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;
import com.igaworks.liveops.livepopup.PopUpHandler;
import com.igaworks.liveops.model.LiveOpsPopupCampaign;
import com.igaworks.liveops.net.PopupTrackingHttpManager;
import com.igaworks.liveops.pushservice.ConnectionEventListener;
import com.igaworks.liveops.pushservice.LiveOpsGCMPushEnableEventListener;
import com.igaworks.liveops.pushservice.LiveOpsNotificationCallback;
import com.igaworks.liveops.pushservice.LiveOpsPushService;
import com.igaworks.liveops.pushservice.RegistrationIdEventListener;
import com.igaworks.liveops.pushservice.fcm.LiveOpsFcmIIDManager;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;
import com.igaworks.util.CommonHelper;
import com.igaworks.util.bolts_task.Continuation;
import com.igaworks.util.bolts_task.Task;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The Class IgawLiveOps.
 */
public class IgawLiveOps {

	/** The Constant TAG. */
	public static final String TAG = "LiveOps";
	public static final String LIVEOPS_DEEPLINK_JSON_KEY = "com.igaworks.liveops.deepLink";
	public static final String LIVEOPS_DEEPLINK_URL_KEY = "com.igaworks.liveops.deepLinkUrl";
	static int mRetry = 0;
	static Handler mHandler;

	private static boolean isInitialized = false;

	/**
	 * Setup LiveOps. It should be called main activity such as onCreate or
	 * onStart
	 *
	 * @param context
	 *            the context
	 * 
	 * 
	 */
	public static void initialize(final Context context) {
		try {
			// Work is queued on the shared publisher queue, so initialize returns at once and runs
			// in order with the other calls queued there.
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					try{
						
						// isInitialized is set only after the push service starts without
						// throwing; if it throws, the next call tries a first-time start again.
						if(isInitialized == false){
							
							LiveOpsPushService.initialize(context);

							isInitialized = true;
						}else{

							// A repeated call does not return early. It starts the push service
							// again on a separate thread after 15 seconds, so the queue is not
							// blocked while it waits.
							new Thread(new Runnable(){
								public void run() {
									try{
										Log.i(TAG, "LiveOps intialized already");
										Thread.sleep(1000*15);
										
										LiveOpsPushService.initialize(context);
									
									}catch(InterruptedException e){
										e.printStackTrace();
									}
								}
							}).start();
							
						}

					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Setup LiveOps with customer senderIDs.
	 *
	 * @param context
	 *            the context
	 * @param customer_senderIDs
	 *            the customer sender IDs
	 * 
	 * 
	 */
	public static void initialize(final Context context, final String customer_senderIDs) {

		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					try{
						
						// Same single-start rule as the one-argument initialize. A null or empty
						// sender list falls back to the default push setup.
						if(isInitialized == false){
							
							if (customer_senderIDs == null || customer_senderIDs.equals("")) {
								LiveOpsPushService.initialize(context);
							} else {
								LiveOpsPushService.initialize(context, customer_senderIDs);
								LiveOpsLogger.logging(context, TAG, "Multiple GCM senders feature is used.",
										Log.VERBOSE, true);
							}
							
							isInitialized = true;

						}else{
							new Thread(new Runnable(){
								public void run() {
									try{
										Log.i(TAG, "LiveOps intialized already");
										// The 15-second wait on a repeated call runs on its own
										// thread so the publisher queue keeps running.
										Thread.sleep(1000*15);
										
										if (customer_senderIDs == null || customer_senderIDs.equals("")) {
											LiveOpsPushService.initialize(context);
										} else {
											LiveOpsPushService.initialize(context, customer_senderIDs);
											LiveOpsLogger.logging(context, TAG, "Multiple GCM senders feature is used.",
													Log.VERBOSE, true);
										}
										
									}catch(InterruptedException e){
										e.printStackTrace();
									}
								}
							}).start();
							
						}

					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Notify service for resume status.
	 *
	 * @param context
	 *            the context
	 */
	public static void resume(final Context context) {

		try {
			if (LiveOpsUtils.isNetworkConnected(context)) {

					// The resume work starts 3 seconds (3000 ms) after the call and runs on the
					// background executor. It is skipped entirely when there is no network at the
					// time of the call.
					Task.delay(3000).continueWith(new Continuation<Void, Void>() {
						@Override
						public Void then(Task<Void> task) throws Exception {
							try {
								// Popup clicks that were stored for a later retry are sent again.
								// Each entry is a JSON string with "ck", "spaceId" and
								// "campaignId". A bad entry throws, which ends this loop but not
								// the steps below.
								ArrayList<String> conversionList = PopupClickRestoreDAO.getRestoreConversionList(context);
								PopupTrackingHttpManager httpManager = new PopupTrackingHttpManager();

								if (conversionList != null && conversionList.size() > 0) {

									for (String cv : conversionList) {
										JSONObject obj = new JSONObject(cv);

										httpManager.trackPopupClick(context, obj.getString("ck"), obj.getString("spaceId"), obj.getString("campaignId")); 
									}
								}

							}catch(Exception ex) {
								ex.printStackTrace();
								Log.e(TAG, "onLiveOpsResume >> PopupClickRestoreDAO Error: " + ex.getMessage());
							}

							// The temporary flag marks a push-enable value that was saved locally
							// but not yet confirmed by the server. It is cleared only on success,
							// so every resume retries until one call succeeds.
							boolean exist = LiveOpsCommonDAO.getInstance().hasTemporaryGcmPushEnable(context);
							if (exist) {
								Log.d(TAG, "On LiveOps Resume: hasTemporaryGcmPushEnable = " + exist);
								boolean latestValue = LiveOpsCommonDAO.getInstance().getLocalPushEnable(context);
								IgawLiveOps.enableService(context, latestValue, new LiveOpsGCMPushEnableEventListener() {
									@Override
									public void onEnableService(boolean isSuccess) {
										if (isSuccess) {
											LiveOpsCommonDAO.getInstance().clearTemportyGcmPushEnable(context);
										} else {
											Log.d(TAG, "OnLiveOpsResume >> Fail to update value. SDK will retry to send enableService later");
										}
									}
								});
							}

							// The push service resume and the target data upload run whether or
							// not the steps above failed.
							LiveOpsPushService.resume(context);

							saveTargetData(context);

							// needRestore is checked here and again inside the task because the
							// network executor may run it later, after the state has changed.
							if (RestoreUpdateConversionDAO.getInstance().needRestore(context)) {
								InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
									@Override
									public void run() {
										if (RestoreUpdateConversionDAO.getInstance().needRestore(context)) {
											int retryTime = RestoreUpdateConversionDAO.getInstance().getRetryTime(context);

											// Only retry counts 1, 2 or 3 trigger another
											// conversion update. Any other count drops the stored
											// restore state.
											if (retryTime < 4 && retryTime > 0) {
												long ck = RestoreUpdateConversionDAO.getInstance().getCK(context);
												long sub_ck = RestoreUpdateConversionDAO.getInstance().getSubCK(context);
												LiveOpsUser.updateConversion(context, ck, sub_ck);
											} else {
												//retryTime 값이 0 이하이거나 4 이상이면 리스토어 행위를 초기화시킨다. 
												RestoreUpdateConversionDAO.getInstance().clear(context);
											}
										}
									}
								});

							}

							return null;
						}

					}, Task.BACKGROUND_EXECUTOR);

			}

			boolean usePauseAPI = false;
			if (usePauseAPI && PopUpHandler.popupDialog != null && PopUpHandler.currentPopupCpList != null) {
				PopUpHandler.restorePopupForUnity();
			}

		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Target data is uploaded only when the network is up at call time. Offline calls are not
	 * queued; the next resume or flush uploads it.
	 */
	private static void saveTargetData(final Context context){
		try {
			if (LiveOpsUtils.isNetworkConnected(context)) {
				InternalAction.NETWORK_EXECUTOR.execute(new Runnable(){
					public void run() {
						LiveOpsUser.saveTargetData(context);
					}
				});
			}else {
				Log.d(TAG, "saveTargetData >> You are offline");
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Save all changes of targeting data into server including local target data save to SP.
	 *
	 * @param context
	 *            the context
	 */
	public static void flush(final Context context){
		try {
			// Going through the publisher queue makes flush run after any setTargetingData calls
			// that were queued before it.
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					try{
						saveTargetData(context);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Store the targeting data to the LiveOps object. (use String)
	 *
	 * @param context
	 *            the context
	 * @param key
	 *            the key
	 * @param value
	 *            the value -> It should be not null
	 */
	public static void setTargetingData(final Context context, final String key, final String value) {
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					try{
						// Empty or null keys and null values are dropped without any log.
						if(key == null || key.equals("") || value == null)
							return;

						//Data Save to SP
						LiveOpsUser.setTargetData2SP(context, key, value);

						// The value is written to SharedPreferences first, so it is kept even when
						// no LiveOps user exists yet; only the in-memory user is skipped.
						if (LiveOpsUser.getLiveOpsUser() == null) return;

						LiveOpsUser.getLiveOpsUser().put(key, value);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Store the targeting data to the LiveOps object. (use int)
	 *
	 * @param context
	 *            the context
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public static void setTargetingData(final Context context, final String key, final int value) {
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					try{
						// Primitive values cannot be null, so only the key is checked.
						if(key == null || key.equals(""))
							return;

						//Data Save to SP
						LiveOpsUser.setTargetData2SP(context, key, value);

						if (LiveOpsUser.getLiveOpsUser() == null) return;

						LiveOpsUser.getLiveOpsUser().put(key, value);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Store the targeting data to the LiveOps object. (use long)
	 *
	 * @param context
	 *            the context
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public static void setTargetingData(final Context context, final String key, final long value) {
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					try{
						if(key == null || key.equals(""))
							return;

						//Data Save to SP
						LiveOpsUser.setTargetData2SP(context, key, value);

						if (LiveOpsUser.getLiveOpsUser() == null) return;

						LiveOpsUser.getLiveOpsUser().put(key, value);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Store the targeting data to the LiveOps object. (use float. the value put to the LiveOps object is converted to double)
	 *
	 * @param context
	 *            the context
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public static void setTargetingData(final Context context, final String key, final float value) {
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					try{
						if(key == null || key.equals(""))
							return;
						LiveOpsUser.setTargetData2SP(context, key, value);

						// Going through the float's decimal string avoids binary widening. For
						// example, 0.1f becomes 0.1 instead of 0.10000000149011612.
						// SharedPreferences still receives the raw float.
						double data = new BigDecimal(String.valueOf(value)).doubleValue();

						// The null user check comes after the SharedPreferences write, so the
						// stored value does not depend on login.
						if (LiveOpsUser.getLiveOpsUser() == null) return;

						LiveOpsUser.getLiveOpsUser().put(key, data);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Store the targeting data to the LiveOps object. (use boolean)
	 *
	 * @param context
	 *            the context
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public static void setTargetingData(final Context context, final String key, final boolean value) {
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					try{
						if(key == null || key.equals(""))	return;

						LiveOpsUser.setTargetData2SP(context, key, value);

						if (LiveOpsUser.getLiveOpsUser() == null) return;

						LiveOpsUser.getLiveOpsUser().put(key, value);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * set GCM push enable or disable
	 *
	 * @param context
	 *            the context
	 * @param enable
	 * 			  boolean enable
	 * 
	 */
	public static void enableService(final Context context, final boolean enable){

		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					try{
						// If the stored value already matches and a value has been stored before,
						// nothing is sent. The hasLocalPushEnable check makes sure the first call
						// always goes through, even when the default reads the same as the
						// request.
						boolean currentValue = LiveOpsCommonDAO.getInstance().getLocalPushEnable(context);
						if (currentValue == enable && LiveOpsCommonDAO.getInstance().hasLocalPushEnable(context)) {
							Log.i(TAG, "Current value is " + enable);
						} else {
							//상태값을 로컬에 저장합니다. 

							//isEnabled
							LiveOpsCommonDAO.getInstance().setLocalPushEnable(context, enable);
							//HasTemporaryGcmPushEnable
							LiveOpsCommonDAO.getInstance().setTemporaryGcmPushEnable(context, enable);

							if (LiveOpsUtils.isNetworkConnected(context)) {
								// enableService 메쏘드를 3초 딜레이 후 호출합니다. 
								Task.delay(3000).continueWith(new Continuation<Void, Void>() {
									@Override
									public Void then(Task<Void> task) throws Exception {
										IgawLiveOps.enableService(context, enable, new LiveOpsGCMPushEnableEventListener() {
											@Override
											public void onEnableService(boolean isSuccess) {
												if (isSuccess) {
													LiveOpsCommonDAO.getInstance().clearTemportyGcmPushEnable(context);
												} else {
													Log.d(TAG, "Fail to update value. SDK will retry to send enableService later");
												}
											}
										});
										return null;
									}
								}, Task.BACKGROUND_EXECUTOR);
							} else {
								// Offline calls keep the pending mark; resume sends it when the
								// network is up.
								Log.i(TAG, "Can not update enableService = " + enable + "when you are offline. SDK will retry later");
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * set GCM push enable or disable
	 *
	 * @param context
	 *            the context
	 * @param enable 
	 * 
	 */
	@Deprecated
	static void enableService(final Context context, final boolean enable, final LiveOpsGCMPushEnableEventListener listener){

		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					try{
						String msg = ">> Without listener";
						if (listener != null) {
							msg = ">> With Listener";
						}

						Log.i(TAG, "enableService : " + enable + msg);

						LiveOpsPushService.enableService(context, enable, listener);
					}catch(Exception e){
						// Any exception from the push service is reported as a failure on the main
						// thread, so the caller's pending mark stays set.
						final Handler mainHandler = new Handler(context.getMainLooper());

						try{
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if (listener != null) {
										listener.onEnableService(false);
									}
								}
							});
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}


	}


	/**
	 * setNormalClientPushEvent 
	 * 
	 * @param ctx
	 *            the context
	 * @param eventId
	 * 			   	int
	 * @param second
	 * 			   	long
	 * @param contentText 
	 * 			   	String
	 * @param alwaysIsShown
	 * 			   	boolean
	 */
	public static void setNormalClientPushEvent(Context ctx, long second, String contentText, int eventId, boolean alwaysIsShown){
		try{			
			// These client push wrappers run on the caller's thread, not the publisher queue, and
			// ignore any exception.
			LiveOpsPushService.setNormalClientPushEvent(ctx, second, contentText, eventId, alwaysIsShown);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * setBigTextClientPushEvent 
	 * 
	 * @param ctx
	 *            the context
	 * @param eventId
	 * 			   	int
	 * @param second
	 * 			   	long
	 * @param contentText 
	 * 			   	String
	 * @param alwaysIsShown
	 * 			   	boolean
	 * 			   	
	 * @param bigContentTitle 
	 * 				String
	 * @param bigText 
	 * 				String
	 * @param summaryText 
	 * 				String
	 * 
	 */
	public static void setBigTextClientPushEvent(Context ctx, long second, String contentText,String bigContentTitle, String bigText, String summaryText, int eventId, boolean alwaysIsShown){
		try{
			LiveOpsPushService.setBigTextClientPushEvent(ctx, second, contentText, bigContentTitle, bigText, summaryText, eventId, alwaysIsShown);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * setBigPictureClientPushEvent 
	 * 
	 * @param ctx
	 *            the context
	 * @param eventId
	 * 			   	int
	 * @param second
	 * 			   	long
	 * @param contentText 
	 * 			   	String
	 * @param alwaysIsShown
	 * 			   	boolean
	 * 			   	
	 * @param bigPictureUrl 
	 * 				String
	 * @param bigContentTitle 
	 * 				String
	 * @param summaryText 
	 * 				String
	 * 
	 */
	public static void setBigPictureClientPushEvent(Context ctx, long second, String contentText,
			String bigContentTitle, String summaryText,String bigPictureUrl, int eventId, boolean alwaysIsShown){
		try{

			LiveOpsPushService.setBigPictureClientPushEvent(ctx, second, contentText, bigContentTitle, summaryText, bigPictureUrl, eventId, alwaysIsShown);
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * cancelClientPushEvent
	 *
	 * @param ctx
	 *            the context
	 * @param eventId
	 * 			   int		   event id
	 */
	public static void cancelClientPushEvent(Context ctx, int eventId){
		try{
			LiveOpsPushService.cancelClientPushEvent(ctx, eventId);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * setLiveOpsNotificationCallback
	 *
	 * @param cb
	 *            LiveOpsNotificationCallback  	
	 */
	@Deprecated
	public static void setLiveOpsNotificationCallback(LiveOpsNotificationCallback cb){
		try{
			LiveOpsPushService.setLiveOpsNotificationCallback(cb);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Passes the intent to the push service.
	 * If you want to get launch event for push notification, you write intent parameter just Like this. IgawLiveOps.onNewIntent(this, getIntent())
	 * @param ctx
	 * 		the context
	 * @param intent
	 * 		Intent
	 * 
	 */
	public static void onNewIntent(Context ctx, Intent intent){
		try{
			// Pass the launching intent here so the push service can read its launch data.
			LiveOpsPushService.onNewIntent(ctx, intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * If this flag is true, LiveOps SDK will not generate notifications and the app has to do it itself.
	 * @param isCustomNotification
	 * 
	 */
	public static void setCustomNotificationFlag(final Context context, final boolean isCustomNotification){
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					// The flag is stored in preferences, so it stays in effect across launches
					// until it is set again.
					LiveOpsCommonDAO.getInstance().setUseCustomNotificationFlag(context, isCustomNotification);

					if (isCustomNotification) {
						Log.i(TAG, "You set custom Notification Flag to true. LiveOps SDK will not generate notification. You have to do it yourself.");
					} else {
						Log.i(TAG, "You set custom Notification Flag to false. LiveOps SDK will generate notification for you.");
					}

				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * if you want to use a default launcher icon of apps, this api is not need. but is you want to use another icon, you should set it
	 * 
	 */
	@Deprecated
	public static void setNotificationIconName(final Context context, final String smallIconName) {
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					LiveOpsCommonDAO.getInstance().setNotificationIconName(context, smallIconName);
					// A null icon name throws here inside the queued task; the setter above has
					// already run by then.
					if (smallIconName.equals("")) {
						LiveOpsLogger.logging(context, TAG, "Notification icon image is set to empty. Use default icon", Log.VERBOSE, true);
					} else {
						LiveOpsLogger.logging(context, TAG, "Notification icon image is set to /res/drawable/" + smallIconName, Log.VERBOSE, true);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * if you want to use a default launcher icon of apps, this api is not need. but is you want to use another icon, you should set it
	 * 
	 * @param context
	 * 		context
	 * @param _smallIcon
	 * 		String
	 * @param _largeIcon
	 * 		String
	 * @param iconbackground_argb
	 * 		int
	 */
	public static void setNotificationIconStyle(final Context context, final String _smallIcon, final String _largeIcon, final int iconbackground_argb) {
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					try{
						String smallIcon = _smallIcon;
						String largeIcon = _largeIcon;

						// Null icon names are stored as empty strings, and empty means the default
						// small icon or no large icon.
						if (_smallIcon == null) {
							smallIcon = "";
						}

						if (_largeIcon == null) {
							largeIcon = "";
						}

						LiveOpsCommonDAO.getInstance().setNotificationIconStyle(context, smallIcon, largeIcon, iconbackground_argb);

						if (smallIcon.equals("")) {
							LiveOpsLogger.logging(context, TAG, "Notification icon image is set to empty. Use default icon", Log.VERBOSE, true);
						} else {
							LiveOpsLogger.logging(context, TAG, "Notification icon image is set to /res/drawable/" + smallIcon, Log.VERBOSE, true);
						}

						// -1 is treated as "no background color" and is logged without hex
						// formatting.
						if (iconbackground_argb != -1) {
							LiveOpsLogger.logging(context, TAG, "Notification icon background color code is set to "
									+ Integer.toHexString(iconbackground_argb), Log.VERBOSE, true);
						} else {
							LiveOpsLogger.logging(context, TAG, "Notification icon background color code is set to -1.", Log.VERBOSE, true);
						}

						if (largeIcon.equals("")) {
							LiveOpsLogger.logging(context, TAG, "Large notification icon image is set to empty. Not use large icon" + largeIcon, Log.VERBOSE, true);
						} else {
							LiveOpsLogger.logging(context, TAG, "Large notification icon image is set to igaworks/liveops/res/" + largeIcon, Log.VERBOSE, true);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//For LiveOps Popup
	/**
	 * Request the available popups.
	 * 
	 * @param context
	 *            the context
	 * @param listener
	 *            the <code>LiveOpsPopupResourceEventListener</code> observer
	 */
	public static void requestPopupResource(Context context, final LiveOpsPopupResourceEventListener listener){
		try {
			// Offline requests are dropped, not queued, and the listener is not called.
			if (LiveOpsUtils.isNetworkConnected(context)) {

				LiveOpsUser.getPopUps(context, listener);

			} else {
				Log.d(TAG, "requestPopupResource >> You are offline");
			}
		}catch (Exception e){
			Log.e(TAG, "Error: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Show the popup with request space key.
	 * 
	 * @param openerActivity
	 *            the activity which opens the popup
	 * @param spaceKey
	 *            the request space key
	 * @param listener
	 *            the <code>LiveOpsDeepLinkEventListener</code> observer
	 */
	public static void showPopUp(Activity openerActivity, String spaceKey, LiveOpsDeepLinkEventListener listener){

		try {
			if (LiveOpsUtils.isNetworkConnected(openerActivity)) {
				// Popups need a logged-in LiveOps user. When none exists, the main thread polls
				// for one every 400 ms.
				if (LiveOpsUser.getLiveOpsUser() != null) {

					PopUpHandler.checkAvailableCampaign(openerActivity, spaceKey, listener);

				} else {
					Log.d(TAG, "LiveOpsUser is null. Waiting LiveOpsUser login >> Back-off");

					// mHandler and mRetry are static and shared by every pending showPopUp, so
					// overlapping calls share one retry count; each call posts on its own handler.
					mHandler = new Handler(openerActivity.getMainLooper());
					final Handler handler = mHandler;
					mHandler.postDelayed(new Runnable() {
						public void run() {

							try{
								if (LiveOpsUser.getLiveOpsUser() == null) {
									mRetry++;
									Log.d(TAG, "Backoff retry time: " + mRetry);

									// Up to 8 checks at 400 ms each, about 3.2 seconds, before
									// falling back to an explicit login.
									if (mRetry < 8) {
										handler.postDelayed(this, 400);
									} else {
										//call login and continue to checking a available campaign
										mRetry = 0;
										mHandler = null;

										// The fallback login uses the user id saved in
										// "persistantDemoForTracking". An empty id means no login
										// is attempted and the popup is not shown.
										SharedPreferences demoPref = openerActivity.getSharedPreferences("persistantDemoForTracking", Context.MODE_PRIVATE);
										final String usn = demoPref.getString("userId", "");

										if(!usn.equals("") && CommonHelper.checkInternetConnection(openerActivity)){
											InternalAction.NETWORK_EXECUTOR.execute(new Runnable(){
												public void run() {
													Log.d(TAG, "Auto retry to login and checkAvailableCampaign");
													LiveOpsUser.login(openerActivity, usn, new ConnectionEventListener(){
														public void onConnectionResponse(boolean isSuccess) {
															// The popup check runs only after a successful
															// login, on the UI thread that builds the dialog. A
															// failed login shows nothing and gives no callback.
															if (isSuccess) {
																openerActivity.runOnUiThread(new Runnable() {
																	public void run() {
																		PopUpHandler.checkAvailableCampaign(openerActivity, spaceKey, listener);
																	}
																});
															}
														}
													});
												}
											});
										}else{
											Log.d(TAG, "LiveOpsUser is still null. Call IgawCommon.setUserId(SOME_ID) before calling showPopup api"); 
										}
									} 
								} else {
									// The count is reset when a user appears, so a later showPopUp
									// starts with the full back-off.
									mRetry = 0;
									PopUpHandler.checkAvailableCampaign(openerActivity, spaceKey, listener);
								}
							}catch(Exception e){
								e.printStackTrace();
							}

						}
					},400);
				}

			} else {
				Log.d(TAG, "showPopUp >> You are offline");
			}
		}catch (Exception e){
			Log.e(TAG, "Error: " + e.getMessage());
			e.printStackTrace();
		}
	}


	/**
	 * To destroy a popup which is displayed.
	 * 
	 */
	public static void destroyPopup()
	{
		//Remove popup
		try 
		{
			// The current popup is closed and its web view reference released before the next one
			// is chosen.
			PopUpHandler.closePopup();
			LiveDialogContentsCreator.popup_webview = null;

			// Queued campaigns are shown in list order. The head is removed before it is shown, so
			// each one appears once.
			if (PopUpHandler.currentPopupCpList != null && PopUpHandler.currentPopupCpList.size() > 0) {

				LiveOpsPopupCampaign currentPopupCp = PopUpHandler.currentPopupCpList.get(0);
				PopUpHandler.currentPopupCpList.remove(0);

				PopUpHandler.showPopup(PopUpHandler.dialogOpenner,PopUpHandler.currentPlacementType,PopUpHandler.currentSpaceId, currentPopupCp, PopUpHandler.callback);

			} else {

				// With nothing left in the queue, all popup state is reset and the dialog is
				// dismissed, so a later showPopUp starts from scratch.
				PopUpHandler.currentPopupCp = null;
				PopUpHandler.dialogOpenner = null;
				PopUpHandler.currentPopupCpList = null;

				if(PopUpHandler.popupDialog != null){
					PopUpHandler.popupDialog.dismiss();
				}

				PopUpHandler.popupDialog = null;
			}
		}catch (Exception e) { e.printStackTrace(); }
	}


	/**
	 * To destroy all popups which is displayed.
	 * 
	 */
	public static void destroyAllPopups() 
	{
		try 
		{
			// Unlike destroyPopup, this clears the queue too, so no further queued campaign is
			// shown.
			PopUpHandler.closePopup();
			LiveDialogContentsCreator.popup_webview = null;

			PopUpHandler.currentPopupCp = null;
			PopUpHandler.dialogOpenner = null;
			PopUpHandler.currentPopupCpList = null;

			if(PopUpHandler.popupDialog != null){
				PopUpHandler.popupDialog.dismiss();
			}

			PopUpHandler.popupDialog = null;

		}catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * To set register Token event listener.
	 * 
	 * @param listener
	 *            the <code>RegistrationIdEventListener</code> observer
	 */
	public static void setRegistrationIdEventListener(RegistrationIdEventListener listener) {
		try {
			LiveOpsPushService.setRegistrationIdEventListener(listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * To set popup event listener.
	 * 
	 * @param listener
	 *            the <code>LiveOpsPopupEventListener</code> observer
	 */
	public static void setLiveOpsPopupEventListener(LiveOpsPopupEventListener listener){
		try {
			// A single static listener; setting it again replaces the previous one, and null
			// removes it.
			PopUpHandler.mLiveOpsPopupEventListener = listener;
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Each value is checked on its own. An out-of-range priority or visibility is logged and
	 * skipped while the other value can still be saved.
	 */
	public static void setNotificationOption(final Context context, final int priority, final int visibility){
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					// priority must be in [-2, 2]
					if(priority < -2 || priority > 2) {
						Log.e(TAG, "Invalid PRIORITY CODE. Value must be in range [-2, 2]. Pls see: http://developer.android.com/reference/android/support/v4/app/NotificationCompat.html#PRIORITY_DEFAULT");
					} else {
						LiveOpsLogger.logging(context, TAG, "setNotificationOption priority = " + priority, Log.DEBUG, true);
						LiveOpsCommonDAO.getInstance().setPriorityNotiOption(context, priority);
					}
					// visibility must be in [-1, 1]
					if (visibility < -1 || visibility > 1) {
						Log.e(TAG, "Invalid VISIBILITY CODE. Value must be in range  [-1, 1]. Pls see: http://developer.android.com/reference/android/support/v4/app/NotificationCompat.html#VISIBILITY_PUBLIC ");
					} else {
						LiveOpsLogger.logging(context, TAG, "setNotificationOption visibility = " + visibility, Log.DEBUG, true);
						LiveOpsCommonDAO.getInstance().setVisibilityNotiOption(context, visibility);
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * use stacking notification, and user stack or unstack title for notification
	 * 
	 * 
	 */
	public static void setStackingNotificationOption(final Context context, final boolean useStacking, final boolean useTitleForStacking,
			final String ContentTitle, final String ContentText,
			final String bigContentTitle, final String bigContentSummaryText){
		try{
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					// Nulls are shown as empty only in the log; the raw values, nulls included,
					// are passed to the store.
					LiveOpsLogger.logging(context, TAG, String.format("setStackingNotificationOption >> useStacking: %b, useTitleForStacking: %b, ContentTitle: %s, ContentText: %s, bigContentTitle: %s, bigContentSummaryText: %s"
							, useStacking, useTitleForStacking, ContentTitle == null ? "" : ContentTitle, ContentText == null ? "" : ContentText, bigContentTitle == null ? "" : bigContentTitle, bigContentSummaryText == null ? "" : bigContentSummaryText)
							, Log.DEBUG, true);

					LiveOpsCommonDAO.getInstance().setStackingNotificationOption(context, useStacking, useTitleForStacking
							, ContentTitle, ContentText
							, bigContentTitle, bigContentSummaryText);
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * set notification channel.
	 * @param context
	 * @param channelName
	 * @param description
	 * @param enableLight
	 * @param enableVibration
	 */
	public static void setNotificationChannel(final Context context, String channelName, String description, boolean enableLight, boolean enableVibration){
		try{
			// Runs on the caller's thread, unlike the other notification setters that use the
			// publisher queue.
			LiveOpsCommonDAO.getInstance().setNotificationChannel(context, channelName, description, enableLight, enableVibration);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the caller's thread with no exception guard, unlike the other public calls.
	 */
	public static void registerFCMToken(final Context context, final String fcmToken) {
		LiveOpsFcmIIDManager manager = new LiveOpsFcmIIDManager();
			
		manager.updateFcmToken(context, fcmToken);
	}
}
